/*
 * Pages through ad banners, one per comic, and wraps around endlessly once there are two or more
 * comics. setComics replaces the list and refreshes the pager. instantiateItem maps a page
 * position to a comic by modulo, requests that comic's ad picture with an AdLoadCallback and
 * attaches an AdClickListener. The constructor registers the adapter as the pager's page-change
 * listener, so onPageSelected restarts a 4000 ms delayed message 1 on the supplied handler,
 * redraws the indicator images and reports the selection.
 */
package com.talsatec.mtll.comicfair.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatec.mtll.adt.MyADViewMtll;
import com.talsatec.mtll.adt.MyADViewMtllListener;
import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.comicfair.activity.ComicDetailActivity;
import com.talsatec.mtll.comicfair.activity.ComicOwnerActivity;
import com.talsatec.mtll.nativecode.ComicsVo;
import com.talsatec.mtll.util.AdRequestParams;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.ImageRequest;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告漫画推荐页面适配器
 */
public class AdComicCyclePageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
	private LayoutInflater inflater;
	Context context;
	private ViewPager pager;
	private LinearLayout indicatorLayout;
	private Handler handler;
	private List<ComicsVo> comics = new ArrayList<ComicsVo>();

	public AdComicCyclePageAdapter(Context context, ViewPager pager, LinearLayout indicatorLayout,
			Handler handler) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.pager = pager;
		this.indicatorLayout = indicatorLayout;
		this.handler = handler;
		this.pager.setOnPageChangeListener(this);
	}

	public final void setComics(List<ComicsVo> comicVos) {
		comics.clear();
		if (comicVos != null) {
			this.comics.addAll(comicVos);
		}
		notifyDataSetChanged();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// instantiateItem returns the page view itself as its key, so the key can be cast back to
		// a View and removed.
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// With zero or one comic the real size is returned, so a single banner does not scroll.
		// With two or more, Integer.MAX_VALUE lets the user keep swiping and positions wrap: with
		// 3 comics, position 7 shows index 1.
		return comics.size() <= 1 ? comics.size() : Integer.MAX_VALUE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// An empty list gives a count of 0, so the pager asks for no page; called with an empty
		// list, this modulo would throw ArithmeticException.
		final int index = position % comics.size();

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// 载入子布局文件
		final View view = layoutInflater.inflate(2130903074, null);

		// 设置布局文件的宽高
		view.setLayoutParams(new PLA_AbsListView.LayoutParams(PLA_AbsListView.LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(context, 170.0F)));

		final MyADViewMtll adView = (MyADViewMtll) view.findViewById(ResourceHelper.getInstance(context).getId(
				"mtll_view_ad"));

		// 创建一个广告请求参数
		final AdRequestParams adParam = new AdRequestParams(MTApplication.getRequestClient());
		// 给广告请求参数赋值
		adParam.comicId = Integer.parseInt(comics.get(index).getId());
		adParam.timestamp = Long.parseLong(comics.get(index).getTs());
		// 设置广告请求监听
		adParam.callback = new AdLoadCallback(this, adView);

		// 发送广告请求
		MTApplication.getRequestClient().load(adParam, 80);

		final ComicsVo bigImageVo = comics.get(index);
		adView.setListener(new AdClickListener(this, bigImageVo, index));

		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeAllViews();
		}

		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Keys are the page views themselves (see instantiateItem), so identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Removing first keeps only one pending message 1, so each selection restarts the
		// four-second delay instead of stacking posts.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 4000);
		try {
			// The try block also covers an empty list, where this modulo throws, and a non-numeric
			// id in the report below; either case is caught and ignored.
			int index = arg0 % comics.size();

			if (comics != null && comics.size() > 1) {
				// Each indicator child is cast to ImageView. The child whose position equals the
				// wrapped index gets one image and every other child gets the other. The images
				// change only when there are at least two comics.
				for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
					if (index == i) {
						((ImageView) indicatorLayout.getChildAt(i))
								.setImageResource(2130838398);
					} else {
						((ImageView) indicatorLayout.getChildAt(i))
								.setImageResource(2130838397);
					}
				}
			}

			// The position is reported 1-based: index 0 is sent as 1.
			AdStats.reportPageSelected(context, Integer.parseInt(comics.get(index).getId()), index + 1);
		} catch (Exception ex) {
		}
	}

	/** The comic's ad picture is on disk: the page shows it. */
	static class AdLoadCallback implements ImageRequest.Callback {
		final AdComicCyclePageAdapter adapter;
		final MyADViewMtll adView;

		AdLoadCallback(AdComicCyclePageAdapter adapter, MyADViewMtll adView) {
			this.adapter = adapter;
			this.adView = adView;
		}

		public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
			// A null bitmap leaves the banner as it was.
			if (bitmap != null) {
				adView.loadImage(request.filePath);
				// loadImage takes only .gif and .jpg names; a picture cached under another name is shown as it is.
				if (adView.getChildCount() == 0) {
					adView.setBackgroundDrawable(new BitmapDrawable(adapter.context.getResources(), bitmap));
				}
			}
		}
	}

	/** A tap on the banner opens what it advertises: a writer's page or an article. */
	static class AdClickListener implements MyADViewMtllListener {
		final AdComicCyclePageAdapter adapter;
		final ComicsVo comic;
		final int index;

		AdClickListener(AdComicCyclePageAdapter adapter, ComicsVo comic, int index) {
			this.adapter = adapter;
			this.comic = comic;
			this.index = index;
		}

		public void onClick() {
			Intent intent = new Intent();
			// Calling equals on the constant keeps a null format from throwing. Any other format,
			// null included, opens the article detail by article_id.
			if (ComicsVo.FORMAT_WRITER.equals(comic.getFormat())) {
				intent.setClass(adapter.context, ComicOwnerActivity.class);
				intent.putExtra("comic_owner_username", comic.getWriter_username());
			} else {
				intent.setClass(adapter.context, ComicDetailActivity.class);
				intent.putExtra("article_id", comic.getArticle_id());
			}
			adapter.context.startActivity(intent);
		}
	}
}
