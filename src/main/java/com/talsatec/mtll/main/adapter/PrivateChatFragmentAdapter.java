/*
 * Feeds the two-tab pager inside the private chat screen: position 0 shows sessions and position 1
 * shows friends. Each request builds a new fragment, and nothing is written back to the chat
 * fragment.
 */
package com.talsatec.mtll.main.adapter;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.main.fragment.PrivateChatFragment;
import com.talsatec.mtll.main.fragment.PrivateChatFriendsFragment;
import com.talsatec.mtll.main.fragment.PrivateChatSessionsFragment;

@SuppressLint("NewApi")
public class PrivateChatFragmentAdapter extends FragmentStatePagerAdapter {

    // 保存PrivateChatFragment的引用
    private PrivateChatFragment chatFragment;

    public PrivateChatFragmentAdapter(FragmentManager fm, PrivateChatFragment chatFragment) {
        super(fm);
        this.chatFragment = chatFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int index) {
        SuperFragment fragment;

        switch (index) {
            case 0: {
                fragment = new PrivateChatSessionsFragment();
                break;
            }
            case 1: {
                fragment = new PrivateChatFriendsFragment();
                break;
            }

            // Indexes other than 0 and 1 also get a sessions page.
            default:
                fragment = new PrivateChatSessionsFragment();
                break;
        }

        return fragment;
    }
}
