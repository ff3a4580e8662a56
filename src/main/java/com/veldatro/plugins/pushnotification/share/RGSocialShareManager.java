/*
 * Shows a themed "Share via" dialog that lists the activities able to handle a send intent, then
 * starts the chosen one with the given text and file. shareImage and sharePlainText build the
 * query intent with a wildcard MIME type and pass it to getDialog. getDialog fills its list
 * through getShareOptionsList. When the user taps a row, the ResolveInfo is read back from the
 * adapter, launchIntent builds a new explicit intent for it, and the host is finished, so the
 * context must be an Activity.
 */
package com.veldatro.plugins.pushnotification.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RGSocialShareManager implements RGDebugTags
{
    private static final String TYPE_IMAGE = "image/*";
    private static final String TYPE_PLAIN_TEXT = "text/*";
   
    
    
    @SuppressLint("NewApi")
	public static void getDialog(final Context context, final Intent intent,final String textToShare,final String fileToShare,final String mimeType)
    {
        AlertDialog.Builder builder;
        
        // The themed Builder constructor needs API 11 (Honeycomb), so older devices fall back to
        // the default dialog theme.
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB)
        {
        	builder = new AlertDialog.Builder(context);
        }
        else
        {
        	builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        }
		
        builder
            .setTitle("Share via")
            .setIcon(android.R.drawable.ic_menu_share)
            .setAdapter(getShareOptionsList(intent, context), new DialogInterface.OnClickListener()
            {
        	
			public void onClick(DialogInterface dialog, int which) 
            {
                // The row position is mapped back through the dialog's own adapter, so it yields
                // the ResolveInfo that getShareOptionsList placed at that position.
                ResolveInfo item = (ResolveInfo) ((AlertDialog)dialog).getListView().getAdapter().getItem(which);
                // After the launch, the context is cast to Activity and finished, so a context
                // that is not an Activity fails that cast.
                launchIntent(context, item, mimeType,textToShare,fileToShare);
                showLog("Clicked Item: "+item.loadLabel(context.getPackageManager()));
                ((Activity)context).finish();
            }
        });
       
        final AlertDialog dialog = builder.create();
        // The animation is set on the window attributes before show() so that the input-method
        // slide animation applies as the dialog opens.
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_InputMethod;
        dialog.show();
     }
   
	public static ArrayAdapter<ResolveInfo> getShareOptionsList(Intent intent, Context context) 
    {
        PackageManager pManager = context.getPackageManager();
        // Flags of 0 return every matching activity, not only those in the default category; an
        // empty result gives an empty dialog.
        List<ResolveInfo> mApps = pManager.queryIntentActivities(intent, 0);
        List<ResolveInfo> shareApps = new ArrayList<ResolveInfo>();            
        int size = mApps.size();
        for (int i = 0; i < size; i++) 
        {
        	ResolveInfo resolve = mApps.get(i); 
            // This sets the caller's intent to ACTION_SEND on every pass, and every resolved
            // activity is copied into shareApps without filtering.
            intent.setAction(Intent.ACTION_SEND);
            shareApps.add(resolve);
        }
       
        return new RGSocialShareArrayAdapter(context,shareApps);
    }
   
    private static void launchIntent(Context context,ResolveInfo item,String mimeType,String textToShare,String fileToShare)
    {
        ActivityInfo activity = item.activityInfo;
        // An explicit component built from the chosen activity's package and class name sends the
        // intent straight to it, with no system chooser.
        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        
        // Empty or null text adds no EXTRA_TEXT.
        if(textToShare!=null && !textToShare.isEmpty())
        {
        	Log.d("RG_PushNotification: ", "Test To Share: "+textToShare);
        	 i.putExtra(Intent.EXTRA_TEXT, textToShare);
        }
        else
        {
        	showLog("TextToShare is null or Empty");
        }
        
        if(fileToShare!=null)
        {
        	i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File((fileToShare))));
        }
        else
        {
        	showLog("File to share is null");
        }
        i.setComponent(name);
        // setType leaves the component set above in place, and the type is the caller's wildcard
        // type.
        i.setType(mimeType);
        context.startActivity(i);
    }
    
	public static Intent shareImage(final Context context,final String textToShare,final String fileToShare,final List<String> excludePkgList) 
    {
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(TYPE_IMAGE);
		
		// The dialog is shown before this returns; the intent returned is the query intent, not
		// the one that is launched.
		getDialog(context, intent , textToShare, fileToShare,TYPE_IMAGE);
		return intent;
    }
    
    public static Intent sharePlainText(final Context context,String textToShare,final List<String> excludePkgList) 
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(TYPE_PLAIN_TEXT);
        // A null file path means launchIntent adds no EXTRA_STREAM.
        getDialog(context, intent , textToShare, null,TYPE_PLAIN_TEXT); 
        return intent;
    }
    
    
    public static void showLog(String message)
    {
    	RGPluginsLog.d("RG_PushNotification: ", message);
    }
}
