/*
 * Shows a swipeable set of full-screen guide images with a row of dots marking the current page.
 * When the from_setting extra is true, as AboutActivity sends it, all five images are shown.
 * Otherwise only the last image is shown, the confirm view appears, and start() opens
 * MainActivity. The adapter reads guideImages for its count and pages, so onCreate replaces the
 * array before setting the adapter, and builds one dot per image.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;

public class GuidePageActivity extends SuperActivity {
	/**
	 * Page drawables in display order; onCreate may replace this with a one-image array before the
	 * adapter reads it.
	 */
	int[] guideImages = new int[] { R.drawable.icon_guide_bg_01,
			R.drawable.icon_guide_bg_02, R.drawable.icon_guide_bg_03,
			R.drawable.icon_guide_bg_04, R.drawable.icon_guide_bg_05 };

	ImageView[] dots;
	private ImageView dotView;
	private LinearLayout.LayoutParams dotParams;
	private ViewPager pager;
	private LinearLayout dotContainer;
	private boolean fromSetting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide_page);

		// A missing extra counts as false, which is the first-run path.
		fromSetting = getIntent().getBooleanExtra("from_setting", false);
		if (!fromSetting) {
			guideImages = new int[] { R.drawable.icon_guide_bg_05 };
			findViewById(R.id.confirm).setVisibility(View.VISIBLE);
		}

		pager = (ViewPager) findViewById(R.id.view_pager);
		pager.setAdapter(new GuidePagerAdapter(this));
		pager.setOnPageChangeListener(new GuidePageChangeListener(this));
		dotContainer = (LinearLayout) findViewById(R.id.dot_container);
		dots = new ImageView[guideImages.length];
		dotParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels, 15 on each side, so neighbouring dots sit 30 px apart.
		dotParams.leftMargin = 15;
		dotParams.rightMargin = 15;
		for (int i = 0; i < dots.length; i++) {
			// All dots share one LayoutParams object; the first starts selected to match page 0.
			dotView = new ImageView(this);
			dotView.setLayoutParams(dotParams);
			if (i == 0) {
				dotView.setBackgroundResource(R.drawable.guide_dot_selected);
			} else {
				dotView.setBackgroundResource(R.drawable.guide_dot_unselect);
			}
			dotContainer.addView(dotView);
			dots[i] = dotView;
		}
	}

	public void start(View view) {
		// Only the first-run path opens MainActivity; otherwise the guide just closes. Either way
		// a fade replaces the default transition.
		if (!fromSetting) {
			startActivity(new Intent(this, MainActivity.class));
		}

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	// One full-size image page per entry of guideImages.
	static class GuidePagerAdapter extends PagerAdapter {
		final GuidePageActivity activity;

		GuidePagerAdapter(GuidePageActivity activity) {
			this.activity = activity;
		}

		public int getCount() {
			return activity.guideImages.length;
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// The position indexes guideImages directly, so getCount must match its length.
			imageView.setImageResource(activity.guideImages[position]);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	// Moves the selected dot along with the page.
	static class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		final GuidePageActivity activity;

		GuidePageChangeListener(GuidePageActivity activity) {
			this.activity = activity;
		}

		public void onPageSelected(int position) {
			// After each page change exactly one dot, the one at position, shows the selected
			// drawable.
			for (int i = 0; i < activity.dots.length; i++) {
				activity.dots[i].setBackgroundResource(i == position ? R.drawable.guide_dot_selected
						: R.drawable.guide_dot_unselect);
			}
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	}
}
