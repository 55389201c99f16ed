/*
 * Pager adapter with one page per item in sourceList, each a PullRefreshViewFragment bound to its
 * ShareSource, to the material fragment and to its position.
 */
package com.talsatec.mtll.adt;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.talsatec.mtll.model.ShareSource;

import java.util.List;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

	// 来自于素材
	private TuliaoFragment fragment;
	private List sourceList;

	public MainFragmentPagerAdapter(FragmentManager fm, TuliaoFragment fragment, List sourceList) {
		super(fm);
		this.fragment = fragment;
		this.sourceList = sourceList;
	}

	@Override
	public int getCount() {
		return sourceList.size();
	}

	@Override
	public Fragment getItem(int arg0) {
		return new PullRefreshViewFragment();
	}


	@Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a changed
        // list is bound again.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	// Binding here instead of in getItem also reaches fragments the manager already holds, for
    	// which getItem is not called.
    	PullRefreshViewFragment fragment = (PullRefreshViewFragment) super.instantiateItem(container, position);
        fragment.bindSource((ShareSource) sourceList.get(position), this.fragment, position);
        return fragment;
    }

}
