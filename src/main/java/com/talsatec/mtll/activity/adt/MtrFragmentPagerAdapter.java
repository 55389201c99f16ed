/*
 * Gives a ViewPager one MtrFragmentPullRefreshView per CategoryItem in pages, and sets each page's
 * category when the page is instantiated.
 */
package com.talsatec.mtll.activity.adt;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.talsatec.mtll.model.CategoryItem;

import java.util.List;

public class MtrFragmentPagerAdapter extends FragmentPagerAdapter {
    private List pages = null;

    public MtrFragmentPagerAdapter(FragmentManager fm, List fms) {
        super(fm);
        this.pages = fms;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentPagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        return pages.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
     */
    @Override
    public Fragment getItem(int position) {
        // Builds an empty fragment only; instantiateItem applies the category, which also covers
        // fragments the FragmentManager already holds.
        return new MtrFragmentPullRefreshView();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MtrFragmentPullRefreshView mtrFragmentPullRefreshView = (MtrFragmentPullRefreshView) super.instantiateItem(container, position);
        mtrFragmentPullRefreshView.setCategory((CategoryItem) pages.get(position));
        return mtrFragmentPullRefreshView;
    }
}
