/*
 * The third tab: a banner built from NoticeStore's notices, plus buttons that open other screens
 * with request code 1. The banner is rebuilt on every onResume. A banner image that is not yet
 * cached is handed to DownloadService and appears on a later refresh. A share-finish result closes
 * this screen after firing the pending callback once.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.ad.WebsiteActivity;
import com.talsatec.mtll.activity.notice.ListActivity;
import com.talsatec.mtll.activity.stress.StressActivity;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.model.Notice;
import com.talsatec.mtll.service.DownloadService;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.NoticeStore;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainTabOtherActivity extends SuperActivity {

	private LinearLayout bannerContainer;

	private ImageView bannerImage;

	private TextView bannerText;

	private List noticeList = new ArrayList();

	// Shows the first top notice (or the only notice) in the banner.
	private void refreshBanner() {
		// An empty list hides the banner.
		if (this.noticeList.size() > 0) {
			this.bannerContainer.setVisibility(View.VISIBLE);
			for (Object item : this.noticeList) {
				Notice notice = (Notice) item;
				// A single notice is shown even if not marked top; with several, the first top one
				// wins. If none is top, the banner stays visible with its previous content.
				if ((!notice.isTop()) && (this.noticeList.size() != 1)) {
					continue;
				}
				String imageUrl = notice.getImageUrl();
				if ((imageUrl != null) && (imageUrl.length() > 0)) {
					String path = PathUtils.getCachePath(imageUrl);
					boolean exists = new File(path).exists();
					// The title is still shown while the image downloads.
					if (!exists) {
						Intent intent = new Intent("com.talsatec.mtll.action.DOWNLOADFILE");
						intent.setClass(this, DownloadService.class);
						intent.putExtra("download_url", imageUrl);
						intent.putExtra("download_local", path);
						startService(intent);
					} else {
						this.bannerImage.setBackgroundDrawable(new BitmapDrawable(BitmapUtils.decodeFile(path)));
					}
				}
				this.bannerText.setText(notice.getTitle());
				return;
			}
			return;
		}
		this.bannerContainer.setVisibility(View.GONE);
	}

	public void ad(View view) {
		startActivityForResult(new Intent(this, WebsiteActivity.class), 1);
		EventTracker.onEvent(this, "other_ad");
	}

	public void gif(View view) {
		startActivityForResult(new Intent(this, com.talsatec.mtll.activity.gif.MainActivity.class), 1);
		EventTracker.onEvent(this, "other_gif");
	}

	public void notice(View view) {
		Intent intent = new Intent();
		// A single notice opens its URL directly; otherwise the notice list opens.
		if (this.noticeList.size() == 1) {
			intent.setClass(this, com.talsatec.mtll.activity.notice.WebsiteActivity.class);
			intent.putExtra("url", ((Notice) this.noticeList.get(0)).getUrl());
			startActivityForResult(intent, 1);
		} else {
			intent.setClass(this, ListActivity.class);
			startActivityForResult(intent, 1);
		}
		EventTracker.onEvent(this, "other_notice");
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode && data != null && data.getBooleanExtra("is_share_finish", false) && ShareState.isSharing) {
			if (ShareState.shareCallback != null) {
				ShareState.shareCallback.onShareFinish();
				ShareState.shareCallback = null;
			}
			ShareState.isSharing = false;
			finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_other);
		this.noticeList = NoticeStore.getNotices();
		this.bannerContainer = ((LinearLayout) findViewById(R.id.banner));
		this.bannerImage = ((ImageView) findViewById(R.id.banner_image));
		this.bannerText = ((TextView) findViewById(R.id.banner_text));
		refreshBanner();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key goes to the hosting MainActivity.
		return getParent().onKeyDown(keyCode, event);
	}

	protected void onResume() {
		super.onResume();
		// Re-read so notice changes and finished image downloads show up.
		this.noticeList = NoticeStore.getNotices();
		refreshBanner();
	}

	public void stress(View view) {
		Intent intent = new Intent(this, StressActivity.class);
		startActivityForResult(intent, 1);
		EventTracker.onEvent(this, "other_stress");
	}
}
