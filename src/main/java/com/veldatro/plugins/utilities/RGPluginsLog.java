/*
 * Static logging helpers that write each message to Android logcat at debug, error, verbose or
 * warning level and also append it as a line to a text file on external storage, but only while
 * isDebug is set. The overloads without a key use the "RG_Utils: " tag. All file output goes
 * through writeLogsToFile, which opens the file on the first write and keeps the stream in a
 * static field for later calls. The gated methods catch their own exceptions, so a logging failure
 * is printed or dropped rather than thrown to the caller.
 */
package com.veldatro.plugins.utilities;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class RGPluginsLog implements RGDebugTags {
	/**
	 * Switch checked by every method here except importantLog; while false, nothing reaches logcat
	 * or the file.
	 */
	public static boolean isDebug=false;
	/**
	 * Null until the first file write opens it, and also after an open that failed; once set it is
	 * reused for all later messages.
	 */
	private static FileOutputStream logsFile=null;
	public static void d(String i_key, Object i_message) {
		try {
			if (RGPluginsLog.isDebug) {
				if (i_message != null) {
					// The key is both the logcat tag and a prefix of the text, so the line written
					// to the file still carries the tag.
					Log.d(i_key, i_key+i_message.toString());
					writeLogsToFile(i_key+i_message.toString());

				}
			}
		} catch (Exception i_exception) {
			i_exception.printStackTrace();
		}
	}

	public static void d(Object i_message) {
		d("RG_Utils: ",i_message);
	}

	/**
	 * A null exception message skips the first logcat line and the file write, but the stack trace
	 * below is still logged; a null exception throws inside the try and is discarded.
	 */
	public static void e(String i_key, Exception i_exception) {
		try {
			if (RGPluginsLog.isDebug) {
				if (i_exception.getMessage() != null) {
					Log.e(i_key,i_key+ i_exception.getClass()+", "+ i_exception.getMessage());
					writeLogsToFile(i_key+i_exception.getMessage());
				}
				try
                {
                    StringWriter errors = new StringWriter();
                    i_exception.printStackTrace(new PrintWriter(errors));
                    String lErrorsString = errors.toString();
                    // Log at most the first 200 characters of the stack trace
                    int limit=200;
                    // The limit is cut to the trace length so substring stays in range, e.g. a
                    // 150-character trace gives limit 150 and is logged whole; the trace goes to
                    // logcat only, never to the file.
                    if(lErrorsString.length()<limit){
                    	limit=lErrorsString.length();
                    }					
                    Log.e(i_key,i_key+ i_exception.getClass() +", " + lErrorsString.substring(0, limit));
                } catch (Exception exception){}
			}
		} catch (Exception lException) {

		}
	}

	public static void e(Exception i_exception) {
		e("RG_Utils: ",i_exception);
	}

	/**
	 * Logs at error level with the fixed "RG_Utils: " tag whatever isDebug holds; i_key is not
	 * used and nothing is written to the file.
	 */
	public static void importantLog(String i_key, String i_message) {
			if (i_message != null) {
				Log.e("RG_Utils: ", "RG_Utils: "+i_message.toString());
								
			}
	}

	public static void e(String i_key, String i_message) {
		try {
			if (RGPluginsLog.isDebug) {
				if (i_message != null) {
					Log.e(i_key, i_key+i_message.toString());
					writeLogsToFile(i_key+i_message.toString());
									
				}
			}
		} catch (Exception i_exception) {
			i_exception.printStackTrace();
		}
	}

	public static void e(String i_message) {
		e("RG_Utils: ",i_message);
	}

	public static void e(Object i_message) {
		try {
			if (RGPluginsLog.isDebug) {
				if (i_message != null) {
					Log.e("RG_Utils: ", "RG_Utils: "+i_message.toString());
					writeLogsToFile("RG_Utils: "+i_message.toString());
				}
			}
		} catch (Exception i_exception) {
			i_exception.printStackTrace();
		}
	}

	public static void v(Object i_message) {
		try {
			if (RGPluginsLog.isDebug) {
				if (i_message != null) {
					Log.v("RG_Utils: ", "RG_Utils: "+i_message.toString());
					writeLogsToFile("RG_Utils: "+i_message.toString());

				}
			}
		} catch (Exception i_exception) {
			i_exception.printStackTrace();
		}
	}

	public static void w(String i_key, Object i_message) {
		try {
			if (RGPluginsLog.isDebug) {
				if (i_message != null) {
					Log.w(i_key,i_key+ i_message.toString());
					writeLogsToFile(i_key+i_message.toString());
				}
			}
		} catch (Exception i_exception) {
			i_exception.printStackTrace();
		}
	}

	public static void w(Object i_message) {
		w("RG_Utils: ",i_message);
	}
	
	private static void writeLogsToFile(String i_message){
		
		try{
			
				// On the first write any existing log file is deleted and recreated, so each new
				// stream starts from an empty file.
				if(logsFile==null){
					File sdCard = Environment.getExternalStorageDirectory();
					File logDir=new File(sdCard,"RGLogs");
					logDir.mkdirs();
					File lFile=new File(logDir,"ABDownloaderLogs.txt");
					if(lFile.exists()){
						lFile.delete();
					}
					lFile.createNewFile();
					logsFile=new FileOutputStream(lFile);
				}
				
				// Each message becomes one newline-terminated line, encoded with the platform
				// default charset and flushed after every write.
				i_message+="\n";
				logsFile.write(i_message.getBytes());
				logsFile.flush();							
			
		}catch (Exception e) {
			
			// Errors are not reported; if opening failed, logsFile stays null and the next message
			// tries again, and creating this directory is the only other effect.
			File sdCard = Environment.getExternalStorageDirectory();
			File logDir=new File(sdCard,"RG_Errors");
			logDir.mkdirs();			
		}
	}

}
