package com.veldatro.plugins.socialshare;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.veldatro.plugins.utilities.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.FROYO)
public class SocialClass {

	private static final String SHARE_TYPE_TEXT = "text/*";
	private static final String SHARE_TYPE_IMAGE = "image/*";
		private static final String SHARE_TYPE_VIDEO = "video/*";
	Activity activity;
	
	public static void OnSocialShareImageText(final Context context,final String textToShare,final String shareText,String filePath,final String[] dontShowInPackages){

		Uri uriFromFile = getUriFromFile(context,filePath);
		share(context,uriFromFile,SHARE_TYPE_IMAGE,textToShare,shareText,dontShowInPackages);
	}
	
	public static void OnSocialShareText(final Context context,final String textToShare,final String shareText,final String[] dontShowInPackages){

		// A text-only share passes a null Uri, so invokeApplication adds no EXTRA_STREAM.
		share(context,null,SHARE_TYPE_TEXT,textToShare,shareText,dontShowInPackages);
	}
	
	public static void OnSocialShareVideoText(final Context context,final String textToShare,final String shareText,String filePath,final String[] dontShowInPackages){

		Uri uriFromFile = getUriFromFile(context, filePath);
		share(context,uriFromFile,SHARE_TYPE_VIDEO,textToShare,shareText,dontShowInPackages);
	}

