/*
 * Full-screen pager over the image URLs in the "lists" extra, starting at the "item" index, with
 * an "n/total" counter. toggleBars slides the counter out or in and switches how touches are
 * shared. While the counter shows, the pager may intercept and the adapter's drag is off; while it
 * is hidden, the reverse holds. download saves the image shown in a given ImageView to the system
 * album.
 */
package com.talsatec.mtll.nearman.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.info.TemplateInfoViewPager;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.personal.adapter.ImageZooViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerActivity extends BaseActivity {

	private List<String> imageUrls = new ArrayList<String>();

	int startPosition;
	TextView counterText;

	/**
	 * Starts true, so onCreate turns drag off and interception on to match.
	 */
	private boolean barsVisible = true;
	private ImageZooViewPagerAdapter pagerAdapter;
	TemplateInfoViewPager viewPager;
	
	public final void toggleBars() {
		if (barsVisible) {
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.translate_down_out);
			// Fill-after keeps the counter where the animation ends, hidden or shown, because the
			// animation alone does not move the view.
			animation.setFillAfter(true);
			counterText.startAnimation(animation);
		} else {
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.translate_up_in);
			animation.setFillAfter(true);
			counterText.startAnimation(animation);
		}
		barsVisible = !barsVisible;
		pagerAdapter.setDragEnabled(!barsVisible);
		viewPager.setInterceptEnabled(barsVisible);
	}
	
	public void download(ImageView img){
		try{
			img.setDrawingCacheEnabled(true);
			Bitmap bitmap2 = img.getDrawingCache();
			if ( null == bitmap2 ){
				Toast.makeText(this, "请等待图片加载完再下载", Toast.LENGTH_SHORT).show();
				return;
			}
			// A copy is kept because the drawing-cache bitmap belongs to the view and is released
			// when the cache is disabled below.
			bitmap2 = BitmapUtils.copy(bitmap2);
			if ( null == bitmap2 ){
				Toast.makeText(this, "请等待图片加载完再下载", Toast.LENGTH_SHORT).show();
				return;
			}
			DensityUtil.saveToAlbum(this, bitmap2);
			Toast.makeText(this, "保存至系统相册.", 0).show();
			img.setDrawingCacheEnabled(false);
		}catch (Exception e) {
			Toast.makeText(this, "请等待图片加载完再下载", Toast.LENGTH_SHORT).show();
		}
		// Logged on every call, whether or not the image was saved.
		EventTracker.onEvent(this, "stress_picture_download", null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nearman_activity_photo_pager);
		this.imageUrls = this.getIntent().getStringArrayListExtra("lists");
		this.startPosition = this.getIntent().getIntExtra("item", 0);

		viewPager = (TemplateInfoViewPager) findViewById(R.id.pager);
		counterText = (TextView) findViewById(R.id.counter);

		pagerAdapter = new ImageZooViewPagerAdapter(this, imageUrls,1);
		viewPager.setAdapter(pagerAdapter);

		pagerAdapter.setDragEnabled(!barsVisible);
		viewPager.setInterceptEnabled(barsVisible);

		CharSequence text = getString(R.string.viewpager_indicator, 1, viewPager.getAdapter()
				.getCount());
		// The counter starts at 1. The listener is attached before setCurrentItem so that a start
		// index above 0 updates it; index 2 of 5 images gives the arguments 3 and 5.
		counterText.setText(text);

		viewPager
				.setOnPageChangeListener(new PageIndicatorListener(
						this));

		viewPager.setCurrentItem(startPosition);
	}


	/** Keeps the counter ("n/total") on the page shown. */
	static class PageIndicatorListener extends ViewPager.SimpleOnPageChangeListener {
		private final ImagePagerActivity activity;

		PageIndicatorListener(ImagePagerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			activity.counterText.setText(activity.getString(R.string.viewpager_indicator, position + 1,
					activity.viewPager.getAdapter().getCount()));
		}
	}
}
