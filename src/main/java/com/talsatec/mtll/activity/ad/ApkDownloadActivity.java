/*
 * Shows one ad's app details and, on request, fetches and installs its apk. onCreate reads the ad
 * id, timestamp and host id from the launching intent, binds the views and starts LoadIconTask.
 * That task fetches the ad description off the UI thread, then fills both the screen and the name
 * and downloadUrl fields. download depends on those fields: it installs a cached apk straight away
 * or runs FileDownloadTask, whose call to WebsiteActivity.downloadTo streams progress messages to
 * DownloadHandler. Stats and the tracking event are recorded when download is called, not when the
 * transfer ends.
 */
package com.talsatec.mtll.activity.ad;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.util.PathUtils;

import java.util.Properties;

import org.json.JSONObject;

public class ApkDownloadActivity extends SuperActivity {

	ImageView iconView, coverView;
	TextView titleView, sizeView, versionView, dateView, descView;
	ProgressBar progressBar;
	String name, fileSize, downloadUrl, appVersion, iconUrl, packageName;
	int adId;
	public long timestamp;
	private int hostId;

	/**
	 * The activity is built on the UI thread, so this handler runs handleMessage there even though
	 * downloadTo posts from a background thread.
	 */
	Handler handler = new DownloadHandler(this);

	public void download(View view) {
		// The cache path is derived from downloadUrl, which stays null until LoadIconTask has
		// filled it in.
		String localFile = PathUtils.getCachePath(downloadUrl);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		// A file already at the cache path counts as a finished apk. downloadTo writes into a
		// ".tmp" sibling and renames it only on success, so a partial download never lands here.
		if (FileUtils.exists(localFile)) {
			(new ApkDownloadTask(this, localFile)).execute();
		} else {
			(new FileDownloadTask(this, localFile)).execute();
		}
		// Counted on every call, before the outcome of either task is known.
		AdStats.reportDownload(ApkDownloadActivity.this, adId, hostId);
		Properties props = new Properties();
		props.put("id", adId);
		EventTracker.onEvent(this, "ad_im_download_btn", props);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_apk);

		adId = getIntent().getIntExtra("ad_id", 0);
		timestamp = getIntent().getLongExtra("timestamp", 0);
		hostId = getIntent().getIntExtra("hid", 0);

		findViewById(R.id.ad_apk_back_btn).setOnClickListener(
				new BackClickListener(this));

		iconView = (ImageView) findViewById(R.id.ad_apk_icon_view);
		titleView = (TextView) findViewById(R.id.ad_apk_title_view);
		sizeView = (TextView) findViewById(R.id.ad_apk_size_view);
		versionView = (TextView) findViewById(R.id.ad_apk_version_view);
		dateView = (TextView) findViewById(R.id.ad_apk_upload_date_view);
		coverView = (ImageView) findViewById(R.id.ad_apk_cover_view);
		descView = (TextView) findViewById(R.id.ad_apk_intro_content_view);
		progressBar = (ProgressBar) findViewById(R.id.ad_apk_download_progress);

		(new LoadIconTask(this, (byte) 0)).execute();
	}


	/**
	 * Follows the message protocol of WebsiteActivity.downloadTo. what 0 carries the content
	 * length in arg1 and 1 the bytes read so far. 2 marks the end of the transfer and is sent on
	 * success and failure alike.
	 */
	static class DownloadHandler extends Handler {
		final ApkDownloadActivity activity;
		int length;

		DownloadHandler(ApkDownloadActivity activity) {
			this.activity = activity;
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				length = msg.arg1;
				break;
			case 1:
				// The length is -1 when the server sends no Content-Length. The guard skips that
				// case and zero, so nothing is divided by zero, no negative progress shows, and
				// the bar stays at 0.
				if (length > 0)
					activity.progressBar.setProgress((int) (msg.arg1 * 100L / length));
				break;
			case 2:
				activity.progressBar.setVisibility(View.GONE);
				break;
			}
		}
	}

	static class BackClickListener implements View.OnClickListener {
		final ApkDownloadActivity activity;

		BackClickListener(ApkDownloadActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	// The apk is already downloaded: install it.
	static class ApkDownloadTask extends AsyncTask<Void, Void, Boolean> {
		final ApkDownloadActivity activity;
		final String localFile;

		ApkDownloadTask(ApkDownloadActivity activity, String localFile) {
			this.activity = activity;
			this.localFile = localFile;
		}

		protected Boolean doInBackground(Void... params) {
			// Checked again in the background. If the file is gone by the time the task runs, the
			// bar is hidden and nothing is installed.
			return FileUtils.exists(localFile);
		}

		protected void onPostExecute(Boolean exists) {
			activity.progressBar.setVisibility(View.GONE);
			if (exists)
				FileUtils.installApk(activity, localFile, activity.name);
		}
	}

	// Downloads the ad's apk with progress, then installs it.
	static class FileDownloadTask extends AsyncTask<Void, Void, Boolean> {
		final ApkDownloadActivity activity;
		final String localFile;

		FileDownloadTask(ApkDownloadActivity activity, String localFile) {
			this.activity = activity;
			this.localFile = localFile;
		}

		protected Boolean doInBackground(Void... params) {
			return WebsiteActivity.downloadTo(activity.downloadUrl, localFile, activity.handler);
		}

		protected void onPostExecute(Boolean done) {
			// On failure downloadTo has already deleted the temporary file and sent message 2,
			// which hides the bar, so only the toast remains.
			if (done) {
				FileUtils.installApk(activity, localFile, activity.name);
			} else {
				Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Reads the ad's description and pictures, then fills the screen.
	static class LoadIconTask extends AsyncTask<Void, Void, JSONObject> {
		final ApkDownloadActivity activity;
		Bitmap icon;
		Bitmap cover;

		LoadIconTask(ApkDownloadActivity activity, byte unused) {
			this.activity = activity;
		}

		/**
		 * The request and both image loads run off the UI thread. Any failure, including malformed
		 * JSON, yields null.
		 */
		protected JSONObject doInBackground(Void... params) {
			try {
				Bundle query = new Bundle();
				query.putString("id", String.valueOf(activity.adId));
				JSONObject json = new JSONObject(HttpHelper.request(WebpageActivity.AD_INFO_URL, "GET", query));
				// optString returns an empty string for a missing key, which loadImage turns into
				// no image.
				icon = loadImage(json.optString("icon"));
				cover = loadImage(json.optString("cover"));
				return json;
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Images are cached under a path derived from their URL and downloaded only when that file
		 * is missing, so later visits read them from disk.
		 */
		static Bitmap loadImage(String url) {
			if (url == null || url.length() == 0)
				return null;
			String path = PathUtils.getCachePath(url);
			if (!FileUtils.exists(path))
				BitmapUtils.download(url, path);
			return BitmapUtils.decodeFile(path);
		}

		protected void onPostExecute(JSONObject json) {
			// On failure every field keeps its default, so a later download() sees a null
			// downloadUrl.
			if (json == null)
				return;
			activity.name = json.optString("name");
			activity.fileSize = json.optString("size");
			activity.downloadUrl = json.optString("download");
			activity.appVersion = json.optString("version");
			activity.iconUrl = json.optString("icon");
			activity.packageName = json.optString("package");
			activity.titleView.setText(activity.name);
			activity.sizeView.setText(activity.fileSize);
			activity.versionView.setText(activity.appVersion);
			activity.dateView.setText(json.optString("date"));
			activity.descView.setText(json.optString("intro"));
			if (icon != null)
				activity.iconView.setImageBitmap(icon);
			if (cover != null)
				activity.coverView.setImageBitmap(cover);
		}
	}
}
