/*
 * A tab bar with two radio tabs and three text actions; each click is forwarded to the TabListener
 * given by setTabListener. A tab click first runs checkTab so that only the clicked tab is
 * checked, records currentIndex, then calls the listener. The three actions only call the
 * listener. While ShareState is active, the three splitter views are hidden.
 */
package com.talsatec.mtll.adt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.adt.util.ViewRecycler;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.share.ShareState;

public class TabFragment extends SuperFragment {
    private RadioButton tuliaoButton;
    private RadioButton latelyShareButton;
    private TextView shareText;
    private TextView editText;
    private TextView moreText;
    MainActivity activity;
    /**
     * Set by the host; every click handler checks it for null, so clicks before setTabListener do
     * nothing.
     */
    TabListener tabListener;

    /**
     * Last tab clicked: 0 for the tuliao tab, 1 for lately-share, -1 until either is clicked.
     * Calling checkTab directly does not update it.
     */
    int currentIndex = -1;

    /**
     * Checks tabs by hand: both are unchecked, then the given view is checked if it is a
     * RadioButton. Passing null or any other view leaves both unchecked.
     */
    public void checkTab(View view) {
        tuliaoButton.setChecked(false);
        latelyShareButton.setChecked(false);
        if (view != null && view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) view;
            radioButton.setChecked(true);
        }
    }

    public void setTabListener(TabListener tabListener) {
        this.tabListener = tabListener;
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.pageName = "TabFragment";
        activity = (MainActivity) getActivity();
        rootView = inflater.inflate(ResourceHelper.getInstance(activity).getLayout("mtll_adt_tab_fragment"), container, false);
        // The tab buttons are looked up by name through ResourceHelper, while the text actions and
        // splitters come from R.id. The host must be a MainActivity for the cast above.
        tuliaoButton = (RadioButton)rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_tuliao"));
        tuliaoButton.setOnClickListener(new TuliaoTabClickListener(this));
        latelyShareButton = (RadioButton) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_lately_share"));
        latelyShareButton.setOnClickListener(new LatelyShareTabClickListener(this));
        shareText = (TextView) rootView.findViewById(R.id.share);
        shareText.setOnClickListener(new ShareTextClickListener(this));
        editText = (TextView) rootView.findViewById(R.id.edit);
        editText.setOnClickListener(new EditClickListener(this));
        moreText = (TextView) rootView.findViewById(R.id.more);
        moreText.setOnClickListener(new MoreClickListener(this));

        // During an active share only the splitters are hidden; the buttons and actions stay as
        // they are.
        if (ShareState.isActive()) {
            rootView.findViewById(R.id.tab_fragment_rightSplt).setVisibility(View.GONE);
            rootView.findViewById(R.id.tab_fragment_midSplt).setVisibility(View.GONE);
            rootView.findViewById(R.id.tab_fragment_leftSplt).setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        ViewRecycler.recycle(rootView);
        super.onDestroy();
    }

    /** What the tab bar asks of its host. */
    public interface TabListener {
        void onTuliaoTab();

        void onLatelyShareTab();

        void onShare();

        void onEdit();

        void onMore();
    }

    /** Each tab click checks its tab first (checkTab), then tells the host. */
    static class TuliaoTabClickListener implements View.OnClickListener {
        private final TabFragment fragment;

        TuliaoTabClickListener(TabFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            fragment.checkTab(v);
            fragment.currentIndex = 0;
            if (fragment.tabListener != null)
                fragment.tabListener.onTuliaoTab();
        }
    }

    /**
     * Works like the tuliao tab, recording index 1 and calling onLatelyShareTab.
     */
    static class LatelyShareTabClickListener implements View.OnClickListener {
        private final TabFragment fragment;

        LatelyShareTabClickListener(TabFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            fragment.checkTab(v);
            fragment.currentIndex = 1;
            if (fragment.tabListener != null)
                fragment.tabListener.onLatelyShareTab();
        }
    }

    /**
     * Action clicks leave the checked tab and currentIndex unchanged.
     */
    static class ShareTextClickListener implements View.OnClickListener {
        private final TabFragment fragment;

        ShareTextClickListener(TabFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            if (fragment.tabListener != null)
                fragment.tabListener.onShare();
        }
    }

    static class EditClickListener implements View.OnClickListener {
        private final TabFragment fragment;

        EditClickListener(TabFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            if (fragment.tabListener != null)
                fragment.tabListener.onEdit();
        }
    }

    static class MoreClickListener implements View.OnClickListener {
        private final TabFragment fragment;

        MoreClickListener(TabFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            if (fragment.tabListener != null)
                fragment.tabListener.onMore();
        }
    }
}
