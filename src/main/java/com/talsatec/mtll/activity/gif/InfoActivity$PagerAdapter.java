package com.talsatec.mtll.activity.gif;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;

/**
 * Keeps one layout per position in a SparseArray and never evicts it, so a page that comes back
 * reuses its layout.
 */
public class InfoActivity$PagerAdapter extends PagerAdapter
{
    final InfoActivity activity;
    private SparseArray<RelativeLayout> layouts;

    public InfoActivity$PagerAdapter(InfoActivity paramInfoActivity)
    {
        this.layouts = new SparseArray();
        activity = paramInfoActivity;
    }

    public final RelativeLayout getLayout(int position)
    {
        // Layouts are inflated lazily, on first request for a position.
        if (this.layouts.indexOfKey(position) < 0)
        {
            RelativeLayout localRelativeLayout = (RelativeLayout)activity.inflater.inflate(R.layout.info_item, null);
            this.layouts.put(position, localRelativeLayout);
        }
        return (RelativeLayout)this.layouts.get(position);
    }

    public void destroyItem(View container, int position, Object object)
    {
        WebView localWebView = (WebView)((RelativeLayout)object).findViewById(R.id.webview);
        // Loading empty content releases the page's image while the cached layout stays for reuse.
        localWebView.loadData("", activity.mimeType, activity.encoding);
        ((ViewPager)container).removeView((View)object);
    }

    public int getCount()
    {
        // The page count always follows the shared info manager.
        return MTApplication.getInfoManager().getCount();
    }

    public Object instantiateItem(View container, int position)
    {
        RelativeLayout localRelativeLayout = getLayout(position);
        ((ViewPager)container).addView(localRelativeLayout);
        return localRelativeLayout;
    }

    public boolean isViewFromObject(View paramView, Object paramObject)
    {
        return paramView == paramObject;
    }
}
