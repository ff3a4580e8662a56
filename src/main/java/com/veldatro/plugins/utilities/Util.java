/*
 * Static helpers for an Android plugin layer: file and stream input and output, zip extraction,
 * object serialization, SharedPreferences and JSON access, screen-size scaling, network and
 * permission checks, dialogs, toasts and logs. Most methods catch their own exceptions, log them,
 * and return a fallback such as null, false, 0, -1 or a caller-supplied default, so callers must
 * check results instead of catching. Every stream-based method ends by passing its streams to
 * closeStream in a finally block. The no-argument overloads read the static context field, so
 * setContext must be called before any of them. The serialize, deserialize and delete-serialized
 * methods share one private directory.
 */
package com.veldatro.plugins.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A final class with only static members that keeps no per-call state. The shared mutable state is
 * the random generator and the context field, and both are process-wide.
 */
@RequiresApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public final class Util implements RGDebugTags {
    /**
     * One generator shared by every call to getRandomInt, so successive calls continue one
     * sequence instead of each building a new seed.
     */
    private static Random random = new Random();
    /**
     * Used by the overloads that take no Context (getAppDataDir, isNetworkConnected,
     * readFileFromAsset). It stays null until setContext is called, and those overloads then fail
     * with a NullPointerException.
     */
    public static Context context;

    /**
     * Forwards straight to PermissionDialog with no checks or logging here.
     */
    public static void cancelPermissionDialog() {
        PermissionDialog.cancelDialog();
    }

    /**
     * Null is ignored. Output streams are flushed before closing. IOExceptions are printed, not
     * thrown. Any other Closeable, such as a FileChannel or a RandomAccessFile, is closed too.
     */
    public static void closeStream(Object stream) {
        if (stream != null) {
            if(stream instanceof InputStream) {
                try {
                    ((InputStream)stream).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (stream instanceof OutputStream) {
                try {
                    ((OutputStream)stream).flush();
                    ((OutputStream)stream).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(stream instanceof ZipInputStream) {
                try {
                    ((ZipInputStream)stream).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(stream instanceof Closeable) {
                try {
                    ((Closeable)stream).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when both channels open and the transfer finishes without an exception.
     * Any failure, such as a missing source, is logged and gives false.
     */
    public static boolean copyFile(String srcPath, String destPath)  {
        FileChannel source = null;
        FileChannel destination = null;
        try {
            // The source is opened read-only and the destination read-write, so the destination
            // file is created when it does not exist.
            source = new RandomAccessFile(srcPath, "r").getChannel();
            destination = new RandomAccessFile(destPath, "rw").getChannel();
            // Long.MAX_VALUE is only an upper bound on the count, so the transfer copies whatever
            // the source holds, starting at offset 0 of the destination.
            destination.transferFrom(source, 0, Long.MAX_VALUE);
        } catch(Exception e) {
            RGPluginsLog.d("Error in Writing File at " + destPath);
            RGPluginsLog.e(e);
            return false;
        }finally {
            closeStream(source);
            // The finally block runs on both the success and the failure path, so neither channel
            // is left open, even when the method returns false from the catch block.
            closeStream(destination);
        }
        return true;
    }

    /**
     * Copies in 2048-byte chunks until read returns -1. Each chunk is also decoded as UTF-8 into a
     * buffer so the whole payload can be logged at the end. Both streams are closed here, so the
     * caller must not use them afterwards.
     */
    public static void copyInputStreamToOutputStream(InputStream in, OutputStream out) {
        try {
            int count = 0;
            byte[] bufer = new byte[2048];
            // available() is only an estimate of the bytes readable without blocking. It is
            // printed for diagnostics and does not limit the loop.
            System.out.println("in.available() ==> " + in.available());

            StringBuffer result = new StringBuffer();

            while ((count = in.read(bufer)) != -1) {
                out.write(bufer, 0, count);
                result.append(new String(bufer, 0, count, "utf-8"));
            }
            showLog("copyInputStreamToOutputStream()->>Data: " + result.toString());
        } catch (Exception ex) {
            showErrorLog(ex.getMessage());
        } finally {
            closeStream(in);
            closeStream(out);
        }
    }

    /**
     * Creates only the file's immediate parent, one level deep with mkdir. If the grandparent is
     * missing, mkdir returns false and nothing is created; createParentDirectories uses mkdirs for
     * the full chain.
     */
    public static void createDirectory(File file) {
        try {
            // A path with no parent, such as "a.txt", gives null here, and building a File from
            // null throws; the catch block logs that case.
            String path = file.getParent();
            File folder = new File(path);
            folder.mkdir();
        } catch (Exception e) {
            RGPluginsLog.e(e);
        }
    }

    /**
     * Does nothing when the file already exists, so existing content is never truncated. Otherwise
     * it creates any missing parent folders first, because createNewFile fails when the parent is
     * absent.
     */
    public static void createFile(File file) {
        if (!file.exists()) {
            try {
                final File pfile = file.getParentFile();
                if (!pfile.exists()) {
                    pfile.mkdirs();
                }
                file.createNewFile();
            } catch (Exception e) {
                RGPluginsLog.e(e);
            }
        }
    }

    /**
     * Wraps the path and delegates, so the rules of the File overload apply unchanged.
     */
    public static void createFile(String path) {
         createFile(new File(path));
    }

    /**
     * Unlike createDirectory, this creates every missing ancestor of the path, not just the last
     * one. The path itself is never created.
     */
    public static void createParentDirectories(String path) {
        try {
            File file = new File(path);
            String parent = file.getParent();
            File parentFile = new File(parent);
            parentFile.mkdirs();
        } catch (Exception e) {
            RGPluginsLog.e(e);
        }
    }

    /**
     * File.delete removes a plain file or an empty directory. It does not walk a directory's
     * contents, and its false result is ignored here.
     */
    public static void deleteDirectory(File file) {
        try {
            file.delete();
        } catch (Exception e) {
            RGPluginsLog.e(e);
        }
    }

    public static void deleteDirectory(String path) {
        deleteDirectory(new File(path));
    }

    /**
     * Returns true only when the path is non-null and non-empty, the file exists, and delete
     * succeeds. Every other case, including an exception, falls through to false.
     */
    public static boolean deleteFile(String filePath) {
        try {
            if (filePath != null && !(filePath.isEmpty())) {
                File file = new File(filePath);
                if (file.exists()) {
                    RGPluginsLog.d("File Exist true, Now deleting file: " + filePath);
                    return file.delete();
                } else {
                    RGPluginsLog.d("RG_Utils: ", "File " + filePath + "Does Not Exists");
                }
            }
        } catch(Exception e) {
            RGPluginsLog.d("Error in deleting file: " + filePath);
            RGPluginsLog.e(e);
        }
        return false;
    }

    /**
     * Resolves the file under the external storage root and the given folder name.
     */
    public static void deleteFileFromExternalStorage(String folderName, String fileName) {
        try {
            final File root = new File(Environment.getExternalStorageDirectory(), folderName);
            // The folder is created even though the call only deletes, so after this call the
            // folder exists whether or not the file did.
            root.mkdirs();
            File file = new File(root, fileName);
            file.delete();
            // Logs exists() after the delete, so a value of false here confirms the removal.
            RGPluginsLog.d("RG_Utils: ", "Delete File: " + file.getAbsolutePath() + ": " + file.exists());
        } catch (Exception e) {
            RGPluginsLog.e(e);
        }
    }

    /**
     * Uses the same getDir directory and path build as serializeObject and deserializeObject, so a
     * fileName passed to all three refers to one file.
     */
    public static void deleteSerializedObject(Context context, String fileName) {
        Context appCtx = context.getApplicationContext();
        try {
            // The application context is used so the directory does not depend on which Activity
            // or Service made the call.
            File directory = appCtx.getDir("", Context.MODE_PRIVATE);
            File outFile = new File(directory.getAbsolutePath() + File.separator + fileName);
            if(outFile.exists()) {
                outFile.delete();
            }
        } catch (Exception e) {
            showErrorLog(e.getMessage());
        }
    }

    /**
     * Returns null on any failure: a missing file, a stream that is not a serialized object, or a
     * class that cannot be resolved. A null result cannot be told apart from a stored null.
     */
    public static Object deserializeObject(Context context, String fileName) {
        Context appCtx = context.getApplicationContext();
        ObjectInputStream inputStream = null;
        Object object = null;
        try {
            File directory = appCtx.getDir("", Context.MODE_PRIVATE);
            File inFile = new File(directory.getAbsolutePath() + File.separator + fileName);
            showLog("Deserialize: " + inFile.getAbsolutePath());
            inputStream = new ObjectInputStream(new FileInputStream(inFile));
            object = inputStream.readObject();    // de-serialize and unmarshal this object
        } catch (Exception e) {
            showErrorLog(e.getMessage());
        } finally {
            closeStream(inputStream);
        }
        return object;
    }

    /**
     * Reads from the zip stream's current entry until read returns -1, which marks the end of that
     * entry, not of the archive. The zip stream stays open for the caller's loop, and only this
     * method's output stream is closed.
     */
    private static void extractFileFromZipFile(ZipInputStream zipInputStream, String outFilePath, int BUFFER_SIZE) {
        BufferedOutputStream outputStream = null;
        try {
            File outFile = new File(outFilePath);
            // Parents are created only when the output file is new. An existing file is reused,
            // and the non-append stream below truncates it.
            if(!outFile.exists()) {
                File pfile = outFile.getParentFile();
                if (!pfile.exists()) {
                    pfile.mkdirs();
                }
                outFile.createNewFile();
            }
            // Passing false for append means an earlier extraction into the same path is replaced,
            // not extended.
            outputStream = new BufferedOutputStream(new FileOutputStream(outFilePath, false));
            byte[] byteArray = new byte[BUFFER_SIZE];
            int bytesRead;
            while((bytesRead  = zipInputStream.read(byteArray, 0, BUFFER_SIZE)) != -1)
            {
                outputStream.write(byteArray, 0, bytesRead);
            }
        } catch (Exception e) {
            RGPluginsLog.e(e);
        } finally {
            closeStream(outputStream);
        }
    }

    /**
     * Unpacks every entry under outFolderPath and returns true once the loop reaches the end of
     * the archive without an IOException. Errors while writing a single entry are logged inside
     * extractFileFromZipFile and do not clear the flag.
     */
    public static boolean extractZipFile(String zipFilepath, String outFolderPath, int BUFFER_SIZE) {
        ZipInputStream zipInputStream = null;
        boolean flag = false;
        try {
            File outFolder = new File(outFolderPath);
            if(!outFolder.exists()) {
                outFolder.mkdirs();
            }
            // The separator is appended so the prefix check matches whole folder names. For a
            // target of /data/out, the root becomes /data/out/, so an entry that resolves to
            // /data/out2/x fails the check.
            String outFolderRoot = outFolder.getCanonicalPath() + File.separator;
            zipInputStream = new ZipInputStream(new FileInputStream(zipFilepath));
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                // Entry names may contain subfolders, such as "img/a.png", and are joined to the
                // target folder as they are.
                String filePathName = outFolderPath + File.separator + zipEntry.getName();
                // Entries that resolve outside the target folder are skipped
                if (new File(filePathName).getCanonicalPath().startsWith(outFolderRoot)) {
                    if(!zipEntry.isDirectory()) {
                        extractFileFromZipFile(zipInputStream, filePathName, BUFFER_SIZE);
                    } else {
                        File into = new File(filePathName);
                        // mkdir makes a single level. Parents of a nested directory entry are
                        // created when the first file in them is extracted, because
                        // extractFileFromZipFile uses mkdirs.
                        into.mkdir();
                    }
                }
                // Each entry is closed even when it was skipped by the prefix check, so
                // getNextEntry moves past the unread data.
                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }
            flag = true;
            RGPluginsLog.d("RG_AssetBundle: ", "Zip File Extracted");
        } catch (IOException e) {
            RGPluginsLog.d("Error in Zip File Extraction");
            RGPluginsLog.e(e);
        } finally {
            closeStream(zipInputStream);
        }
        return flag;
    }

    /**
     * Reads the static context, so setContext must have been called. Otherwise it returns null
     * when the ApplicationInfo is null.
     */
    public static String getAppDataDir() {
        return context.getApplicationInfo()!=null ? context.getApplicationInfo().dataDir:null;
    }

    public static String getAppDataDir(Context context) {
        return context.getApplicationInfo()!=null ? context.getApplicationInfo().dataDir:null;
    }

    /**
     * Returns null for an id of 0 or less without touching resources. A positive id that does not
     * decode also yields null.
     */
    public static Bitmap getBitmapFromImageId(Context mcontext, int imageId) {

        Bitmap bitmap = null;
        if (imageId > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turning scaling off keeps the bitmap at the pixel size of the resource file instead
            // of resizing it for the screen density.
            options.inScaled = false;
            options.inDither = true;
            Resources res = mcontext.getApplicationContext().getResources();
            bitmap = BitmapFactory.decodeResource(res,
                    imageId, options);
        }
        return bitmap;
    }

    /**
     * Gives false both for a stored false and for a missing or non-boolean key.
     */
    public static boolean getBooleanFromJson(JSONObject jsonObject, String keyName){
        boolean value = false;
        try {
            value = jsonObject.getBoolean(keyName);
        }catch (JSONException e) {
            showErrorLog(e.getMessage());
        }
        return value;
    }

    /**
     * A missing or non-numeric key gives -1, which is the same value as a stored -1.
     */
    public static final double getDoubleValueFromJson(JSONObject object, String keyName) {
        double value = -1;
        try {
            value = object.getDouble(keyName);
        } catch (JSONException e) {
            RGPluginsLog.e(e);
        }
        return value;
    }

    /**
     * Returns the root path with a trailing separator, so callers can append a name directly. When
     * storage is not mounted for writing it returns an empty string.
     */
    public static String getExternalStoragePath() {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && isExternalStorageReadable()) {
            return Environment.getExternalStorageDirectory().getPath() + File.separator;
        }
        return "";
    }

    /**
     * File.length is 0 for a missing file, so a missing file and an empty file both give 0.
     */
    public static long getFileLength(String path) {
        long flength = 0;
        try {
            File file = new File(path);
            flength = file.length();
        } catch (Exception ex) {
            RGPluginsLog.e(ex);
        }
        return flength;
    }

    /**
     * Returns only the last path segment. For "/a/b/c.txt" the result is "c.txt".
     */
    public static String getFileName(String path) {
        String filename = "";
        try {
            File file = new File(path);
            filename = file.getName();
        } catch (Exception ex) {
            RGPluginsLog.e(ex);
        }
        return filename;
    }

    /**
     * The default is overwritten only on success. If the key holds a non-float value, the read
     * throws, the error is logged, and the caller's default is returned.
     */
    public static float getFloatFromPrefrences(Context context, String prefName, String key, float defaultValue) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            defaultValue = prefs.getFloat(key, defaultValue);
        } catch(Exception e) {
            RGPluginsLog.e(e);
        }
        return defaultValue;
    }

    /**
     * Reads as a double and narrows to float, so the -1 fallback and very large values follow
     * float precision.
     */
    public static final float getFloatValueFromJson(JSONObject object, String keyName) {
        double value = -1;
        try {
            value = object.getDouble(keyName);
        } catch (JSONException e) {
            RGPluginsLog.e(e);
        }
        return (float) value;
    }

    /**
     * Unlike the float version, this has no try block, so a type mismatch on the key propagates to
     * the caller.
     */
    public static int getIntFromPrefrences(Context context, String prefName, String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Reads the fixed "RG_Push_Data" file through getSharedPref, with 0 as the default for a
     * missing key.
     */
    public static int getIntFromSharedPref(Context ctx, String key) {
        SharedPreferences prefs = getSharedPref(ctx);
        return prefs.getInt(key, 0);
    }

    /**
     * Returns -1 for a missing key or a value that cannot be read as an int, so a stored -1 looks
     * the same as a failure.
     */
    public static final int getIntValueFromJson(JSONObject object, String keyName) {
        int value = -1;
        try {
            value = object.getInt(keyName);
        } catch (JSONException e) {
            RGPluginsLog.d("RG_Utils: ", "Error In Reading String value from Key: " + keyName);
            RGPluginsLog.e(e);
        }
        return value;
    }

    /**
     * Returns null both for null input and for text that does not parse as a JSON object.
     */
    public static JSONObject getJsonObject(final String data) {
        JSONObject jsonObject = null;
        try {
            if (data != null) {
                jsonObject = new JSONObject(data);
            }
        } catch (JSONException e) {
            showErrorLog(e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Locale normalises the language part, so "EN" becomes "en". The "en" default is kept only if
     * the constructor throws, for example on null input.
     */
    public static String getLanguageCode(String lang) {
        String llang = "en";
        try {
            Locale locale = new Locale(lang);
            llang = locale.getLanguage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return llang;
    }

    /**
     * Milliseconds since the epoch as reported by File.lastModified. A missing file gives 0.
     */
    public static long getLastModifiedDate(String path) {
        long date = 0;
        try {
            File file = new File(path);
            date = file.lastModified();
        } catch (Exception ex) {
            RGPluginsLog.e(ex);
        }
        return date;
    }

    public static int getRandomInt() {
        return random.nextInt();
    }

    /**
     * Looks up the name among the app's drawables. A name with no match gives 0, which
     * getBitmapFromImageId treats as no image.
     */
    public static int getResIDFromName(Context context, String imageName) {
        return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
    }

    /**
     * Divides the real screen height by the design height. For a 1440-pixel screen and a base of
     * 720, the factor is 2.0.
     */
    public static float getScaleFactorForHeight(Context context, int baseHeight) {
        int screenHeight = getScreenHeight(context);
        // The float cast on the divisor keeps the division from being done in integers, which
        // would truncate 1080 / 720 to 1 instead of 1.5.
        float value = screenHeight / (float) baseHeight;
        showLog("baseHeight: 720,ScreenHeight: " + getScreenHeight(context) + ", ScaleFactorHeight: " + value);
        return value;
    }

    /**
     * Same ratio on the width axis. For a 2048-pixel-wide screen and a base of 1024, the factor is
     * 2.0.
     */
    public static float getScaleFactorForWidth(Context context, int baseWidth) {
        float value = getScreenWidth(context) / (float) baseWidth;
        showLog("baseWidth: 1024,ScreenWidth: " + getScreenWidth(context) + ", ScaleFactorWidth: " + value);
        return value;
    }


    /**
     * Scales a height given for a 720-pixel-tall design to the current screen. For 150 on a
     * 1440-pixel screen: 150 × 2.0 = 300.
     */
    public static float getScaledHeight(Context context, int actualHeight) {
        int baseHeight = 720;
        return actualHeight * getScaleFactorForHeight(context, baseHeight);
    }

    /**
     * Scales a width given for a 1024-pixel-wide design. For 100 on a 1536-pixel-wide screen: 100
     * × 1.5 = 150.
     */
    public static float getScaledWidth(Context context, int actualWidth) {
        int baseWidth = 1024;
        return actualWidth * getScaleFactorForWidth(context, baseWidth);
    }

    @SuppressLint("NewApi")
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        int height;

        // From API 17, getRealSize gives the full display size, including areas taken by system
        // bars. Older devices fall back to the deprecated getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
            height = size.y;
        } else {
            height = display.getHeight();  // deprecated
        }
        return height;
    }


    @SuppressLint("NewApi")
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        int width;

        // Same version split as getScreenHeight, applied to the width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
            width = size.x;
        } else {
            width = display.getWidth();  // deprecated
        }
        return width;
    }

    /**
     * The single preference file shared by the *SharedPref and *FromPref helpers. The *Prefrences
     * helpers take the file name as a parameter instead.
     */
    public static SharedPreferences getSharedPref(Context ctx) {
        return ctx.getSharedPreferences("RG_Push_Data", Context.MODE_PRIVATE);
    }

    public static String getStringFromJson(JSONObject jsonObject, String key){
        return getStringFromJson(jsonObject, key, null);
    }

    /**
     * The default is kept only when getString throws, which happens for a missing key.
     */
    public static String getStringFromJson(JSONObject jsonObject, String key, String defaultValue){
        String value = defaultValue;
        try {
            value = jsonObject.getString(key);
        }catch (JSONException e) {
            showErrorLog(e.getMessage());
        }
        return value;
    }

    /**
     * Returns null for a missing key in the shared "RG_Push_Data" file.
     */
    public static String getStringFromPref(Context ctx, String key) {
        SharedPreferences prefs = getSharedPref(ctx);
        return prefs.getString(key,null);
    }

    public static String getStringFromPrefrences(Context context, String prefName, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    /**
     * Returns null for a missing key and logs the error.
     */
    public static final String getStringValueFromJson(JSONObject object, String keyName) {
        String value = null;
        try {
            value = object.getString(keyName);
        } catch (JSONException e) {
            RGPluginsLog.e(e);
        }
        return value;
    }

    /**
     * Fourteen digits from year down to second, using the default Calendar time zone.
     * Locale.ENGLISH keeps the digits ASCII on every device.
     */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss",Locale.ENGLISH).format(Calendar.getInstance().getTime());
    }

    /**
     * From API 23, only screen pinning counts, so a fully locked task does not. On API 21 and 22,
     * any lock task mode counts. Earlier versions always give false.
     */
    @SuppressLint("NewApi")
    public static boolean isAppInPinnedMode(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int version = Build.VERSION.SDK_INT;
        if(version >= Build.VERSION_CODES.M) {
            return mActivityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED;
        } else if (version >= Build.VERSION_CODES.LOLLIPOP && version < Build.VERSION_CODES.M) {
            return mActivityManager.isInLockTaskMode() ? true : false;
        }
        else {
            return false;
        }
    }

    /**
     * Counts read-only media as readable. getExternalStoragePath also requires MEDIA_MOUNTED, so
     * it rejects a read-only mount.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isFileExists(String filePath) {
        boolean flag = false;
        try {
            File file = new File(filePath);
            flag = file.exists();
        } catch (Exception e) {
            RGPluginsLog.e(e);
        }
        return flag;
    }

    /**
     * True on a host whose os.name contains "windows", or when a file named RGPluginsLogs.txt at
     * the external storage root contains "rgpluginslogs" in any case.
     */
    public static boolean isLoggerEnabled() {
        String osname = System.getProperty("os.name");
        String logFileContent = readFileFromExternalStorage("RGPluginsLogs.txt");
        return osname.toLowerCase(Locale.getDefault()).contains("windows") || (logFileContent != null && logFileContent.toLowerCase(Locale.getDefault()).contains("rgpluginslogs"));
    }

    /**
     * Returns false as soon as any connected WIFI entry is found. Otherwise it returns true, and
     * that includes the case where nothing is connected at all.
     */
    public static boolean isMobileDataConnection(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = connManager.getAllNetworkInfo();
        for (NetworkInfo info : networkInfos) {
            RGPluginsLog.importantLog("RG_Utils: ", "Network Type Name: " + info.getTypeName());
            if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected())
                return false;
        }
        return true;
    }

    /**
     * Matches by fully qualified class name against every service the ActivityManager reports.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkConnected() {
        return isNetworkConnected(context);
    }

    /**
     * A network that is still connecting counts as connected. With no active network, the method
     * returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean  isPermissionGranted(Context ctx, String permissionName) {
        int permission = ctx.checkSelfPermission(permissionName);
        // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so a value
        // of 0 or more means granted.
        return (permission >= 0);
    }

    public static boolean isStringValid(String str) {
        return str!=null && !str.isEmpty();
    }

    /**
     * Opens the system details screen for this package.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets the call work from a non-Activity context, such as a Service or the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Catches anything thrown by Log.d, for example when it runs outside Android in plain JVM
     * tests, and prints to stderr instead.
     */
    public static void printLog(String tag, String str) {
        try {
            Log.d(tag, str);
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * commit writes synchronously and returns a success flag, which is ignored here.
     */
    public static void putFloatInPrefrences(Context context, String prefName, String key, float value) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void putIntInPrefrences(Context context, String prefName, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Writes to the shared "RG_Push_Data" file that getIntFromSharedPref reads.
     */
    public static void putIntInSharedPref(Context ctx, String key, int data) {
        SharedPreferences prefs = getSharedPref(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, data);
        edit.commit();
    }

    public static void putStringInPrefrences(Context context, String prefName, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The matching writer for getStringFromPref, using the same shared file.
     */
    public static void putStringInSharedPref(Context ctx, String key, String data) {
        SharedPreferences prefs = getSharedPref(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, data);
        edit.commit();
    }

    /**
     * JSONObject.put with a null value removes the key instead of storing it.
     */
    public static void putValueInJsonObject(JSONObject jsonObject, String key, String value){
        try {
            jsonObject.put(key, value);
        }catch (JSONException e) {
            showErrorLog(e.getMessage());
        }
    }

    public static void putValueInJsonObject(JSONObject jsonObject, String key, boolean value){
        try {
            jsonObject.put(key, value);
        }catch (JSONException e) {
            showErrorLog(e.getMessage());
        }
    }

    /**
     * readLine strips line terminators and the lines are joined with nothing between them, so
     * "a\nb" becomes "ab". Bytes are decoded with the platform default charset. Both the reader
     * and the given stream are closed on return.
     */
    public static String readDataFromInputStream(InputStream inputStream) {
        StringBuilder builder = new StringBuilder();
        String line;
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            while ((line = bufReader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStream(inputStream);
            closeStream(bufReader);
        }
        return builder.toString();
    }

    /**
     * Returns null when the file cannot be opened. Read errors inside readDataFromInputStream give
     * whatever text was read before the error.
     */
    public static String readFile(String filePath) {
        InputStream inputStream = null;
        String fileContent = null;
        try {
            inputStream = new FileInputStream(filePath);
            fileContent = readDataFromInputStream(inputStream);
        } catch (FileNotFoundException e) {
            RGPluginsLog.e(e);
        }
        return fileContent;
    }

    /**
     * Opens a file bundled in the APK assets. A missing asset gives null after the error is
     * logged.
     */
    public static String readFileFromAsset(Context context, String fileName) {
        InputStream inputStream = null;
        String json = null;
        try {
            inputStream = context.getAssets().open(fileName);
            json = readDataFromInputStream(inputStream);
        } catch(IOException ioExp) {
            ioExp.printStackTrace();
            RGPluginsLog.e(ioExp);
        }
        return json;
    }

    /**
     * Uses the static context, so setContext must be called first.
     */
    public static String readFileFromAsset(String fileName) {
        return readFileFromAsset(context, fileName);
    }

    /**
     * Reads from the app-specific external directory for folderName, not from the shared storage
     * root. Returns null when storage is unreadable, the folder is missing or the file cannot be
     * opened.
     */
    public static String readFileFromExternalStorage(Context context, String folderName, String fileName) {
        String readFileAsString = null;
        if (isExternalStorageReadable()) {
            final File root = new File(context.getExternalFilesDir(folderName), fileName);
            if (!root.getParentFile().isDirectory()) {
                Log.e("RGAndroidUtils", "Directory Not Found for :" + folderName);
            } else {
                try {
                    InputStream inputStream = new FileInputStream(root);
                    readFileAsString = readDataFromInputStream(inputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return readFileAsString;
    }

    /**
     * Resolves the name against the shared external storage root. isLoggerEnabled uses this method
     * to look for its marker file.
     */
    public static String readFileFromExternalStorage(String fileName) {
        if(isExternalStorageReadable()) {
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            try {
                InputStream inputStream = new FileInputStream(file);
                return readDataFromInputStream(inputStream);
            } catch (FileNotFoundException e) {
                RGPluginsLog.d("Cannot find file at " + file.getPath());
            }
        }
        return null;
    }

    /**
     * Reads from the app's internal files directory, the same place saveFileInPrivateStorage
     * writes to.
     */
    public static String readFileFromPrivateStorage(Context context, String fileName) {
        String fileContent = null;
        try {
            InputStream inputStream = context.openFileInput(fileName);
            fileContent = readDataFromInputStream(inputStream);
        } catch (FileNotFoundException e) {
            RGPluginsLog.e(e);
        }
        return fileContent;
    }



    /**
     * Reads a meta-data entry declared in the manifest and returns it as text through toString,
     * whatever its stored type.
     */
    public static String readValueFromMetaData(Context context, String key) {
        String value = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value =  ai.metaData.get(key).toString();
        } catch (PackageManager.NameNotFoundException e) {
            RGPluginsLog.e(e);
        }
        return value;
    }

	/**
	 * Passes every argument through to PermissionDialog unchanged.
	 */
	public static void requestForPermission(Context context, String permission, String title, String description,
                                            String negativeBtnTxt, String neutralBtnTxt) {
        PermissionDialog.requestForPermission(context, permission, title, description, negativeBtnTxt,
                neutralBtnTxt);
    }

    /**
     * Creates the folder under the external storage root when needed, then overwrites the file.
     * The text is encoded with the platform default charset.
     */
    public static void saveFileInExternalStorage(String folderName, String fileName, String content) {
        FileOutputStream fos = null;
        try {
            File root = new File(Environment.getExternalStorageDirectory(), folderName);
            root.mkdirs();
            File file = new File(root, fileName);
            fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            RGPluginsLog.d("RG_Utils: ", "File Saved: " + file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            RGPluginsLog.e(e);
        } catch (IOException e) {
            RGPluginsLog.e(e);
        } finally {
            closeStream(fos);
        }
    }

    /**
     * The old file is deleted first, and openFileOutput then writes a fresh one in private mode.
     */
    public static void saveFileInPrivateStorage(Context ctx, String file, String data) {
        FileOutputStream outputStream = null;
        try {
            ctx.deleteFile(file);
            outputStream = ctx.openFileOutput(file, Context.MODE_PRIVATE);
            outputStream.write(data.getBytes());
            RGPluginsLog.d("RG_Utils: ", file + " Saved");
            // The return inside try still runs the finally block, so the stream is closed. The
            // "Not Saved" log below is reached only after an exception.
            return;
        } catch (FileNotFoundException e) {
            RGPluginsLog.e(e);
        } catch (IOException e) {
            RGPluginsLog.e(e);
        } finally {
            closeStream(outputStream);
        }
        RGPluginsLog.d("RG_Utils: ", file + " Not Saved");
    }

    /**
     * The object must implement Serializable. Otherwise writeObject throws, the error is logged,
     * and an empty or partial file may remain.
     */
    public static void serializeObject(Context context, Object object, String fileName) {
        Context appCtx = context.getApplicationContext();
        ObjectOutputStream outputStream = null;
        try {
            File directory = appCtx.getDir("", Context.MODE_PRIVATE);
            File outFile = new File(directory.getAbsolutePath() + File.separator + fileName);
            // createNewFile does nothing if the file exists. The FileOutputStream below truncates
            // it either way.
            outFile.createNewFile();
            showLog("Serialize: " + outFile.getAbsolutePath());
            outputStream = new ObjectOutputStream(new FileOutputStream(outFile));
            outputStream.writeObject(object); // write the class as an 'object'
        } catch (Exception e) {
            showErrorLog(e.getMessage());
        } finally {
            closeStream(outputStream);
        }
    }

    /**
     * Visits only the group's direct children, so Buttons inside nested groups get no listener.
     */
    public static void setClickListener(View.OnClickListener listener, ViewGroup grp) {
        for(int i=0; i<grp.getChildCount(); i++) {
            View view = grp.getChildAt(i);
            if(view instanceof Button) {
                view.setOnClickListener(listener);
            }
        }
    }

    /**
     * Must run before any method that relies on the static context field.
     */
    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Sets a flag on RGPluginsLog after logging the new value through importantLog.
     */
    public static void setDebugFlag(boolean flag) {
        RGPluginsLog.importantLog("RG_Utils: ", "Set debug flag for Native Logs: " + flag);
        RGPluginsLog.isDebug = flag;
    }

    /**
     * From Honeycomb on, the dialog is shown as a fragment with its texts passed in a Bundle, and
     * this requires an Activity context because of the cast. Older versions build and show a
     * dialog directly.
     */
    @SuppressLint("NewApi")
    public static void showDialog(Context context, String message, String txtPositiveBtn, String txtNegativeBtn, String txtNeutralBtn) {
        RGDialog dialog = new RGDialog();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	Bundle bundle = new Bundle();
        	bundle.putString("message", message);
        	bundle.putString("txtPositiveBtn", txtPositiveBtn);
        	bundle.putString("txtNegativeBtn", txtNegativeBtn);
        	bundle.putString("txtNeutralBtn", txtNeutralBtn);
        	dialog.setArguments(bundle);
        	dialog.show(((Activity) context).getFragmentManager(), "RGUtilsDialog");
        } else {
            RGDialog.getDialog(context, message, txtPositiveBtn, txtNegativeBtn, txtNeutralBtn).show();
        }
    }

    /**
     * Uses a fixed tag and repeats it at the start of the message.
     */
    public static void showErrorLog(String msg) {
        Log.e("RG_Utils: ", "RG_Utils: " + msg);
    }
    
    /**
     * The tag is also put at the start of the message text, so it shows in output that omits tags.
     */
    public static void showErrorLog(String tag, String msg) {
        Log.e(tag, tag + msg);
    }

    public static void showLog(String msg) {
        Log.d("RG_Utils: ", "RG_Utils: " + msg);
    }
    
    public static void showLog(String tag, String msg) {
        Log.d(tag, tag + msg);
    }

    /**
     * The context must be an Activity, because the toast is posted with runOnUiThread and can be
     * called from any thread.
     */
    public static void showToast(final Context ctx, final String msg, final int duration) {
        ((Activity) ctx).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Toast toast = Toast.makeText(ctx, msg, duration);

                // The vertical offset is 150 pixels of the 720-pixel-tall design, scaled to the
                // screen through getScaledHeight, so it is 300 on a 1440-pixel-tall display.
                toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, (int) getScaledHeight(ctx, 150));
                TextView v = toast.getView().findViewById(android.R.id.message);
                v.setTextSize(14);
                toast.show();
            }
        });
    }

    /**
     * createFile builds the missing parents and an empty file first. The non-append stream then
     * replaces any old content. Returns true only after the write succeeds.
     */
    public static boolean writeFile(String path, String data) {
        FileOutputStream fos = null;
        boolean flag = false;
        try {
            createFile(new File(path));
            fos = new FileOutputStream(path, false);
            fos.write(data.getBytes());
            flag = true;
        } catch (Exception e) {
            RGPluginsLog.d("Error in Writing File at " + path);
            RGPluginsLog.e(e);
        } finally {
            closeStream(fos);
        }
        return flag;
    }

    /**
     * Returns the external storage root path, not the file path, on success, and null on failure.
     */
    public static String writeFileInExternalStorage(String dir, String fileName, String data) {
        String folderPath = Environment.getExternalStorageDirectory().toString();
        File f = new File(folderPath + File.separator + dir + File.separator + fileName);
        // mkdirs creates all the parent folders, and also a directory at the file's own path. The
        // delete below removes that empty directory, or an old file, so the stream can create a
        // regular file there.
        f.mkdirs();
        if (f.exists()) {
            f.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            out.write(data.getBytes());
            Log.d("VeldaTro", "File Write to: " + f.getAbsolutePath());
            return folderPath;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStream(out);
        }
        return null;
    }
}
