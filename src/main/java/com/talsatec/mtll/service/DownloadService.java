/*
 * onStartCommand checks the intent, copies it and queues a job on a single-thread executor, so
 * downloads run one after another. Each job calls the static download, broadcasts the result when
 * asked, and then tries to stop the service. A pending counter, guarded by the service's lock,
 * lets the service stop only once no job is left.
 */
package com.talsatec.mtll.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads download_url into the file download_local, one request after the other, on its own
 * thread. It is started with com.talsatec.mtll.action.DOWNLOADFILE or gt.action.DOWNLOADFILE; both
 * mean the same. When result_action is given, that broadcast is sent after the download, with the
 * request's extras and "success". The file appears only when complete (written beside it first).
 */
public class DownloadService extends Service {

	public static final String ACTION_DOWNLOAD = "com.talsatec.mtll.action.DOWNLOADFILE";

	private ExecutorService worker;
	private int pending;

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// A start without a URL or a target path queues nothing but still tries to stop the
		// service.
		if (intent == null || intent.getStringExtra("download_url") == null
				|| intent.getStringExtra("download_local") == null) {
			stopIfIdle(startId);
			return START_NOT_STICKY;
		}
		// Copied so the job keeps the extras of this start, independent of the delivered intent
		// object.
		final Intent request = new Intent(intent);
		synchronized (this) {
			pending++;
		}
		worker.execute(new Runnable() {
			public void run() {
				boolean success = download(request.getStringExtra("download_url"),
						request.getStringExtra("download_local"));
				String resultAction = request.getStringExtra("result_action");
				if (resultAction != null) {
					Intent result = new Intent(resultAction);
					result.putExtras(request);
					result.putExtra("success", success);
					// Limited to this app's package, so only the app's own receivers get the
					// result.
					result.setPackage(getPackageName());
					sendBroadcast(result);
				}
				synchronized (DownloadService.this) {
					pending--;
				}
				stopIfIdle(startId);
			}
		});
		return START_NOT_STICKY;
	}

	private synchronized void stopIfIdle(int startId) {
		if (pending == 0) {
			// stopSelf(startId) stops only when startId belongs to the latest start, so a start
			// that arrived in the meantime keeps the service alive.
			stopSelf(startId);
		}
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	/**
	 * Fetches url into localPath. An existing file is kept as it is; a failed download leaves no
	 * file behind. Answers whether the file is there afterwards.
	 */
	public static boolean download(String url, String localPath) {
		File target = new File(localPath);
		// A file that is already present counts as success, with no network request.
		if (target.exists()) {
			return true;
		}
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// Written beside the target, for example a.jpg.tmp for a.jpg, so the target name appears
		// only after renameTo.
		File temp = new File(localPath + ".tmp");
		InputStream in = null;
		OutputStream out = null;
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any HTTP status other than 200 fails; connections that are not HTTP skip this check.
			if (connection instanceof HttpURLConnection
					&& ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			in = connection.getInputStream();
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			out = null;
			return temp.renameTo(target);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			// Always runs; after a successful rename the temp file no longer exists, so this only
			// removes partial downloads.
			temp.delete();
		}
	}
}
