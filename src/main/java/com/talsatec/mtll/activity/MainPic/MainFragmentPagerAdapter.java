/*
 * Supplies one page per channel entry in the list, choosing the page class from the channel's
 * type: type -1 gets a live room list and every other type a picture page. getItemId folds that
 * choice into the fragment id, and getItemPosition forces pages to be rebuilt, so a reload of the
 * list never leaves a page of the wrong class. Picture pages are handed their channel and the
 * hosting JPG tab each time they are instantiated.
 */
package com.talsatec.mtll.activity.MainPic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.kklive.KKLiveRoomListFragment;
import com.talsatec.mtll.main.fragment.BeautifulJpgFragment;
import com.talsatec.mtll.model.ChannelInfo;

import java.util.List;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {
    private List items = null;
    private BeautifulJpgFragment jpgFragment = null;

    public MainFragmentPagerAdapter(FragmentManager fm, BeautifulJpgFragment jpgFragment, List items) {
        super(fm);
        this.items = items;
        this.jpgFragment = jpgFragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
    	// Only called when the fragment manager has no fragment cached under getItemId's id; the
    	// same type test picks the class here and in instantiateItem.
    	if(-1==((ChannelInfo)items.get(position)).getType())
        return new KKLiveRoomListFragment();
    	else
    		return new PullRefreshViewFragment();
    }
    @Override
    public int getItemPosition(Object object) {
        // Every page counts as changed, so notifyDataSetChanged re-runs instantiateItem for each
        // position and re-binds the channel.
        return POSITION_NONE;
    }

    /**
     * The id holds the page type as well as the position, so a position whose type changes
     * gets a fragment of the matching class instead of the cached one.
     */
    @Override
    public long getItemId(int position) {
        // Position 3 with type -1 gives (3 << 1) | 1 = 7; any other type gives 6, so the two
        // classes never share an id.
        return ((long) position << 1) | (-1 == ((ChannelInfo) items.get(position)).getType() ? 1 : 0);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SuperFragment fragment;
        if(-1==((ChannelInfo)items.get(position)).getType())
            fragment = ((KKLiveRoomListFragment) super.instantiateItem(container, position));
    	else {
    		// The base call returns the cached fragment when one exists, so setChannel also runs
    		// on reuse and resets that page's list.
    		PullRefreshViewFragment pullFragment = (PullRefreshViewFragment) super.instantiateItem(container, position);
    		fragment = pullFragment;
    		pullFragment.setChannel((ChannelInfo)items.get(position),jpgFragment);
    	}

        return fragment;
    }
}
