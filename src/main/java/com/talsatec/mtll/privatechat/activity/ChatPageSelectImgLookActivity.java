/*
 * Previews pictures full screen in a pager, with a check box to pick or unpick the one on screen,
 * then hands the list back to its caller. With type 0 the caller's whole list is shown, starting
 * at the "position" extra. Otherwise StressWebChromeClient first cuts the list down to its checked
 * items off the main thread. Either way, setupViewPager feeds images to ImageZooAdapter, and the
 * check box and page listener keep each item's checked flag matching the screen. back() returns
 * images with the same type, so the caller knows how to merge it; toggleBars slides the bars out
 * or in and switches the pictures between locked and interactive.
 */
package com.talsatec.mtll.privatechat.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.info.TemplateInfoViewPager;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.privatechat.adapter.ImageZooAdapter;
import com.talsatec.mtll.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatPageSelectImgLookActivity extends SuperActivity implements
		android.view.View.OnClickListener {

	/**
	 * 顶部标题栏相关控件
	 */
	private TextView backButton;
	CheckBox selectCheckBox;
	TemplateInfoViewPager viewPager;
	private TextView sendButton;
	private RelativeLayout topBar;
	private RelativeLayout bottomBar;
	/**
	 * The list the pager shows. Every flag change is written into these items, and they are what
	 * back() returns.
	 */
	List images = new ArrayList();
	/**
	 * In non-zero type mode, the caller's list before filtering; StressWebChromeClient reads it
	 * once.
	 */
	List selectedImages = new ArrayList();
	/**
	 * Stays -1 when no position extra was given; setupViewPager then opens on the first page.
	 */
	private int startPosition = -1;
	private int sourceType = -1;
	/**
	 * Whether the top and bottom bars are on screen; the pictures are interactive only while the
	 * bars are hidden.
	 */
	boolean barsShown = true;
	private PagerAdapter pagerAdapter = new ShareListenerImpl(this);
	private ImageZooAdapter zooAdapter;

	/**
	 * 加载数据
	 */

	final void setupViewPager() { // 设置viewpager的数据
		/*
		 * Create an ImageZooAdapter for the image list
		 */
		zooAdapter = new ImageZooAdapter(ChatPageSelectImgLookActivity.this,
				images);

		viewPager.setAdapter(zooAdapter);

		// Needs at least one picture and a start page inside the list. Otherwise the pager stays
		// on its default page and the check box is untouched. Example: with three pictures,
		// position 2 opens the last page, while position 3 sets nothing.
		if (images != null && !images.isEmpty() && images.size() > startPosition) {
			if (startPosition != -1) {
				viewPager.setCurrentItem(startPosition);
				// The box shows the start page's own flag, so a tap toggles the right item.
				selectCheckBox.setChecked(((ImageItem) images.get(startPosition)).checked);
				// 在选图模式下禁用缩放功能
				zooAdapter.setInteractive(false);
				viewPager.setInterceptEnabled(barsShown);

			} else {
				viewPager.setCurrentItem(0);
				selectCheckBox.setChecked(((ImageItem) images.get(0)).checked);
				// 在选图模式下禁用缩放功能
				zooAdapter.setInteractive(false);
				viewPager.setInterceptEnabled(barsShown);
			}
		}

	}

	private void back() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Returns the whole images list. In filtered mode each item keeps the index the caller
		// gave it, which the caller uses to copy flags back.
		bundle.putSerializable("Gallery", (ArrayList) images);
		intent.putExtras(bundle);
		// The type is echoed so the caller knows whether the list is full (0) or filtered.
		intent.putExtra("type", sourceType);
		setResult(RESULT_OK, intent); // 设置用于传递的结果
		ChatPageSelectImgLookActivity.this.finish();

	}


	public final void toggleBars() {
		if (this.barsShown) { // 状态栏现在是可见的，需要隐藏它
			
			// 将顶部工具栏移出屏幕
			 Animation go = null;
				go = AnimationUtils.loadAnimation(ChatPageSelectImgLookActivity.this,
						2130968596);
				// Fill-after keeps each bar where its animation ends, because the views themselves
				// never move.
				go.setFillAfter(true);
			this.topBar.startAnimation(go);
			// 将底部工具栏移出屏幕
			Animation go2 = null;
			go2 = AnimationUtils.loadAnimation(ChatPageSelectImgLookActivity.this,
					2130968597);
			go2.setFillAfter(true);
			this.bottomBar.startAnimation(go2);
		} else {
			// 将顶部工具栏移入屏幕
			Animation go = null;
			go = AnimationUtils.loadAnimation(ChatPageSelectImgLookActivity.this,
					2130968595);
			go.setFillAfter(true);
			this.topBar.startAnimation(go);

			// 将底部工具栏移入屏幕
			Animation go2 = null;
			go2 = AnimationUtils.loadAnimation(ChatPageSelectImgLookActivity.this,
					2130968594);
			go2.setFillAfter(true);
			this.bottomBar.startAnimation(go2);
		}
		// Flipped after the animations are chosen, so it now holds the new state. While the bars
		// show, the pictures are not interactive and the pager intercepts; once the bars are
		// hidden, the reverse holds.
		this.barsShown = !this.barsShown;

		// 启用/禁用用户与视图缩放
		 zooAdapter.setInteractive(this.barsShown ? false : true);

		viewPager.getAdapter().notifyDataSetChanged();

		viewPager.setInterceptEnabled(this.barsShown);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaves without setting a result, unlike the send button and the hardware back key.
		case R.id.toolbar_back_button:
			finish();
			break;
		case R.id.toolbar_send_button: //选中图片返回后发送

			back(); // 设置用于传递的结果
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_select_img_look);

		// The extras must hold Gallery; type and position default to -1 when missing.
		Bundle bundle = getIntent().getExtras();
		startPosition = getIntent().getIntExtra("position", -1);
		sourceType = getIntent().getIntExtra("type", -1);
		backButton = (TextView) findViewById(R.id.toolbar_back_button);
		selectCheckBox = (CheckBox) findViewById(R.id.photoview_chechbox);
		viewPager = (TemplateInfoViewPager) findViewById(R.id.photoview_viewpager);
		sendButton = (TextView) findViewById(R.id.toolbar_send_button);
		topBar = (RelativeLayout) findViewById(R.id.photoview_topbar);
		bottomBar = (RelativeLayout) findViewById(R.id.photoview_bottombar);
		backButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		selectCheckBox
				.setOnCheckedChangeListener(new SelectCheckedListener(this));
		viewPager.setOnPageChangeListener(new PageChangeListener(this)); // 页面改变的监听

		/**
		 * 根据来源传递的参数分类读取不同数据
		 */
		if (sourceType == 0) {
			// Type 0 shows the given list at once, without filtering.
			images = (List) bundle.getSerializable("Gallery");
			setupViewPager();

		} else {
			// Any other type gets a list that may hold unpicked items, so the pager is filled only
			// after the background filter has run.
			selectedImages = (List) bundle.getSerializable("Gallery");
			new StressWebChromeClient().execute();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key also returns the list through back(), like the send button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	/** A plain pager over the images, one ImageView a page. */
	static class ShareListenerImpl extends PagerAdapter {
		private final ChatPageSelectImgLookActivity activity;

		ShareListenerImpl(ChatPageSelectImgLookActivity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// Zero until images is set.
			return activity.images == null ? 0 : activity.images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a fresh ImageView holding the fully decoded file. The view itself is
			// the key: isViewFromObject compares it by identity and destroyItem removes it.
			ImageView view = new ImageView(activity);
			view.setImageBitmap(BitmapUtils.decodeFile(((ImageItem) activity.images.get(position)).getPath()));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** The check box picks or unpicks the picture on screen. */
	static class SelectCheckedListener implements CompoundButton.OnCheckedChangeListener {
		private final ChatPageSelectImgLookActivity activity;

		SelectCheckedListener(ChatPageSelectImgLookActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Guarded so that a change with no list, or a page past its end, writes nothing.
			if (activity.images != null && activity.viewPager.getCurrentItem() < activity.images.size()) {
				((ImageItem) activity.images.get(activity.viewPager.getCurrentItem())).checked = isChecked;
			}
		}
	}

	/** A new page shows whether its picture is picked. */
	static class PageChangeListener implements ViewPager.OnPageChangeListener {
		private final ChatPageSelectImgLookActivity activity;

		PageChangeListener(ChatPageSelectImgLookActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Shows the new page's stored flag rather than carrying the previous page's tick over.
			activity.selectCheckBox.setChecked(((ImageItem) activity.images.get(position)).checked);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/** Keeps only the picked pictures of the list handed in, then shows them. */
	class StressWebChromeClient extends AsyncTask<Void, Void, List> {

		@Override
		protected List doInBackground(Void... params) {
			// Only items with checked set survive, in their original order; a null list gives an
			// empty result.
			List picked = new ArrayList();
			if (selectedImages != null) {
				for (Object item : selectedImages) {
					if (((ImageItem) item).checked) {
						picked.add(item);
					}
				}
			}
			return picked;
		}

		@Override
		protected void onPostExecute(List picked) {
			// Back on the main thread, the filtered list replaces images before the pager is built
			// from it.
			images = picked;
			setupViewPager();
		}
	}
}
