/*
 * Shows a user's album as swipeable pages, starting at the picture the caller chose, and returns
 * the album list to PersonalActivity when it closes. onCreate takes the URL list and the start
 * index from the intent or from saved state, builds the pager adapter, and keeps currentPosition
 * and the page text in step through PageChangeListener. The title's more button and the delete
 * button each lead through a dialog to a server call that sends currentPosition. The response
 * handlers then update the stored user and, for a removal, the list and the pager. The back key,
 * the back button and an emptied album each hand the current list back as the result under
 * "abulm_list".
 */
package com.talsatec.mtll.personal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.TextHttpResponseHandler;
import com.talsatec.mtll.activity.info.TemplateInfoViewPager;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.personal.adapter.ImageZooViewPagerAdapter;
import com.talsatec.mtll.util.EventTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 *         说明：相册界面，用于显示图册。
 */
public class ImageZooActivity extends BaseActivity {

	/**
	 * URLs of the album pictures in page order. onCreate replaces this list with the one from the
	 * intent or saved state, and RemovePhotoResponseHandler shrinks it after a removal.
	 */
	List imageUrls = new ArrayList();
	private TextView backButton, moreText;
	private Button deleteButton;
	private RelativeLayout bottomLayout;
	private LinearLayout topLayout;
	TemplateInfoViewPager viewPager;
	ImageZooViewPagerAdapter adapter;
	TextView pageIndicator;
	/**
	 * Index of the page shown. It is set from the intent or saved state and then by
	 * PageChangeListener. Both requests read it when they are built, and the handlers read it
	 * again when the reply arrives.
	 */
	int currentPosition;
	/**
	 * True while the top and bottom bars are shown; toggleControls flips it and uses it to pick
	 * the animations and the touch mode.
	 */
	private boolean ifShow = true;// 判断是否显示管理按钮
	LayoutInflater inflater;

	// 以当前图片位置请求 usupfh 接口，签名为 md5(用户id + 时间戳 + 用户id)
	static void requestSetHeadPhoto(ImageZooActivity activity) {
		com.d.a.a.z params = new com.d.a.a.z();
		String userId = UserManager.getCurrentUser().getUserId();
		// The same timestamp string goes into both the ts value and the signature, so it is taken
		// from this one call.
		String timestamp = activity.time.format(Long.valueOf(System.currentTimeMillis()));
		params.a("u", userId);
		params.a("ts", timestamp);
		params.a("s", md5(userId + timestamp + userId));
		// The picture is sent as its index in imageUrls, e.g. "2" for the third page, not as its
		// URL.
		params.a("api", String.valueOf(activity.currentPosition));
		MTApplication.getHttpClient().a("http://sns.service.example/usr/usupfh", params, new SetHeadPhotoResponseHandler(activity));
	}

