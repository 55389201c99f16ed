/*
 * Feeds the main screen's four-tab pager with the beautiful, nearby, private chat and personal
 * pages, in that order. getItem builds a fresh fragment on each call and stores most of them on
 * MainActivity so the activity can reach the current page.
 */
package com.talsatec.mtll.main.adapter;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talsatec.mtll.main.activity.MainActivity;
import com.talsatec.mtll.main.fragment.BeautifulFragment;
import com.talsatec.mtll.main.fragment.NearManFragment;
import com.talsatec.mtll.main.fragment.PersonalFragment;
import com.talsatec.mtll.main.fragment.PrivateChatFragment;

@SuppressLint("NewApi")
public class FragmentAdapter extends FragmentStatePagerAdapter {

    // 保存Activity的引用
    private MainActivity activity;

    public FragmentAdapter(MainActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Fixed at four, matching the cases in getItem.
        return 4;
    }

    @Override
    public Fragment getItem(int index) {
        Fragment fragment;

        switch (index) {
            case 0: {
                fragment = new BeautifulFragment();
                activity.beautifulFragment = (BeautifulFragment) fragment;
                break;
            }
            case 1: {
                fragment = new NearManFragment();
                activity.nearManFragment = (NearManFragment) fragment;
                break;
            }
            case 2: {
                // The chat tab is the only one not recorded on the activity.
                fragment = new PrivateChatFragment();
                break;
            }
            case 3: {
                fragment = new PersonalFragment();
                activity.personalFragment = (PersonalFragment) fragment;
                break;
            }

            // Any index beyond 3 falls back to a new BeautifulFragment, which is not stored on the
            // activity.
            default:
                fragment = new BeautifulFragment();
                break;
        }

        return fragment;
    }
}
