/*
 * Supplies the pages of an ad carousel. Each page inflates an ad item, asks the app's request
 * client for the ad's image, and wires a tap handler. Each page selection restarts a 4-second
 * handler message and lights the matching indicator dot. With two or more ads the page count is
 * Integer.MAX_VALUE and each position is folded onto an ad by modulo, so swiping appears endless.
 * BackClickListener puts the loaded picture on its page, and InitTask opens the ad's target when
 * the page is tapped.
 */
package com.talsatec.mtll.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatec.mtll.R;
import com.talsatec.mtll.adt.APKDownActivity;
import com.talsatec.mtll.adt.AdWebShowActivity;
import com.talsatec.mtll.adt.MyADViewMtll;
import com.talsatec.mtll.adt.MyADViewMtllListener;
import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.AdRequestParams;
import com.talsatec.mtll.util.ImageRequest;
import com.talsatec.mtll.nativecode.ADLiaoLiaoInfo;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

// 轮播图的Adapter
public class AdCyclePageAdapter extends PagerAdapter implements OnPageChangeListener {
    private List<ADLiaoLiaoInfo> pendingAds = new ArrayList<ADLiaoLiaoInfo>();
    /**
     * Ads backing the pages; getCount and the modulo in instantiateItem and onPageSelected all
     * read this list.
     */
    private List<ADLiaoLiaoInfo> ads = new ArrayList<ADLiaoLiaoInfo>();
    private List<ADLiaoLiaoInfo> cachedAds = new ArrayList<ADLiaoLiaoInfo>();
    Context context;
    private LinearLayout indicatorLayout;
    private LayoutInflater inflater;
    private ViewPager viewPager;
    /**
     * Receives message 1, which is rescheduled on every page selection.
     */
    private Handler handler;
    private int startPosition = 0;

    /**
     * Returns the live list, not a copy, so edits made through it are not followed by
     * notifyDataSetChanged.
     */
    public final List getAds() {
        return ads;
    }

    /**
     * Replaces the content: all three lists are emptied, then only ads receives the new items; a
     * null argument leaves the adapter with zero pages.
     */
    public final void setAds(List listData) {
        pendingAds.clear();
        ads.clear();
        cachedAds.clear();

        if (listData != null) {
            ads.addAll(listData);
        }
        notifyDataSetChanged();
    }

    public AdCyclePageAdapter(Context mContext, ViewPager viewPager,
                              LinearLayout indicatorLayout, Handler handler, int positon) {
        this.context = mContext;
        this.inflater = LayoutInflater.from(context);
        this.viewPager = viewPager;
        this.indicatorLayout = indicatorLayout;
        this.handler = handler;
        this.startPosition = positon;
        // Registering here makes onPageSelected below run for this pager without further setup.
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view itself, as returned by instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Zero or one ad gives a count equal to the size, so a single ad cannot be swiped; two or
        // more give Integer.MAX_VALUE pages that wrap over the list.
        return ads.size() <= 1 ? ads.size() : Integer.MAX_VALUE;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Folds the virtual position onto the list: with 3 ads, position 7 gives ad 1.
        int p = position % ads.size();
        View listItemView = LayoutInflater.from(context).inflate(
                R.layout.ad_liaoliao_list_item, null);
        // Width -1 is MATCH_PARENT; the height is 65 dp converted to pixels for the current
        // screen.
        PLA_AbsListView.LayoutParams layoutParams = new PLA_AbsListView.LayoutParams(
                -1, DensityUtil.dip2px(context, 65.0F));
        listItemView.setLayoutParams(layoutParams);

        int adLayoutId = ResourceHelper.getInstance(context).getId("mtll_view_ad");

        MyADViewMtll adView = (MyADViewMtll) listItemView.findViewById(adLayoutId);

        // requireNonNull throws a NullPointerException right away if the app has no request
        // client.
        AdRequestParams listener = new AdRequestParams(Objects.requireNonNull(MTApplication.getRequestClient()));

        // Both values are parsed from the ad's strings, so a non-numeric id or timestamp throws
        // NumberFormatException out of instantiateItem.
        listener.comicId = Integer.parseInt(ads.get(p).getId());
        listener.timestamp = Long.parseLong(ads.get(p).getTs());
        // The callback keeps this page's ad view, so the image is applied to the page that
        // requested it.
        listener.callback = new BackClickListener(this, adView);
        MTApplication.getRequestClient().load(listener, 80);
        // The tap handler holds this ad's info object, not a position.
        adView.setListener(new InitTask(this, ads.get(p)));
        ViewGroup parent = (ViewGroup) listItemView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        // Adding the view and returning it as the page key is what isViewFromObject and
        // destroyItem rely on.
        container.addView(listItemView);
        return listItemView;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        // Removing the pending message before sending again means message 1 fires only after 4000
        // ms pass with no new selection.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 4000);
        try {
            // This is computed before the checks below. With an empty list the modulo throws
            // ArithmeticException, which the empty catch swallows, so the dots stay unchanged.
            final int index = arg0 % ads.size();
            if (ads != null && ads.size() > 1) {
                // Expects one ImageView child per ad, in order: with 3 ads and arg0 7, index is 1,
                // so the second dot gets the full image and the others the dim one.
                for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
                    if (index == i) {
                        ((ImageView) indicatorLayout.getChildAt(i))
                                .setImageResource(R.drawable.device_access_brightness_full);
                    } else {
                        ((ImageView) indicatorLayout.getChildAt(i))
                                .setImageResource(R.drawable.device_access_brightness_10);
                    }
                }

            }
        } catch (Exception e) {
        }
    }

    /** The ad's picture is on disk: the page shows it. */
    static class BackClickListener implements ImageRequest.Callback {
        final AdCyclePageAdapter adapter;
        final MyADViewMtll adView;

        BackClickListener(AdCyclePageAdapter adapter, MyADViewMtll adView) {
            this.adapter = adapter;
            this.adView = adView;
        }

        @Override
        public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
            // A null bitmap leaves the page as it is; otherwise the file path goes to the ad view
            // first.
            if (bitmap != null) {
                adView.loadImage(request.filePath);
                // loadImage takes only .gif and .jpg names; a picture cached under another name is shown as it is.
                if (adView.getChildCount() == 0) {
                    // An ad view still without children after loadImage gets the decoded bitmap as
                    // its background instead.
                    adView.setBackgroundDrawable(new BitmapDrawable(adapter.context.getResources(), bitmap));
                }
            }
        }
    }

    /** A tap on the ad opens its web page or its package download. */
    static class InitTask implements MyADViewMtllListener {
        final AdCyclePageAdapter adapter;
        final ADLiaoLiaoInfo ad;

        InitTask(AdCyclePageAdapter adapter, ADLiaoLiaoInfo ad) {
            this.adapter = adapter;
            this.ad = ad;
        }

        @Override
        public void onClick() {
            Intent intent = new Intent();
            // Only the download format goes to APKDownActivity; any other format, including null,
            // opens AdWebShowActivity.
            if (ADLiaoLiaoInfo.FORMAT_APK_DOWNLOAD.equals(ad.getFormat())) {
                intent.setClass(adapter.context, APKDownActivity.class);
            } else {
                intent.setClass(adapter.context, AdWebShowActivity.class);
            }
            // The id is parsed to int here as in instantiateItem, so it must be numeric.
            intent.putExtra("adId", Integer.parseInt(ad.getId()));
            // The adapter's context need not be an Activity, and starting an activity from a
            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            adapter.context.startActivity(intent);
        }
    }
}
