/*
 * Connects a RadioGroup to a list of fragments: the index of the checked button among the group's
 * children picks the fragment to show in the container. Fragments are added the first time their
 * tab is shown and after that are only shown or hidden, so each keeps its views while another tab
 * is up.
 */
package com.talsatec.mtll.utils;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talsatec.mtll.views.base.BaseFragment;

import java.util.List;

/**
 * Bottom tabs: the i-th button of the RadioGroup shows the i-th fragment in the container and hides the others.
 * Fragments are added the first time their tab is checked; the first tab is checked at once.
 */
public class BottomTabManager implements RadioGroup.OnCheckedChangeListener {
    private final List<BaseFragment> fragments;
    private final RadioGroup radioGroup;
    private final FragmentManager fragmentManager;
    private final int containerId;
    /**
     * Starts at -1 so the first showFragment call always runs.
     */
    private int currentPosition = -1;

    public BottomTabManager(List<BaseFragment> fragments, RadioGroup radioGroup, FragmentManager fragmentManager,
                            int containerId) {
        this.fragments = fragments;
        this.radioGroup = radioGroup;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        // Registers with BaseFragment through its static setter before any tab is shown.
        BaseFragment.setBottomMgrInstacne(this);
        // The listener must be in place before the first button is checked, or checking it would
        // show nothing. A change fires only if that button was not already checked.
        radioGroup.setOnCheckedChangeListener(this);
        setCheckPosition(0);
    }

    /** Checks the tab's button, which shows its fragment. */
    public void setCheckPosition(int position) {
        ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Buttons are matched by position among the group's children, so their order must
            // match the fragment list. A cleared group (checkedId -1) matches nothing.
            if (group.getChildAt(i).getId() == checkedId) {
                showFragment(i);
                return;
            }
        }
    }

    private void showFragment(int position) {
        if (position == currentPosition || position >= fragments.size())
            return;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            BaseFragment fragment = fragments.get(i);
            if (i == position) {
                if (!fragment.isAdded())
                    ft.add(containerId, fragment, String.valueOf(i));
                ft.show(fragment);
            } else if (fragment.isAdded()) {
                ft.hide(fragment);
            }
        }
        // commitAllowingStateLoss lets the switch go through even after the activity has saved its
        // state; in that case the switch is not part of the saved state.
        ft.commitAllowingStateLoss();
        currentPosition = position;
    }
}
