/*
 * Main screen that places a tab fragment and a main fragment, turns a camera shot or a gallery
 * pick into a file path for the editing screen, and shares what that screen returns before closing
 * every activity. takePhoto and pickFromGallery launch outside apps. Their successful results
 * reach onActivityResult, which first hands each one to the slide-blend and template-info
 * fragments when they exist, then routes by request code. Camera or gallery results go to
 * openDealActivity, and the deal result goes to shareAndFinish. photoPath is the state carried
 * from takePhoto to the camera result, and the connectivity receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.view.adt.LatelyShareFragment;
import com.talsatec.mtll.activity.view.adt.TabEditLatelyShareFragment;
import com.talsatec.mtll.activity.view.adt.TabFragment;
import com.talsatec.mtll.activity.view.adt.TemplateInfoFragment;
import com.talsatec.mtll.activity.view.adt.TuliaoFragment;
import com.talsatec.mtll.activity.view.adt.TuliaoListFragment;
import com.talsatec.mtll.activity.view.adt.TuliaoSlideBlendFragment;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.share.FileSaver;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.receiver.ConnectivityReceiver;
import com.talsatec.mtll.service.FloatWindowService;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MainADTActivity extends FragmentActivity {

	TuliaoFragment tuliaoFragment;
	TemplateInfoFragment templateInfoFragment;
	TuliaoSlideBlendFragment slideBlendFragment;
	TabFragment tabFragment;
	TabEditLatelyShareFragment tabEditFragment;
	LatelyShareFragment latelyShareFragment;
	TuliaoListFragment tuliaoListFragment;
	public AppPreferences appPreferences;
	private ConnectivityReceiver connectivityReceiver;

	/**
	 * Set by takePhoto before the camera starts and read when request 1 returns. Another takePhoto
	 * call in between overwrites it.
	 */
	String photoPath;
	/**
	 * File URI of photoPath, given to the camera as its output target.
	 */
	Uri photoUri;
	/**
	 * Request codes matched in onActivityResult; the camera uses the literal 1 instead of a field.
	 */
	public final int dealRequestCode = 3;
	public final int galleryRequestCode = 2;
	public final int shareRequestCode = 6;
	public SparseArray listCache = new SparseArray<List>();
	/**
	 * Holds one map per id, filled lazily by getMap.
	 */
	public SparseArray mapCache = new SparseArray<Map>();
	public final String textKey = "key_text";
	public final String imagePathKey = "key_image_path";

	/**
	 * Finishes this activity, then every activity tracked by ActivityStack.
	 */
	static void exitApp(MainADTActivity activity) {
		activity.finish();
		ActivityStack.finishAll();
	}

	/**
	 * The editing screen's result returns under dealRequestCode and is shared from
	 * onActivityResult.
	 */
	private void openDealActivity(String path) {
		Intent intent = new Intent(this, DealMainActivity.class);
		intent.putExtra("image_path", path);
		intent.putExtra("is_from_adt", true);
		startActivityForResult(intent, dealRequestCode);
	}

	/**
	 * Gathers every installed package whose name contains "gallery", to be tried as explicit
	 * targets before a generic chooser.
	 */
	static void pickFromGallery(MainADTActivity activity) {
		List<String> galleryPackages = new ArrayList<String>();
		for (PackageInfo info : (List<PackageInfo>) DensityUtil
				.getInstalledPackages(activity)) {
			if (info.packageName.contains("gallery")) {
				galleryPackages.add(info.packageName);
			}
		}
		// try the gallery apps one by one, then any app that handles the intent
		int index = 0;
		boolean retry;
		do {
			retry = true;
			try {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				if (index < galleryPackages.size()
						&& !TextUtils.isEmpty(galleryPackages.get(index))) {
					intent.setPackage(galleryPackages.get(index));
				}
				intent.setType("image/*");
				activity.startActivityForResult(intent,
						activity.galleryRequestCode);
				retry = false;
			} catch (Exception e) {
				// Each failure moves to the next package. With two gallery apps: index 0 fails (0
				// < 2, retry), index 1 fails (1 < 2, retry), index 2 sends the intent with no
				// package, and a failure there ends the loop (2 < 2 is false). That gives at most
				// size + 1 attempts.
				retry = index++ < galleryPackages.size();
			}
		} while (retry);
		System.gc();
	}

	static void takePhoto(MainADTActivity activity) {
		// A null path means no image file could be created, so the user gets a toast and no camera
		// is started.
		activity.photoPath = PathUtils.createImagePath(null);
		if (null == activity.photoPath) {
			Toast.makeText(activity, "存储卡已拔出，功能不能使用！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		activity.photoUri = Uri.fromFile(new File(activity.photoPath));
		List cameraPackages = DensityUtil.getCameraPackages(activity);
		// try the camera apps one by one, then any app that handles the intent
		int index = 0;
		boolean retry;
		do {
			retry = true;
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (index < cameraPackages.size()
						&& !TextUtils.isEmpty((CharSequence) cameraPackages
								.get(index))) {
					intent.setPackage((String) cameraPackages.get(index));
				}
				// EXTRA_OUTPUT makes the camera write the full image to photoPath, which is why
				// the result is read from that path rather than from the returned intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.photoUri);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				activity.startActivityForResult(intent, 1);
				retry = false;
			} catch (Exception e) {
				// Same retry walk as the gallery loop: each listed camera package, then one
				// generic attempt.
				retry = index++ < cameraPackages.size();
			}
		} while (retry);
		System.gc();
	}

	/**
	 * Returns the same map for an id on every call during this activity's life, creating an empty
	 * HashMap the first time.
	 */
	public final Map getMap(int id) {
		if (mapCache.indexOfKey(id) < 0) {
			Map map = new HashMap<String, Object>();
			mapCache.put(id, map);
		}
		return (Map) mapCache.get(id);
	}

	public final void shareAndFinish(String shareImagePath, String shareText,
			int templateId, int mtlKind) {
		// The text is attached to the image only when it is non-empty; otherwise FileSaver shares
		// whatever it already holds.
		if (!TextUtils.isEmpty(shareText)) {
			FileSaver.setImage(shareImagePath, shareText);
		}
		FileSaver.share(MainADTActivity.this);

		// Both analytics services get the template id and kind. The deal result passes 0 for each.
		StatService.trackCustomEvent(MainADTActivity.this, "adt_share_300");
		Properties properties = new Properties();
		properties.put("tem_id", String.valueOf(templateId));
		properties.put("format", String.valueOf(mtlKind));
		StatService.trackCustomKVEvent(MainADTActivity.this, "im_share_count",
				properties);
		java.util.Map<String, String> map1 = new HashMap<String, String>();
		map1.put("tem_id", String.valueOf(templateId));
		map1.put("format", String.valueOf(mtlKind));
		MobclickAgent.onEvent(MainADTActivity.this, "im_share_count", map1);
		// Sharing ends the app's activity chain.
		finish();
		ActivityStack.finishAll();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored entirely, including by the fragments.
		if (Activity.RESULT_OK == resultCode) {
			if (null != slideBlendFragment) {
				slideBlendFragment.onActivityResult(requestCode, resultCode,
						data);
			}
			if (null != templateInfoFragment) {
				templateInfoFragment.onActivityResult(requestCode, resultCode,
						data);
			}
			if (1 == requestCode) {
				openDealActivity(photoPath);
			} else if (galleryRequestCode == requestCode) {
				// A content URI has an authority and must be resolved to a file path through the
				// media store. A URI without one is used as a plain path.
				Uri uri = data.getData();
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver()
							.query(uri,
									new String[] { MediaStore.Images.Media.DATA },
									null, null, null);
					// A null cursor means the media store could not answer, so the pick is dropped
					// with a toast.
					if (null == cursor) {
						Toast.makeText(MainADTActivity.this, "没有找到图片哦！",
								Toast.LENGTH_SHORT).show();
						return;
					}
					cursor.moveToFirst();
					String imagePath = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					openDealActivity(imagePath);
				} else {
					openDealActivity(uri.getPath());
				}

			} else if (dealRequestCode == requestCode) {
				// Extras set by the editing screen: the output image path and its accompanying
				// text.
				String imagePath = data.getStringExtra("result_path");
				String resultText = data.getStringExtra("result_name");
				shareAndFinish(imagePath, resultText, 0, 0);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_adt);
		MobclickAgent.onEvent(MainADTActivity.this, "im_boot");

		appPreferences = new AppPreferences(this);
		connectivityReceiver = new ConnectivityReceiver(this);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		connectivityReceiver.setCallback(new ConnectivityCallback(this));
		connectivityReceiver.register();

		tuliaoFragment = new TuliaoFragment();
		tuliaoFragment.setCallback(new TuliaoCallback(this));
		tabFragment = new TabFragment();
		tabFragment.setListener(new TabSelectListener(this));

		FragmentTransaction ft = this.getSupportFragmentManager()
				.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.add(R.id.fragment_container_view, tabFragment);
		ft.add(R.id.main_fragment, tuliaoFragment);
		// State loss is allowed so the commit does not throw if it runs after the state has been
		// saved.
		ft.commitAllowingStateLoss();

		FrameLayout editPrompt = (FrameLayout) this
				.findViewById(R.id.edit_prompt_layout);
		editPrompt.setOnClickListener(new EditPromptClickListener(this));
		// The floating window service is stopped while this screen is open.
		if (FloatWindowService.isRunning(this)) {
			FloatWindowService.stop(this);
		}

		Handler handler = new Handler();

		// Start-up work is deferred 200 ms past onCreate.
		handler.postDelayed(new MainStartRunnable(this), 200);
	}

	@Override
	protected void onDestroy() {
		connectivityReceiver.unregister();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes every tracked activity, and the key is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键退出程序

			finish();
			ActivityStack.finishAll();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the resume calls below so both analytics services can time the session.
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}
}
