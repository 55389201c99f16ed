/*
 * Feeds a three-tab pager under BeautifulFragment: position 0 is the JPG list, 1 the GIF list and
 * 2 the gallery. Each time the pager asks for a page, a new fragment is built and also stored on
 * the owner, so the owner's field points to the latest instance for that tab.
 */
package com.talsatec.mtll.main.adapter;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.main.fragment.BeautifulFragment;
import com.talsatec.mtll.main.fragment.BeautifulGalleryFragment;
import com.talsatec.mtll.main.fragment.BeautifulGifFragment;
import com.talsatec.mtll.main.fragment.BeautifulJpgFragment;

@SuppressLint("NewApi")
public class BeautifulFragmentAdapter extends FragmentStatePagerAdapter {

    // 保存BeautifulFragment的引用
    private BeautifulFragment owner;

    public BeautifulFragmentAdapter(BeautifulFragment owner, FragmentManager fm) {
        super(fm);
        this.owner = owner;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int index) {
        SuperFragment fragment;

        switch (index) {
            case 0: {
                fragment = new BeautifulJpgFragment();
                // Overwrites any earlier reference, so the owner sees only the instance made most
                // recently.
                owner.jpgFragment = (BeautifulJpgFragment) fragment;
                break;
            }
            case 1: {
                fragment = new BeautifulGifFragment();
                owner.gifFragment = (BeautifulGifFragment) fragment;
                break;
            }
            case 2: {
                fragment = new BeautifulGalleryFragment();
                owner.galleryFragment = (BeautifulGalleryFragment) fragment;
                break;
            }

            // Reached only for an index outside 0 to 2, and that fragment is not recorded on the
            // owner.
            default:
                fragment = new BeautifulJpgFragment();
                break;
        }

        return fragment;
    }
}
