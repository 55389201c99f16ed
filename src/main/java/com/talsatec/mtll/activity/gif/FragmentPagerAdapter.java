/*
 * Supplies one GIF page per category to a ViewPager and binds each page to its category each time
 * the pager instantiates it. Because getItemPosition answers POSITION_NONE, notifyDataSetChanged
 * makes the pager drop and re-instantiate every page.
 */
package com.talsatec.mtll.activity.gif;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.talsatec.mtll.main.fragment.BeautifulGifFragment;
import com.talsatec.mtll.model.CategoryItem;

import java.util.List;

public class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{
    private List items;
    private BeautifulGifFragment gifFragment;

    public FragmentPagerAdapter(FragmentManager fragmentManager, BeautifulGifFragment gifFragment, List items)
    {
        super(fragmentManager);
        this.items = items;
        this.gifFragment = gifFragment;
    }

    public Fragment getItem(int position)
    {
        return (new FragmentPullRefreshView());
    }

    public int getCount()
    {
        return (this.items.size());
    }
    
    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    public Object instantiateItem(ViewGroup container, int position)
    {
        // super.instantiateItem reuses a fragment the manager already holds and calls getItem only
        // otherwise, so binding here reaches reused fragments too.
        FragmentPullRefreshView fragment = (FragmentPullRefreshView)super.instantiateItem(container, position);
        fragment.setData((CategoryItem)this.items.get(position), this.gifFragment);
        return fragment;
    }
}