	public static Uri getBitmapUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// insertImage stores the bitmap in the shared image collection under the title "Title" and
		// returns its content Uri as a string.
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(),
				inImage, "Title", null);
		return Uri.parse(path);
	}

	public static Uri getUriFromCacheDir(Context context,byte[] byteImageBitmap){
		
		Uri uriFromCacheDir = null;
		FileOutputStream fos = null;
		
		try {
			
			// Every call overwrites the same Image.jpg, so a Uri returned earlier then points to
			// the newest image; a null cache directory throws inside the try and the method
			// returns null.
			File cacheDir = context.getExternalCacheDir();
			fos = new FileOutputStream( cacheDir.getAbsolutePath()+"/Image.jpg");
			// decodeByteArray returns null for bytes it cannot decode, so compress then throws,
			// and the catch leaves the result null.
			Bitmap bitmap = BitmapFactory.decodeByteArray(byteImageBitmap, 0, byteImageBitmap.length);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			uriFromCacheDir = Uri.fromFile(new File(cacheDir.getAbsolutePath()+"/Image.jpg"));
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.closeStream(fos);
		}
		
		return uriFromCacheDir;
		
	}
	
	public static Uri getUriFromFile(Context context,String filePath){
		
		Uri uriFromFile = null;
		
		try {
			// Uri.fromFile does not check that the file exists; a null path throws in the File
			// constructor, and the method returns null.
			uriFromFile = Uri.fromFile(new File(filePath));
		} catch (Exception e) {

			e.printStackTrace();
		}
		
		return uriFromFile;
		
	}
	
	public static Uri getVideoUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// This inserts the bitmap into the image collection exactly as getBitmapUri does.
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(),
				inImage, "Title", null);
		return Uri.parse(path);
	}
	
	private static void invokeApplication(final Context context,final String packageName,
			ResolveInfo resolveInfo, String shareType,String textToShare,final String shareText,Uri fileUri) {

		// The cast requires the context to be an Activity.
		Activity activity = (Activity) context;

		Intent share = new Intent();
		// FLAG_ACTIVITY_NO_HISTORY keeps the target activity out of the back stack once the user
		// leaves it.
		share.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		share.setAction(Intent.ACTION_SEND);
		share.setType(shareType);
		share.putExtra(Intent.EXTRA_TEXT, textToShare);

		// Only packages whose name contains "instagram" also get the text as EXTRA_TITLE, while
		// every target gets shareText as EXTRA_SUBJECT.
		if (!packageName.contains("instagram")) {
		} else {
			share.putExtra(Intent.EXTRA_TITLE, textToShare);
		}
			share.putExtra(Intent.EXTRA_SUBJECT, shareText);
		
		if (fileUri != null)
			share.putExtra(Intent.EXTRA_STREAM, fileUri);

		// setPackage limits resolution of the send intent to that one package.
		share.setPackage(packageName);

		activity.startActivity(share);
	}
	
	public static String saveFileInCacheDir(final Context context,final String sourcePath,final String FileName)
	{
		final File cacheDir = context.getExternalCacheDir();
		// Returns the destination path when Util.copyFile reports success, and null otherwise.
		final String cachePathName = cacheDir.getAbsolutePath()+"/"+FileName;
		
		if(Util.copyFile(sourcePath,cachePathName)){
			return cachePathName;
		}
		return null;
	}
	
	/**
	 * Returns the cache path, or null when the write failed, for example when byteArray is null.
	 */
	public static String saveFileInCacheDir(final Context context,final byte[] byteArray,final String FileName)
	{
		FileOutputStream fos = null;
        String filePath;
		File cacheDir = context.getExternalCacheDir();
		// This line is outside the try, so a null external cache directory throws to the caller
		// instead of returning null.
		filePath = cacheDir.getAbsolutePath()+"/"+FileName;
		try {
			System.out.println("Array Size: "+byteArray.length);
			fos = new FileOutputStream(filePath);
			fos.write(byteArray);

		} catch (Exception e) {
			e.printStackTrace();
			// Clearing the path means a partly written file is never returned.
			filePath = null;
		}finally {
			 Util.closeStream(fos); 
          }
		return filePath;
	}
	
	private static void share(final Context context,final Uri fileUri,final String shareType,final String textToShare,final String shareText, final String[] dontShowInPackages) {

		final Activity activity = (Activity) context;

		// Dialogs must be built on the UI thread, so the query and the display both run there, and
		// callers may call share from any thread.
		activity.runOnUiThread(new Runnable() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void run() {

				try {
					Intent share = new Intent();
					share.setAction(Intent.ACTION_SEND);
					share.setType(shareType);
					share.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

					// MATCH_DEFAULT_ONLY keeps only activities in the default category, which are
					// the ones an implicit startActivity can reach.
					final List<ResolveInfo> resInfo = activity.getPackageManager()
							.queryIntentActivities(share,
									PackageManager.MATCH_DEFAULT_ONLY);

					final List<String> packageNameList = new ArrayList<String>();

					List<String> removePackageList = null;

					// A null exclusion array counts as empty. For example, with handlers from
					// packages p1, p2 and p3 and {"p2"} excluded, packageNameList holds p1 and p3.
					if (dontShowInPackages != null) {

						removePackageList = Arrays.asList(dontShowInPackages);

					} else {
						removePackageList = new ArrayList<String>();
					}

					for (ResolveInfo resolveInfo : resInfo) {

						String packageName = resolveInfo.activityInfo.packageName;

						if (!removePackageList.contains(packageName)) {
							packageNameList.add(packageName);
						}
					}
					
					// A single handler skips the dialog, unless it is hidden; the list is then empty.
					if (resInfo.size() == 1 && packageNameList.size() == 1) {
							invokeApplication(activity, packageNameList.get(0),resInfo.get(0), shareType,textToShare ,shareText,fileUri);
					} else {
						
						// The adapter gets the filtered package names, the stock
						// select_dialog_item layout and its text1 view.
						final ChooserArrayAdapter chooserAdapter = new ChooserArrayAdapter(
								activity, android.R.layout.select_dialog_item,android.R.id.text1, packageNameList);

						AlertDialog.Builder builder;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							builder = new AlertDialog.Builder(activity);
						} else {
							builder = new AlertDialog.Builder(activity,
									AlertDialog.THEME_HOLO_LIGHT);
						}

						builder.setIcon(android.R.drawable.ic_menu_share).setTitle("Choose App to share")
								.setAdapter(chooserAdapter, new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {

												// which is a row position in packageNameList, and
												// the same index picks from resInfo; this runs later
												// on a click, outside the surrounding try.
												invokeApplication(activity, packageNameList.get(which), resInfo.get(which),shareType,textToShare,shareText,fileUri);
											}
										}).show();
						;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	
	public static void showErrorMessage(final Context context,final String message) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setTitle("Error!");

		alertDialogBuilder
				.setMessage(message)
				.setNegativeButton("NO", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {

						dialog.cancel();
					}
				});

		alertDialogBuilder.show();
	}
}