	// 以当前图片位置请求 urup 接口（删除图片）
	static void requestRemovePhoto(ImageZooActivity activity) {
		com.d.a.a.z params = new com.d.a.a.z();
		String userId = UserManager.getCurrentUser().getUserId();
		String timestamp = activity.time.format(Long.valueOf(System.currentTimeMillis()));
		params.a("u", userId);
		params.a("ts", timestamp);
		params.a("s", md5(userId + timestamp + userId));
		params.a("api", String.valueOf(activity.currentPosition));
		// Only the request is sent here; imageUrls and the pager change in
		// RemovePhotoResponseHandler once the reply carries code 0.
		MTApplication.getHttpClient().a("http://sns.service.example/usr/urup", params, new RemovePhotoResponseHandler(activity));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key returns the same result as the back button in onClick, so PersonalActivity
		// receives the list with any removals.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.setClass(this, PersonalActivity.class);
			intent.putStringArrayListExtra("abulm_list", (ArrayList<String>) imageUrls);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Animates both bars between shown and hidden and switches which view gets touch moves. With
	 * ifShow true, the bars animate away and ifShow becomes false, so the adapter gets dragging
	 * and the pager stops intercepting; the next call reverses both. setFillAfter keeps each bar
	 * where its animation ends, because the bars' visibility is never changed.
	 */
	public final void toggleControls() {
		if (ifShow) {
			Animation upAnimation = AnimationUtils.loadAnimation(this, 2130968596);
			upAnimation.setFillAfter(true);
			topLayout.startAnimation(upAnimation);
			Animation downAnimation = AnimationUtils.loadAnimation(this, 2130968597);
			downAnimation.setFillAfter(true);
			bottomLayout.startAnimation(downAnimation);
		} else {
			Animation upAnimation = AnimationUtils.loadAnimation(this, 2130968595);
			upAnimation.setFillAfter(true);
			topLayout.startAnimation(upAnimation);
			Animation downAnimation = AnimationUtils.loadAnimation(this, 2130968594);
			downAnimation.setFillAfter(true);
			bottomLayout.startAnimation(downAnimation);
		}
		ifShow = !ifShow;
		adapter.setDragEnabled(!ifShow);
		viewPager.setInterceptEnabled(ifShow);
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		Intent intent = new Intent();
		// Runs after the base class has handled the click.
		switch (arg0.getId()) {
		case 2131230813:
			intent.setClass(this, PersonalActivity.class);
			intent.putStringArrayListExtra("abulm_list", (ArrayList<String>) imageUrls);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		// The delete button only asks; OkClickListener sends the removal. The event is logged when
		// the question opens, whether or not it is confirmed.
		case 2131230892:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View conView = inflater.inflate(2130903147, null);
			TextView tv = (TextView) conView.findViewById(2131231443);
			tv.setText("您确定要删除该图片吗？");
			builder.setView(conView);
			builder.setNegativeButton("否", new CancelClickListener2(this));
			builder.setPositiveButton("是", new OkClickListener(this));
			builder.show();
			EventTracker.onEvent(this, "personal_album_delete_picture");
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same keys the intent uses, so onCreate reads both the same way and the
		// saved values win.
		outState.putStringArrayList("view", (ArrayList<String>) imageUrls);
		outState.putInt("currentItem", currentPosition);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903057);
		Intent intent = getIntent();
		currentPosition = intent.getIntExtra("currentItem", 0);
		// The intent supplies the start page and the album; after a recreate, saved state
		// overrides both.
		imageUrls = intent.getStringArrayListExtra("view");
		if (savedInstanceState != null) {
			// After a recreate the album is the one this screen left, without the photos it deleted
			currentPosition = savedInstanceState.getInt("currentItem");
			imageUrls = savedInstanceState.getStringArrayList("view");
		}
		inflater = getLayoutInflater();

		viewPager = (TemplateInfoViewPager) findViewById(2131230890);// 获得视图
		backButton = (TextView) findViewById(2131230813);
		moreText = (TextView) findViewById(2131230820);
		deleteButton = (Button) findViewById(2131230892);
		pageIndicator = (TextView) findViewById(2131230812);

		bottomLayout = (RelativeLayout) findViewById(2131230891);
		topLayout = (LinearLayout) findViewById(2131231447);

		backButton.setVisibility(View.VISIBLE);
		moreText.setVisibility(View.VISIBLE);
		moreText.setText("  ");
		Drawable settingImage = getResources().getDrawable(2130838387);
		settingImage.setBounds(0, 0, settingImage.getMinimumWidth(), settingImage.getMinimumHeight());
		moreText.setCompoundDrawables(null, null, settingImage, null);

		backButton.setOnClickListener(this);
		// The more button opens the head-photo menu of InitTask; back and delete go to onClick.
		moreText.setOnClickListener(new InitTask(this));
		deleteButton.setOnClickListener(this);

		adapter = new ImageZooViewPagerAdapter(this, imageUrls, 0);
		viewPager.setAdapter(adapter);

		// These are the touch modes toggleControls sets while the bars are shown: adapter dragging
		// off, pager intercepting on.
		adapter.setDragEnabled(!ifShow);
		viewPager.setInterceptEnabled(ifShow);

		// 显示页码
		String pagerIndicatorText = getString(2131296400, 1, viewPager.getAdapter().getCount());
		pageIndicator.setText(pagerIndicatorText);
		viewPager.setOnPageChangeListener(new PageChangeListener(this));

		viewPager.setCurrentItem(currentPosition); // 显示点击的那张图片

	}

	/** Code of a {"code":...} answer; -1 when it cannot be read. */
	static int resultCode(String response) {
		try {
			// A reply that is not a JSON object, or lacks "code", gives -1. Handlers treat
			// anything but 0 as failure, e.g. {"code":0} succeeds while {"msg":"ok"} fails.
			return new JSONObject(response).optInt("code", -1);
		} catch (Exception e) {
			return -1;
		}
	}

	/** Answer of usupfh: the photo shown is the head photo now. */
	static class SetHeadPhotoResponseHandler extends TextHttpResponseHandler {
		private final ImageZooActivity activity;

		SetHeadPhotoResponseHandler(ImageZooActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			if (resultCode(responseString) == 0) {
				// The new head photo is the URL at currentPosition when the reply arrives; it is
				// stored through UserManager.
				UserManager.getCurrentUser().setAvatarUrl((String) activity.imageUrls.get(activity.currentPosition));
				UserManager.saveCurrentUser();
				Toast.makeText(activity, "已设为头像", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "设置头像失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			// A network failure only shows a message; the stored user is unchanged.
			Toast.makeText(activity, "设置头像失败，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

	/** Answer of urup: the photo shown leaves the album; with none left the viewer closes. */
	static class RemovePhotoResponseHandler extends TextHttpResponseHandler {
		private final ImageZooActivity activity;

		RemovePhotoResponseHandler(ImageZooActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			if (resultCode(responseString) != 0) {
				Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// The index is kept so the pager can stay near the removed picture.
			int position = activity.currentPosition;
			Object url = activity.imageUrls.remove(position);
			// The same URL leaves the stored user's photo list too, so the user and this screen
			// hold the same album.
			UserManager.getCurrentUser().getPhotoList().remove(url);
			UserManager.saveCurrentUser();
			Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
			// With the last picture gone there is no page to show, so the empty list is returned
			// as the result and the screen closes.
			if (activity.imageUrls.isEmpty()) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("abulm_list", (ArrayList<String>) activity.imageUrls);
				activity.setResult(RESULT_OK, intent);
				activity.finish();
				return;
			}
			// The pager gets a fresh adapter over the shortened list.
			activity.adapter = new ImageZooViewPagerAdapter(activity, activity.imageUrls, 0);
			activity.viewPager.setAdapter(activity.adapter);
			// Clamped to the new end: removing index 2 of 3 leaves size 2 and shows index 1, while
			// removing index 0 keeps index 0, which is now the old second picture.
			activity.currentPosition = Math.min(position, activity.imageUrls.size() - 1);
			activity.viewPager.setCurrentItem(activity.currentPosition);
			// Written here because going to a page after a new adapter may not be reported to
			// PageChangeListener as a page change.
			activity.pageIndicator.setText(activity.getString(2131296400, activity.currentPosition + 1,
					activity.imageUrls.size()));
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			Toast.makeText(activity, "删除失败，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

	/** Delete question answered "否". */
	static class CancelClickListener2 implements DialogInterface.OnClickListener {
		private final ImageZooActivity activity;

		CancelClickListener2(ImageZooActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** Delete question answered "是". */
	static class OkClickListener implements DialogInterface.OnClickListener {
		private final ImageZooActivity activity;

		OkClickListener(ImageZooActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The dialog closes first; the list only changes when the reply arrives.
			requestRemovePhoto(activity);
		}
	}

	/** The title's more button: a menu that sets the photo shown as head photo. */
	static class InitTask implements View.OnClickListener {
		private final ImageZooActivity activity;

		InitTask(ImageZooActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// A single menu item; picking it sends the request for the page shown at that moment.
			new AlertDialog.Builder(activity).setItems(new String[] { "设为头像" }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestSetHeadPhoto(activity);
				}
			}).show();
		}
	}

	/** Keeps the page number ("n/total") and currentPosition on the page shown. */
	static class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private final ImageZooActivity activity;

		PageChangeListener(ImageZooActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps currentPosition on the page in view for both requests and their handlers. The
			// total comes from the current adapter, so it follows the replacement adapter set
			// after a removal.
			activity.currentPosition = position;
			activity.pageIndicator.setText(activity.getString(2131296400, position + 1,
					activity.viewPager.getAdapter().getCount()));
		}
	}
}
