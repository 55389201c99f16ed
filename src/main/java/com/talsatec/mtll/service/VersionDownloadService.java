/*
 * Downloads an update package on a background thread while a progress notification is kept
 * current, then reports the outcome. onStart reads the URL and a broadcast action from the intent,
 * posts notification 1 and starts DownloadThread, which runs downloadApk and then posts message 1
 * to progressHandler. During the transfer, each new 5% step starts a short thread that posts
 * message 0, so the notification view is changed through the handler. The fields are the state
 * shared between the download thread and the handler.
 */
package com.talsatec.mtll.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.talsatec.mtll.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import java.io.ByteArrayOutputStream;

public class VersionDownloadService extends Service {
	
	RemoteViews  notificationView;
	NotificationManager notificationManager;
	Notification notification;
	int totalSize;
	int progress;
	int lastReportedPercent = 0;
	Handler progressHandler = new ProgressHandler(this);
	String downloadUrl;
	String receiverAction;
	/**
	 * 0 after a completed transfer, 1 after a WAP page or an exception; message 1 reads it to
	 * decide on the broadcast.
	 */
	int downloadStatus;

	// 下载安装包到 mtll.apk，出错时 downloadStatus 置为 1
	void downloadApk() {
		FileOutputStream outputStream = null;
		// A URL that is not http or https skips the whole body, leaving downloadStatus as it was.
		if (URLUtil.isNetworkUrl(downloadUrl)) {
			InputStream inputStream = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
				inputStream = connection.getInputStream();
				String contentType = connection.getContentType();
				// A WML content type means a WAP page arrived instead of the package; the finally
				// block still closes the input stream.
				if (contentType != null && contentType.startsWith("text/vnd.wap.wml")) {
					downloadStatus = 1;
					return;
				}
				// Readable by the package installer, which opens it by its file address. Only apps
				// that target API 24 or later are refused this mode.
				outputStream = openFileOutput("mtll.apk", MODE_WORLD_READABLE);
				// The whole package is held in memory and written in one call after the last read,
				// so the file gets no bytes unless every read succeeds.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(inputStream.available());
				byte[] bytes = new byte[5120];
				// getContentLength gives -1 when the length is unknown; progress then stays
				// negative and no update is posted, while a length of 0 makes the division throw
				// and marks failure.
				totalSize = connection.getContentLength();
				downloadStatus = 0;
				int downloaded = 0;
				while (true) {
					int read = inputStream.read(bytes);
					if (read == -1) {
						break;
					}
					buffer.write(bytes, 0, read);
					downloaded += read;
					// The long cast keeps downloaded * 100 from overflowing int. For 1,000,000
					// bytes, 51,200 read gives 5, which reaches 0 + 5; a later jump to 12 sets
					// lastReportedPercent to 10, the step rounded down.
					progress = (int) ((long) downloaded * 100 / totalSize);
					if (progress >= lastReportedPercent + 5) {
						lastReportedPercent = progress / 5 * 5;
						// The thread only posts message 0, so the notification itself is changed
						// on the handler's thread.
						new NotificationUpdateThread(this).start();
					}
				}
				outputStream.write(buffer.toByteArray());
				outputStream.flush();
			} catch (Exception e) {
				e.printStackTrace();
				downloadStatus = 1;
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public void onStart(Intent intent, int startId) {
		downloadUrl = intent.getStringExtra("downloadUrl");
		receiverAction = intent.getStringExtra("receiverAction");
		notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification(
				android.R.drawable.stat_sys_download, 
				getResources().getString(R.string.version_check_notification_title1),System.currentTimeMillis());
		notificationView = new RemoteViews(this.getPackageName(), R.layout.notification_status);
		notificationView.setImageViewResource(R.id.notification_image, android.R.drawable.stat_sys_download);
		notificationView.setProgressBar(R.id.notification_progress, 100, lastReportedPercent, false);
		notificationView.setTextViewText(R.id.notification_percent, "0%");
		notificationView.setTextViewText(R.id.notification_title, getResources().getString(R.string.version_check_notification_title2));
		notification.contentView = notificationView;
		PendingIntent contentIntent = PendingIntent.getActivity(VersionDownloadService.this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		notification.contentIntent = contentIntent;
		// Id 1 is the same one the handler updates and cancels.
		notificationManager.notify(1, notification);
		// The notification fields must be set before this starts, since the handler uses them.
		new DownloadThread(VersionDownloadService.this).start();
		super.onStart(intent, startId);
	}
	

	/** 0: the percent reached is shown; 1: the download ended, the asking screen is told if it worked. */
	static class ProgressHandler extends Handler {
		private final VersionDownloadService service;

		ProgressHandler(VersionDownloadService service) {
			this.service = service;
		}

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				service.notificationView.setProgressBar(R.id.notification_progress, 100, service.lastReportedPercent, false);
				service.notificationView.setTextViewText(R.id.notification_percent, service.lastReportedPercent + "%");
				service.notificationManager.notify(1, service.notification);
			} else {
				service.notificationManager.cancel(1);
				// Without a receiverAction extra no broadcast is sent; stopSelf ends the service
				// whatever the outcome.
				if (service.downloadStatus == 0 && service.receiverAction != null)
					service.sendBroadcast(new Intent(service.receiverAction));
				service.stopSelf();
			}
		}
	}

	static class DownloadThread extends Thread {
		private final VersionDownloadService service;

		DownloadThread(VersionDownloadService service) {
			this.service = service;
		}

		public void run() {
			service.downloadApk();
			// Sent once downloadApk returns, whether the download worked or not.
			service.progressHandler.sendEmptyMessage(1);
		}
	}

	static class NotificationUpdateThread extends Thread {
		private final VersionDownloadService service;

		NotificationUpdateThread(VersionDownloadService service) {
			this.service = service;
		}

		public void run() {
			service.progressHandler.sendEmptyMessage(0);
		}
	}
}
