/*
 * Shows an info panel for an advertised app, then downloads and installs the app's package. start
 * records the ids, clears the shared cancelled flag and runs LoadInfoTask, which queries the ad
 * info service, caches the icon and cover and fills the panel. Only that task sets url, so the
 * download button does nothing before it finishes. download installs an already cached package
 * through DoneTask, or runs DownloadTask, which streams through downloadFile, feeds
 * DownloadHandler with progress and installs on success. The static cancelled flag is shared by
 * every instance and is polled during the transfer.
 */
package com.talsatec.mtll.adt;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.adt.util.ViewRecycler;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.util.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class ApkDownloadFragment extends SuperFragment {

	/**
	 * Writes to localPath plus ".tmp" and renames to localPath only after the whole body was read,
	 * so a partial or cancelled download never sits where download() would take it as finished.
	 * Returns true only when that rename succeeds; any exception, including the one thrown on
	 * cancellation, gives false. A non-null h receives what 0 with the expected length, what 1
	 * with the running byte total after each chunk, and what 2 at the end or on failure.
	 */
	public static boolean downloadFile(String url, String localPath,
			Handler h) {
		String tempPath = localPath + ".tmp";
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		ByteArrayOutputStream baos = null;
		boolean result = false;
		byte[] buff = new byte[1024];

		try {
			// 创建目录
			FileUtils.makeDirs(new File(localPath).getParent());
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url)
					.openConnection();
			inputStream = urlConnection.getInputStream();
			outputStream = new FileOutputStream(tempPath);
			// 获取文件大小
			int length;
			// 该接口的数据前有6字节头，后4字节为文件长度
			if (url.contains("http://srv.example/tage")) {
				baos = new ByteArrayOutputStream();
				int i = 0;
				while (i < 6) {
					int n = inputStream.read();
					if (n == -1) {
						break;
					}
					if (cancelled) {
						throw new Exception();
					}
					baos.write(n);
					i++;
				}
				byte[] f = baos.toByteArray();
				baos.close();
				byte[] len = new byte[2];
				len[1] = f[0];
				len[0] = f[1];
				Arrays.fill(len, (byte) 0);
				byte[] dlen = new byte[4];
				dlen[3] = f[2];
				dlen[2] = f[3];
				dlen[1] = f[4];
				dlen[0] = f[5];
				length = FileUtils.bytesToInt(dlen);
				Arrays.fill(dlen, (byte) 0);
			} else {
				// For other URLs the length comes from the response header, which is -1 when the
				// server sends none.
				length = urlConnection.getContentLength();
			}
			if (h != null) {
				Message msg = h.obtainMessage(0, Integer.valueOf(length));
				h.handleMessage(msg);
			}
			int readCount = 0;
			int read;
			// cancelled is checked after each chunk is written, so a cancel takes effect within
			// one 1024-byte read. The temp file is left in place, and a later attempt overwrites
			// it.
			while ((read = inputStream.read(buff)) != -1) {
				outputStream.write(buff, 0, read);
				if (cancelled) {
					throw new Exception();
				}
				if (h != null) {
					readCount += read;
					Message msg = h
							.obtainMessage(1, Integer.valueOf(readCount));
					h.handleMessage(msg);
				}
			}
			if (h != null) {
				Message msg = h.obtainMessage(2);
				h.handleMessage(msg);
			}
			outputStream.flush();
			if (outputStream != null) {
				outputStream.close();
			}
			result = FileUtils.rename(tempPath, localPath);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
			if (h != null) {
				Message msg = h.obtainMessage(2);
				h.handleMessage(msg);
			}
		}
		return result;
	}

	public long timestamp;
	int adId;
	private int hid;
	/**
	 * When true, dismiss cancels the download and finishes the activity instead of only hiding the
	 * panel.
	 */
	private boolean finishOnExit = false;
	LinearLayout rootLayout;
	/**
	 * Shared by every instance and read by downloadFile on the worker thread. start clears it;
	 * dismiss in finish-on-exit mode and the activity's back key set it.
	 */
	public static boolean cancelled = false;
	private View rootView;
	ImageView logoView;
	TextView nameView;
	TextView downloadsView;
	TextView versionView;
	TextView sizeView;
	ImageView screenshotView;
	TextView contentView;
	ProgressBar progressBar;
	String packageName;
	String versionName;
	String description;
	String logoUrl;
	String printscreenUrl;
	/**
	 * 应用下载路径
	 */
	String url;
	Handler handler = new DownloadHandler(this);
	/**
	 * Kept so that dismiss can cancel it; DoneTask runs are not stored here.
	 */
	AsyncTask downloadTask;

	/**
	 * In finish-on-exit mode this stops the transfer first and then ends the activity. Otherwise
	 * it only hides the panel with the zoom-out animation, and a running download continues.
	 * Animation errors are swallowed, so a missing resource does not block hiding.
	 */
	final void dismiss() {
		if (this.finishOnExit) {
			ApkDownloadFragment.cancelled = true;
			if (this.downloadTask != null) {
				this.downloadTask.cancel(true);
			}
			getActivity().finish();
		} else {
			this.rootLayout.setVisibility(View.INVISIBLE);
			try {
				Animation animation = null;
				animation = AnimationUtils.loadAnimation(getActivity(),
						ResourceHelper.getInstance(getActivity()).getAnim(
								"mtll_adt_template_info_zoom_out"));
				this.rootLayout.startAnimation(animation);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A file already at the cache path for this url counts as complete, because downloadFile
	 * creates it only by renaming a finished temp file, so it goes straight to install. The
	 * download is reported on every click, whether the file was cached or not.
	 */
	final void download() {
		String apkPath = PathUtils.getApkPath(this.url);

		this.progressBar.setProgress(0);
		this.progressBar.setVisibility(View.VISIBLE);

		if (FileUtils.exists(apkPath)) {
			new DoneTask(this, apkPath).execute(new String[0]);
		} else {
			this.downloadTask = new DownloadTask(this, apkPath)
					.execute(new String[0]);
		}
		AdStats.reportDownload(getActivity(), this.adId,
				this.hid);
	}

	// 显示应用信息面板
	static void showInfo(ApkDownloadFragment fragment) {
		fragment.rootLayout.setVisibility(View.VISIBLE);
		try {
			fragment.rootLayout.startAnimation(AnimationUtils.loadAnimation(
					fragment.getActivity(),
					ResourceHelper.getInstance(fragment.getActivity()).getAnim(
							"mtll_adt_template_info_zoom_in")));
		} catch (Exception e) {
		}
	}

	public final void setFinishOnExit() {
		this.finishOnExit = true;
	}

	/**
	 * Clears the cancel flag left by an earlier dismissal or back press so the new download can
	 * run, then loads the app info. If the view does not exist yet when the info arrives,
	 * LoadInfoTask drops the result.
	 */
	public final void start(int adId, long timestamp, int hid) {
		this.adId = adId;
		this.timestamp = timestamp;
		this.hid = hid;
		ApkDownloadFragment.cancelled = false;
		new LoadInfoTask(this, (byte) 0).execute(new String[0]);
	}

	/**
	 * Returns true only when the panel was visible and has been dismissed, so a caller can consume
	 * a back press with it.
	 */
	public final boolean hideIfVisible() {
		if (this.rootLayout.getVisibility() == View.VISIBLE) {
			this.dismiss();
			return true;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every view is found by name through ResourceHelper. The back button dismisses the panel,
		// and the download button goes to BackClickListener.
		this.rootView = inflater.inflate(
				ResourceHelper.getInstance(getActivity())
						.getLayout("mtll_ad_apk_download"), container,
				false);
		this.rootLayout = (LinearLayout) this.rootView
				.findViewById(ResourceHelper.getInstance(getActivity())
						.getId("mtll_root_layout"));
		this.rootView.findViewById(
				ResourceHelper.getInstance(getActivity()).getId(
						"mtll_btn_back")).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}

				});
		this.logoView = ((ImageView) this.rootView
				.findViewById(ResourceHelper
						.getInstance(getActivity()).getId(
								"mtll_iv_ad_apk_logo")));
		this.nameView = ((TextView) this.rootView
				.findViewById(ResourceHelper
						.getInstance(getActivity()).getId("mtll_tv_ad_apk_name")));
		this.downloadsView = ((TextView) this.rootView
				.findViewById(ResourceHelper
						.getInstance(getActivity()).getId("mtll_tv_ad_apk_downs")));
		this.versionView = ((TextView) this.rootView
				.findViewById(ResourceHelper
						.getInstance(getActivity())
						.getId("mtll_tv_ad_apk_version")));
		this.sizeView = ((TextView) this.rootView
				.findViewById(ResourceHelper
						.getInstance(getActivity()).getId("mtll_tv_ad_apk_size")));
		this.screenshotView = ((ImageView) this.rootView
				.findViewById(ResourceHelper
						.getInstance(getActivity()).getId(
								"mtll_iv_ad_apk_printscreen")));
		this.contentView = ((TextView) this.rootView
				.findViewById(ResourceHelper
						.getInstance(getActivity())
						.getId("mtll_tv_ad_apk_content")));
		this.progressBar = ((ProgressBar) this.rootView
				.findViewById(ResourceHelper
						.getInstance(getActivity()).getId(
								"mtll_progress_download")));
		this.rootView.findViewById(
				ResourceHelper.getInstance(getActivity()).getId(
						"mtll_btn_ad_apk_download_download"))
				.setOnClickListener(new BackClickListener(this));
		return this.rootView;
	}

	@Override
	public void onDestroy() {
		ViewRecycler.recycle(this.rootView);
		super.onDestroy();
	}

	/** Download progress: 0 the length, 1 the bytes so far, 2 finished. */
	static class DownloadHandler extends Handler {
		private final ApkDownloadFragment fragment;

		DownloadHandler(ApkDownloadFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * what 2 is ignored here; the tasks hide the progress bar themselves.
		 */
		public void handleMessage(Message msg) {
			if (msg.what == 0)
				fragment.progressBar.setMax((Integer) msg.obj);
			else if (msg.what == 1)
				fragment.progressBar.setProgress((Integer) msg.obj);
		}
	}

	/** The download button. */
	static class BackClickListener implements OnClickListener {
		private final ApkDownloadFragment fragment;

		BackClickListener(ApkDownloadFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			// Does nothing until LoadInfoTask has set a non-empty download url.
			if (fragment.url != null && fragment.url.length() > 0)
				fragment.download();
		}
	}

	/** Fetches the app's package, then installs it. */
	static class DownloadTask extends AsyncTask<String, Void, Boolean> {
		private final ApkDownloadFragment fragment;
		private final String path;

		DownloadTask(ApkDownloadFragment fragment, String path) {
			this.fragment = fragment;
			this.path = path;
		}

		protected Boolean doInBackground(String... params) {
			return downloadFile(fragment.url, path, fragment.handler);
		}

		protected void onPostExecute(Boolean done) {
			// On failure, including cancellation, only the progress bar is hidden.
			if (done)
				new DoneTask(fragment, path).execute();
			else
				fragment.progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/** Installs the package at path. */
	static class DoneTask extends AsyncTask<String, Void, String> {
		private final ApkDownloadFragment fragment;
		private final String path;

		DoneTask(ApkDownloadFragment fragment, String path) {
			this.fragment = fragment;
			this.path = path;
		}

		/**
		 * No background work is done. The install runs in onPostExecute on the UI thread, the same
		 * way for cached and freshly downloaded files.
		 */
		protected String doInBackground(String... params) {
			return path;
		}

		protected void onPostExecute(String file) {
			fragment.progressBar.setVisibility(View.INVISIBLE);
			// Skipped if the fragment has been detached in the meantime.
			if (fragment.getActivity() != null)
				FileUtils.installApk(fragment.getActivity(), file, FileUtils.getFileName(file));
		}
	}

	/** Asks the ad server about the advertised app, fetches its logo and screenshot, shows them. */
	static class LoadInfoTask extends AsyncTask<String, Void, JSONObject> {
		private final ApkDownloadFragment fragment;

		LoadInfoTask(ApkDownloadFragment fragment, byte unused) {
			this.fragment = fragment;
		}

		/**
		 * Only the ad id is sent. The icon and cover are downloaded only when not already cached,
		 * so onPostExecute decodes local files. Any failure, from network to JSON parsing, returns
		 * null.
		 */
		protected JSONObject doInBackground(String... params) {
			try {
				Bundle query = new Bundle();
				query.putString("id", String.valueOf(fragment.adId));
				JSONObject json = new JSONObject(HttpHelper.request(WebpageFragment.AD_INFO_URL, "GET", query));
				for (String key : new String[] { "icon", "cover" }) {
					String url = json.optString(key);
					if (url.length() > 0 && !FileUtils.exists(PathUtils.getCachePath(url)))
						BitmapUtils.download(url, PathUtils.getCachePath(url));
				}
				return json;
			} catch (Exception e) {
				return null;
			}
		}

		protected void onPostExecute(JSONObject json) {
			// Without the view created in onCreateView there are no views to fill, so the result
			// is dropped.
			if (json == null || fragment.rootView == null)
				return;
			fragment.packageName = json.optString("package");
			fragment.versionName = json.optString("version");
			fragment.description = json.optString("intro");
			fragment.logoUrl = json.optString("icon");
			fragment.printscreenUrl = json.optString("cover");
			fragment.url = json.optString("download");
			fragment.nameView.setText(json.optString("name"));
			fragment.downloadsView.setText(json.optString("downloads"));
			fragment.versionView.setText(fragment.versionName);
			fragment.sizeView.setText(json.optString("size"));
			fragment.contentView.setText(fragment.description);
			// Both images are read from the cache paths that doInBackground filled.
			fragment.logoView.setImageBitmap(BitmapUtils.decodeFile(PathUtils.getCachePath(fragment.logoUrl)));
			fragment.screenshotView.setImageBitmap(BitmapUtils.decodeFile(PathUtils.getCachePath(fragment.printscreenUrl)));
			showInfo(fragment);
		}
	}
}
