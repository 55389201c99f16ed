package com.talsatec.mtll.activity.ad;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperActivity;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import java.util.Properties;

public class ApkDownloadActivity extends SuperActivity {

	ImageView iconView, coverView;
	TextView titleView, sizeView, versionView, dateView, descView;
	ProgressBar progressBar;
	String name, fileSize, downloadUrl, appVersion, iconUrl, packageName;
	int adId;
	public long timestamp;
	private int hostId;

	Handler handler = new DownloadHandler(this);

	public void download(View view) {
		String localFile = PathUtils.getLocalPath(downloadUrl);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		if (FileUtils.exists(localFile)) {
			(new ApkDownloadTask(this, localFile)).execute();
		} else {
			(new FileDownloadTask(this, localFile)).execute();
		}
		AdStats.reportDownload(ApkDownloadActivity.this, adId, hostId);
		Properties props = new Properties();
		props.put("id", adId);
		EventTracker.trackEvent(this, "ad_im_download_btn", props);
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
}
