/*
 * Supplies a ViewPager with one zoomable page per image address. Each page is inflated fresh and
 * wired to the hosting activity that mode selects. Loading of its picture is started with a
 * listener that drives the page's loading row and marks loadedFlags. Pages are never reused:
 * getItemPosition answers POSITION_NONE, so any notifyDataSetChanged, such as the one
 * setDragEnabled makes, rebuilds every page and carries the new drag setting to all of them.
 */
package com.talsatec.mtll.personal.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.e.a.b.d_2;
import com.e.a.b.e_2;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.talsatec.mtll.R;
import com.talsatec.mtll.nearman.activity.ImagePagerActivity;
import com.talsatec.mtll.personal.activity.ImageZooActivity;
import com.talsatec.mtll.view.DragImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片Zoo
 * 
 */
public class ImageZooViewPagerAdapter extends PagerAdapter {

	/**
	 * Only read here: the page count and each page's address come from it.
	 */
	List imageUrls;
	Context context;
	private LayoutInflater inflater;
	/**
	 * 0 means the context is an ImageZooActivity and any other value an ImagePagerActivity; the
	 * casts throw for any other context.
	 */
	int mode = 0;

	public ImageZooViewPagerAdapter(Context context, List imageUrls, int mode) {
		super();
		this.imageUrls = imageUrls;
		this.context = context;
		this.mode = mode;
		inflater = LayoutInflater.from(context);

		// Adds one null entry per address, so loadedFlags.set(position, ...) later stays in range.
		for (int i = 0; i < imageUrls.size(); i++)
			loadedFlags.add(null);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Makes the pager destroy and re-instantiate every page on each data-set change.
		return POSITION_NONE;
	}

	/**
	 * Entry i becomes TRUE once image i has loaded; null means it hasn't loaded or it failed.
	 */
	List loadedFlags = new ArrayList();

	@Override
	public Object instantiateItem(View container, final int position) {
		final d_2 options = new e_2().a().b().c();

		// Inflated without a parent; the pager receives it through addView below and drops it in
		// destroyItem.
		View imageLayout = inflater.inflate(R.layout.cl_item_image_zoo, null);
		DragImageView imageView = (DragImageView) imageLayout
				.findViewById(R.id.cl_image_zoo_image);

		if (mode == 0)
			imageView.setActivity((ImageZooActivity) context);
		else
			imageView.setActivity((ImagePagerActivity) context);

		// Takes the value current at creation, and setDragEnabled relies on the rebuild to reach
		// existing pages.
		imageView.setDragEnabled(dragEnabled);
		final LinearLayout loadingLayout = (LinearLayout) imageLayout
				.findViewById(R.id.cl_image_zoo_loading_layout);
		// Each loading view is tagged with its page index.
		loadingLayout.setTag(position);

		final ProgressBar loadingBar = (ProgressBar) imageLayout
				.findViewById(R.id.cl_image_zoo_loading);
		loadingBar.setTag(position);

		final TextView downloadTextView = (TextView) imageLayout
				.findViewById(R.id.cl_image_zoo_loading_text);
		downloadTextView.setTag(position);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new PagerLayoutListener(this, imageView));
		imageView.setOnSingleTapListener(new PagerClickListener(this,
				imageView, position, imageLayout));

		// The listener keeps this page's own views and position, so the answer updates the right
		// page even after the user has swiped away.
		com.e.a.b.f.a().a((String) imageUrls.get(position), imageView,
				options,
				new PagerImageLoadListener(this, loadingBar, downloadTextView,
						loadingLayout, imageView, position));

		((ViewPager) container).addView(imageLayout);
		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {

	}

	@Override
	public Parcelable saveState() {
		// No state is saved, and pages are rebuilt from imageUrls.
		return null;

	}

	@Override
	public void startUpdate(View container) {

	}

	private boolean dragEnabled = false;

	public final void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
		// Triggers the full rebuild that POSITION_NONE causes.
		notifyDataSetChanged();
	}


	/** Once the page is laid out, the picture is fitted again to the page's real size. */
	static class PagerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final ImageZooViewPagerAdapter adapter;
		private final DragImageView imageView;

		PagerLayoutListener(ImageZooViewPagerAdapter adapter, DragImageView imageView) {
			this.adapter = adapter;
			this.imageView = imageView;
		}

		@Override
		public void onGlobalLayout() {
			// Removes itself first, so the refit runs only after the first layout.
			imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			if (imageView.getDrawable() != null) {
				imageView.setImageDrawable(imageView.getDrawable());
			}
		}
	}

	/** A tap on the picture shows or hides the viewer's bars. */
	static class PagerClickListener implements DragImageView.OnSingleTapListener {
		private final ImageZooViewPagerAdapter adapter;
		private final DragImageView imageView;
		private final int position;
		private final View pageView;

		PagerClickListener(ImageZooViewPagerAdapter adapter, DragImageView imageView, int position, View pageView) {
			this.adapter = adapter;
			this.imageView = imageView;
			this.position = position;
			this.pageView = pageView;
		}

		@Override
		public void onSingleTap(DragImageView view) {
			// mode picks the same host class as in instantiateItem.
			if (adapter.mode == 0)
				((ImageZooActivity) adapter.context).toggleControls();
			else
				((ImagePagerActivity) adapter.context).toggleBars();
		}
	}

	/** Shows the page's loading row while the picture loads, and a note when it fails. */
	static class PagerImageLoadListener implements ImageLoadingListener {
		private final ImageZooViewPagerAdapter adapter;
		private final ProgressBar loadingBar;
		private final TextView loadingText;
		private final LinearLayout loadingLayout;
		private final DragImageView imageView;
		private final int position;

		PagerImageLoadListener(ImageZooViewPagerAdapter adapter, ProgressBar loadingBar, TextView loadingText,
				LinearLayout loadingLayout, DragImageView imageView, int position) {
			this.adapter = adapter;
			this.loadingBar = loadingBar;
			this.loadingText = loadingText;
			this.loadingLayout = loadingLayout;
			this.imageView = imageView;
			this.position = position;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			loadingLayout.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.VISIBLE);
			loadingText.setText("加载中...");
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// Keeps the row visible but hides the spinner, so the failure note stays on the page.
			loadingLayout.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.GONE);
			loadingText.setText("图片加载失败");
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			loadingLayout.setVisibility(View.GONE);
			// position is in range because the constructor filled loadedFlags to imageUrls.size().
			adapter.loadedFlags.set(position, Boolean.TRUE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			// A cancelled load hides the row without marking the page as loaded.
			loadingLayout.setVisibility(View.GONE);
		}
	}
}
