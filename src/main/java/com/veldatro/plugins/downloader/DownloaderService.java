package com.veldatro.plugins.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * @Description Used for downloading list of file according to Priority in
 *              Background in a Service
 */
public class DownloaderService extends Service implements RGDebugTags, Constants {
	/**
	 * Static so the download classes can reach the listener without holding the service. A restart
	 * with a null intent keeps the last value.
	 */
	static volatile OnDownloadProgressListener managerListener;
	/**
	 * Set while a service is running. finishService sets it back to null, so callers must check
	 * for null.
	 */
	static volatile DownloaderService instance = null;

	private Hashtable<Integer, List<FileMetaData>> priorityTable = new Hashtable<Integer, List<FileMetaData>>();
	private List<FileMetaData> fileMetaDataList;
	/**
	 * -1 means no priority has started yet. Because getNextPriorityNumber looks for keys strictly
	 * above this value, -1 lets it pick the lowest key of 0 or more.
	 */
	private int currentPriority = -1;
	private QueueDownloader queueDownloader;
	private boolean isBackgroundDownloadingEnabled = true;
	private String notificationAction;
	/**
	 * Static, so the grown wait carries over to later service instances in the same process.
	 */
	private static int retryWaitTime = 5000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		RGPluginsLog.d("RG_AssetBundle: ", "DownloaderService->onCreate");
		notificationAction = Util.getStringFromPrefrences(getApplicationContext(),
				"rg_downloader_plugin", "rg_notification_action", "");
		// A cancel from the notification is stored as a preference. It is cleared before stopping,
		// so the next creation downloads normally.
		if (notificationAction
				.equalsIgnoreCase("rg_open_notification_cancel")) {

			Util.putStringInPrefrences(getApplicationContext(),
					"rg_downloader_plugin", "rg_notification_action", "");

			finishService();
		} else {

			// Must be set before startDownload, because the worker thread and download callbacks
			// reach the service through instance.
			instance = this;
			startDownload();
		}
	}

	/**
	 * @param isFailed
	 * @param isPriorityListComplete
	 * @param isCancelledByUser
	 * @Description At the end of each download, this function is called
	 * 
	 */
	public void onListDownloadFinish(boolean isFailed,
			boolean isPriorityListComplete, boolean isCancelledByUser) {
		RGPluginsLog.d("RG_AssetBundle: ", "Rescheduling");
		if (isCancelledByUser) {
			// Reports before finishService, because the report reads queueDownloader.currMetaData
			// and finishService sets queueDownloader to null.
			callManagerListenerOnFinish(Downloader.serverResponse, isFailed);
			if (instance != null) {
				if (instance != null) {
					instance.finishService();
					RGPluginsLog.d("RG_AssetBundle: ", "Cancel By User: Service Killed");
				}
			}
		} else if (isFailed) {
			callManagerListenerOnFinish(Downloader.serverResponse, isFailed);
			rescheduleDownloader();
		} else {
			if (isPriorityListComplete) {
				callManagerListenerOnFinish("Priority List Download Complete",
						false);
				// The finished level is still in currentPriority, so this moves on to the next
				// higher key.
				startDownload(priorityTable);
			} else {
				callManagerListenerOnFinish("File Download Complete", false);
			}
		}
	}

	/**
	 * @Description While the download of files in priority list starts, this
	 *              function is called
	 */
	public void onListDownloadStart() {
		callManagerListenerOnStart("Start Download");
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		RGPluginsLog.d("RG_AssetBundle: ", "DownloaderService->onStartCommand");
		// A service that onCreate already finished for a stored cancel is not made the running one
		// again.
		if (!notificationAction.equalsIgnoreCase("rg_open_notification_cancel")) {
			instance = this;
		}
		// A null intent means the system restarted the sticky service. The listener and background
		// flag keep their previous values.
		if (intent == null) {
			QueueDownloader.canShowNotification = true;
		} else {

			managerListener = (OnDownloadProgressListener) intent
					.getSerializableExtra("listener");
			isBackgroundDownloadingEnabled = intent.getBooleanExtra(
					"isRGBackgroundDownloadEnabled", true);

			// With background downloading off, notifications are forced off whatever the caller
			// asked.
			if (isBackgroundDownloadingEnabled) {
				QueueDownloader.canShowNotification = intent.getBooleanExtra(
						"canShowNotification", true);
			} else {
				QueueDownloader.canShowNotification = false;
			}
		}
		RGPluginsLog.d("RG_AssetBundle: ", "IsBackgroundDownloadingEnabled: "
				+ isBackgroundDownloadingEnabled);
		RGPluginsLog.d("RG_AssetBundle: ", "CanShowNotification: "
				+ QueueDownloader.canShowNotification);
		RGPluginsLog.d("RG_AssetBundle: ", "NotiAction: "
				+ (notificationAction.equalsIgnoreCase("rg_open_notification_cancel")));
		RGPluginsLog.d("RG_AssetBundle: ", "Intent: " + (intent == null ? "null" : intent));

		// Not sticky in these cases, so the system will not recreate the service after it is
		// killed.
		if (notificationAction.equalsIgnoreCase("rg_open_notification_cancel")
				|| !isBackgroundDownloadingEnabled)
		{
			RGPluginsLog.d("RG_AssetBundle: ", "Returning Start Not Sticky from Service");
			return START_NOT_STICKY;
		} else
		{
			RGPluginsLog.d("RG_AssetBundle: ", "Returning Start Sticky from Service");
			return START_STICKY;
		}
	}

	/**
	 * @param progress
	 * @Description Updates the progress of each downloading file
	 */
	public void updateProgress(float progress) {
		if (managerListener != null) {
			managerListener.onProgressUpdate(progress);
		}
	}

	/**
	 * @param speed
	 * @Description Updates the network speed during download
	 */
	public void updateSpeed(final float speed) {
		if (managerListener != null) {
			managerListener.onNetowrkSpeedUpdate(speed);
		}
	}

	/**
	 * @param message
	 * @param isFailed
	 * @Description Updates the status(finish) of the Download progress
	 */
	private void callManagerListenerOnFinish(final String message,
			boolean isFailed) {
		// Needs a non-null queueDownloader with currMetaData whenever a listener is set.
		if (managerListener != null) {
			managerListener
					.onDownloadProcessFinish(queueDownloader.currMetaData.url,
							queueDownloader.currMetaData.destPath, message,
							queueDownloader.currMetaData.priority, isFailed);
		}
	}

	/**
	 * @param message
	 * @Description Notifies the listener that the download started
	 */
	private void callManagerListenerOnStart(final String message) {
		if (managerListener != null) {
			managerListener.onDownloadStart(queueDownloader.currMetaData.url,
					queueDownloader.currMetaData.destPath, message,
					queueDownloader.currMetaData.priority);
		}
	}

	/**
	 * @param json
	 * @return List<FileMetaData>
	 * @Description converts the json to List
	 */
	private List<FileMetaData> getMetaInfoList(String json) {

		Type listType = new TypeToken<Collection<FileMetaData>>() {
		}.getType();
		// Gson gives null for a null or empty string, which initialize treats as "no files"; a
		// list that doesn't parse counts the same.
		try {
			return new Gson().fromJson(json, listType);
		} catch (JsonSyntaxException e) {
			RGPluginsLog.e("RG_AssetBundle: ", e);
			return null;
		}
	}

	/**
	 * @param priorityNumber
	 * @return Next Priority Number
	 * @Description Returns the next Priority number
	 */
	private int getNextPriorityNumber(int priorityNumber) {

		// Returns the smallest key strictly greater than priorityNumber, or -1 if there is none.
		// With keys {1,3,5}: 1 gives 3, and 5 gives -1.
		Set<Integer> set = priorityTable.keySet();

		List<Integer> plist = new ArrayList<Integer>(set);

		Collections.sort(plist);
		int nxtPriorityNumber = -1;
		for (int i = 0; i < plist.size(); i++) {
			if (plist.get(i) > priorityNumber) {
				nxtPriorityNumber = plist.get(i);
				break;
			}
		}
		return nxtPriorityNumber;
	}

	/**
	 * @param context
	 * @return Pending Intent
	 * @Description creates pending intent for retry .
	 */
	private PendingIntent getPendingIntentForRetry(Context context) {
		Intent retryIntent = new Intent(context, NotificationActionReceiver.class);
		retryIntent.setAction("rg_open_notification_retry");
		return PendingIntent.getBroadcast(context, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void initialize(String filePath) {

		DownloadManager.isAppInBackground(getApplicationContext());

		String fileMetaData = Util.readFile(filePath);

		// One below userPriority, so the strict "greater than" search begins at userPriority
		// itself. For example, a userPriority of 2 stores 1, and the next key found is 2 or
		// higher.
		currentPriority = (DownloadManager.userPriority - 1);

		// Proceeds with an empty file if the network is up; the empty input then parses to null.
		// A list that is null or empty, or was never read, is reported as "No files to download".
		if ((fileMetaData != null && !fileMetaData.isEmpty())
				|| Util.isNetworkConnected(getApplicationContext())) {

			fileMetaDataList = getMetaInfoList(fileMetaData);
		}

		if (fileMetaDataList != null && fileMetaDataList.size() > 0) {
			priorityTable = preparePriorityList();

			startDownload(priorityTable);
		} else {
			RGPluginsLog
					.d("RG_AssetBundle: ",
							"Meta Info List is Null or Empty, No files to download");
			if (managerListener != null) {
				managerListener.onDownloadProcessFinish("", "",
						"No files to download", currentPriority, true);
			}
			finishService();
		}
	}

	/**
	 * @return Hashtable<Integer,List<FileMetaData>>
	 * @Description Converts ListFileMetaData to Hashtable according to priority
	 */
	private Hashtable<Integer, List<FileMetaData>> preparePriorityList() {

		// Adds to the existing table instead of a new one, keeping each level's files in list
		// order.
		int listLength = fileMetaDataList.size();

		for (int i = 0; i < listLength; i++) {
			FileMetaData meta = fileMetaDataList.get(i);

			int key = meta.getPriority();

			boolean containsKey = priorityTable.containsKey(key);
			if (containsKey) {
				priorityTable.get(key).add(meta);
			} else {
				List<FileMetaData> list = new ArrayList<FileMetaData>();
				priorityTable.put(key, list);
				list.add(meta);
			}
		}
		return priorityTable;
	}

	/**
	 * @Description Reschedules the download when some error occured, like
	 *              internet disconnect during download
	 */
	private void rescheduleDownloader() {
		// The current queue is cancelled before choosing between a retry and a stop.
		queueDownloader.cancelProcess();

		if (!Downloader.shouldRescheduleDownload) {
			finishService();
			return;
		}

		// In the foreground, this blocks the calling thread and polls. Waits grow by 2.2 times
		// each round: 5000, then 11000, then 24200 ms.
		if (!DownloadManager.isAppInBackground) {
			while (Downloader.shouldRescheduleDownload) {
				try {
					Thread.sleep(retryWaitTime);
					retryWaitTime = (int) ((retryWaitTime) + (retryWaitTime * 1.20f));
				} catch (InterruptedException e) {
					RGPluginsLog.d("RG_AssetBundle: ", e);
				}

				// The network is checked even after an interrupted sleep.
				if (Util.isNetworkConnected(getApplicationContext())) {
					RGPluginsLog.d("RG_AssetBundle: ", "Resuming download");
					resumeDownload(priorityTable);
					return;
				}
			}
		} else {
			// In the background there is no polling. The service stops and a retry notification is
			// left for the user instead.
			finishService();
			if (Downloader.instance != null) {
				Downloader.instance.cancelDownload(getApplicationContext());
			}
			if (instance != null) {
				instance.finishService();
			}

			ShowRetryNotification();
		}
	}

	/**
	 * @Description Shows the download error notification with a retry action
	 */
	private void ShowRetryNotification() {
		Context context = getApplicationContext();

		NotificationManager notifManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int largeIconId = Util.getResIDFromName(context, "rg_push_large_icon");
		int smallIconId = Util.getResIDFromName(context, "rg_push_small_icon");

		// A resource lookup of 0 or less means the app has no such drawable, so a system icon is
		// used.
		if (largeIconId <= 0) {
			largeIconId = android.R.drawable.stat_sys_download_done;
		}

		if (smallIconId <= 0) {
			smallIconId = android.R.drawable.stat_sys_download_done;
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);

		mBuilder.setContentTitle(DeviceUtility.getApplicationName(context))
				.setContentText("Error occured in Downloading")
				.setLocalOnly(true)
				.setOngoing(true)
				.setCategory("msg").
				setLargeIcon(Util.getBitmapFromImageId(context, largeIconId))
				.setSmallIcon(smallIconId)
				.setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(getPendingIntentForRetry(context))
				.setTicker("Error occured in Downloading")
				.addAction(android.R.drawable.ic_menu_rotate, "Resume Download",
						getPendingIntentForRetry(context));

		// A fixed id, so repeated failures replace one notification instead of stacking.
		notifManager.notify(3, mBuilder.build());
	}

	/**
	 * @param priorityHashtable
	 * @Description If due to some error during download,the download stops,
	 *              then, this function will resume the download
	 */
	private void resumeDownload(
			final Hashtable<Integer, List<FileMetaData>> priorityHashtable) {

		// Call Download
		if (currentPriority < 0) {
			RGPluginsLog.d("RG_AssetBundle: ", "Call Start function, currentList is Empty");
			startDownload(priorityHashtable);
		} else {
			RGPluginsLog
					.d("RG_AssetBundle: ", "Resuming Download, currentList is not Empty");
			startDownload(priorityHashtable, currentPriority);
		}
	}

	private void startDownload() {

		final String filePath = Util.getStringFromPrefrences(
				getApplicationContext(), "rg_downloader_plugin", "file_json_downloader", "");

		if (filePath == null || filePath.isEmpty()) {

			RGPluginsLog.d("RG_AssetBundle: ",
					"Meta Data (input) for download Manager is Null or Empty");
			finishService();

		} else {

			// initialize reads a file and starts network work, so it runs off the thread that
			// called onCreate.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					initialize(filePath);
				}
			});

			thread.start();
		}
	}

	/**
	 * @param priorityHashtable
	 * @Description Starts Download of each file one by one
	 */
	private void startDownload(
			Hashtable<Integer, List<FileMetaData>> priorityHashtable) {

		currentPriority = getNextPriorityNumber(currentPriority);

		// Keys of 0 or more are downloaded; -1 means no key is left.
		if (currentPriority >= 0) {
			startDownload(priorityHashtable, currentPriority);
		} else {
			RGPluginsLog.d("RG_AssetBundle: ", "Priority is Less Than 0");
			if (managerListener != null) {
				managerListener.onDownloadProcessFinish("", "",
						"All files download successfully", currentPriority,
						false);
			}

			finishService();
		}
	}

	/**
	 * @param priorityHashtable
	 * @param currentPriority
	 * @Description Starts Download for each file at different Priority one by
	 *              one
	 */
	private void startDownload(
			Hashtable<Integer, List<FileMetaData>> priorityHashtable,
			final int currentPriority) {

		RGPluginsLog.d("RG_AssetBundle: ", "Priority: " + currentPriority);

		List<FileMetaData> list = priorityHashtable.get(currentPriority);

		// A missing or empty level is skipped by advancing to the next key.
		if (list == null || list.isEmpty()) {

			startDownload(priorityHashtable);

		} else {

			// A new QueueDownloader for each priority level; it reports back to this service.
			queueDownloader = new QueueDownloader(getApplicationContext(), this);

			queueDownloader.startDownload(list);

		}
	}

	@Override
	public void onDestroy() {
		// onStartCommand can set instance again after the service has already finished itself
		instance = null;
		super.onDestroy();
	}

	/**
	 * @Description Stops The Service
	 */
	void finishService() {
		// Cancels the queue before stopping, so no download outlives the service.
		if (queueDownloader != null) {
			queueDownloader.cancelProcess();
			queueDownloader = null;
		}
		stopSelf();
		instance = null;
		RGPluginsLog.d("RG_AssetBundle: ", "Download Service is Stopped Successfully");
	}

}
