/*
 * Supplies the two tab fragments of KKLiveFavoritesActivity: recent rooms at position 0, followed
 * rooms at 1, and recent rooms for any other position. When it creates the followed fragment, it
 * stores that fragment in the activity's favoritesFragment field. This gives the activity's edit,
 * select-all, delete and cancel buttons a fragment to act on.
 */
package com.talsatec.mtll.kklive.adapter;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.kklive.KKLiveFavoritesActivity;
import com.talsatec.mtll.kklive.fragment.KKLiveFavoritesFragment;
import com.talsatec.mtll.kklive.fragment.KKLiveLatelyFragment;

@SuppressLint("NewApi")
public class KKLiveFavoritesFragmentAdapter extends FragmentStatePagerAdapter {
    public KKLiveFavoritesFragmentAdapter(FragmentManager fm, KKLiveFavoritesActivity activity) {
        super(fm);
        this.activity = activity;
    }

    private KKLiveFavoritesActivity activity;

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        SuperFragment fragment = null;
        switch (position) {
        case 0:
            fragment = new KKLiveLatelyFragment();
            break;
        case 1:
        	KKLiveFavoritesFragment favoritesFragment = new KKLiveFavoritesFragment();
        	fragment = favoritesFragment; 
        	
        	// FragmentStatePagerAdapter calls getItem only when it holds no fragment for the
        	// position, so the activity's reference is replaced each time a new followed fragment
        	// is created.
        	activity.favoritesFragment = favoritesFragment;
            break;
        default:
            fragment = new KKLiveLatelyFragment();
            break;
        }
        return fragment;
    }
}
