/*
 * An edit bar for the lately-share list with cancel, delete and select-all buttons; each click is
 * forwarded to the EditListener set by setListener. The buttons only report clicks. Their look
 * changes when the host calls updateButtons with its counts, or resetButtons to return to the
 * nothing-selected state.
 */
package com.talsatec.mtll.adt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.adt.util.ViewRecycler;
import com.talsatec.mtll.app.SuperFragment;

public class TabLatelyShareEditFragment extends SuperFragment {

    private Button cancelButton;
    private Button deleteButton;
    private Button allButton;
    MainActivity activity;
    /**
     * Null until setListener; each click handler checks it, so clicks before that do nothing.
     */
    EditListener listener;


    /**
     * Checks the buttons for null, so it can be called before onCreateView, when it does nothing.
     */
    public void resetButtons(){
        if (allButton != null) {
            allButton.setBackgroundResource(ResourceHelper.getInstance(activity).getDrawable("mtll_adt_tab_latelyshare_edit_fragment_all_nor"));
        }
        if (deleteButton != null) {
            deleteButton.setBackgroundResource(ResourceHelper.getInstance(activity).getDrawable("mtll_adt_tab_latelyshare_edit_fragment_del_disable"));
            deleteButton.setClickable(false);
        }
    }


    /**
     * Unlike resetButtons, this needs onCreateView to have run. selectCount 0 is tested first, so
     * 0 of 0 shows the disabled delete, not the pressed select-all. With allCount 5, selectCount 5
     * gives the pressed select-all and an enabled delete. selectCount 3 gives the normal
     * select-all and an enabled delete.
     */
    public void updateButtons(int allCount, int selectCount) {

        if (selectCount == 0) {
            allButton.setBackgroundResource(ResourceHelper.getInstance(activity).getDrawable("mtll_adt_tab_latelyshare_edit_fragment_all_nor"));
            deleteButton.setBackgroundResource(ResourceHelper.getInstance(activity).getDrawable("mtll_adt_tab_latelyshare_edit_fragment_del_disable"));
            // Delete is turned off by setClickable(false) plus the disabled background;
            // setClickable(true) in the other branches turns it back on.
            deleteButton.setClickable(false);
        } else if (selectCount == allCount) {
            allButton.setBackgroundResource(ResourceHelper.getInstance(activity).getDrawable("mtll_adt_tab_latelyshare_edit_fragment_all_press"));
            deleteButton.setBackgroundResource(ResourceHelper.getInstance(activity).getDrawable("mtll_adt_tab_latelyshare_edit_fragment_del"));
            deleteButton.setClickable(true);
        } else {
            allButton.setBackgroundResource(ResourceHelper.getInstance(activity).getDrawable("mtll_adt_tab_latelyshare_edit_fragment_all_nor"));
            deleteButton.setBackgroundResource(ResourceHelper.getInstance(activity).getDrawable("mtll_adt_tab_latelyshare_edit_fragment_del"));
            deleteButton.setClickable(true);
        }
    }

    public void setListener(EditListener listener) {
        this.listener = listener;
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, or this cast throws.
        activity = (MainActivity)getActivity();
        rootView = inflater.inflate(ResourceHelper.getInstance(activity).getLayout("mtll_adt_tab_latelyshare_edit_fragment"), container, false);
        cancelButton = (Button) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_cancel_edit"));
        cancelButton.setOnClickListener(new CancelEditClickListener(this));
        deleteButton = (Button) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_del"));
        deleteButton.setOnClickListener(new DeleteClickListener(this));
        allButton = (Button) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_all"));
        allButton.setOnClickListener(new AllClickListener(this));
        rootView.setOnClickListener(new EditRootClickListener(this));
        return rootView;
    }

    @Override
    public void onDestroy() {
        ViewRecycler.recycle(rootView);
        super.onDestroy();
    }

    /** What the edit bar asks of its host. */
    public interface EditListener {
        void onCancelEdit();

        void onDelete();

        void onSelectAll();
    }

    static class CancelEditClickListener implements View.OnClickListener {
        private final TabLatelyShareEditFragment fragment;

        CancelEditClickListener(TabLatelyShareEditFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            if (fragment.listener != null)
                fragment.listener.onCancelEdit();
        }
    }

    static class DeleteClickListener implements View.OnClickListener {
        private final TabLatelyShareEditFragment fragment;

        DeleteClickListener(TabLatelyShareEditFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            if (fragment.listener != null)
                fragment.listener.onDelete();
        }
    }

    static class AllClickListener implements View.OnClickListener {
        private final TabLatelyShareEditFragment fragment;

        AllClickListener(TabLatelyShareEditFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Only tells the host; the select-all look changes once the host calls updateButtons.
         */
        public void onClick(View v) {
            if (fragment.listener != null)
                fragment.listener.onSelectAll();
        }
    }

    /** Keeps clicks on the bar from reaching the panel behind it. */
    static class EditRootClickListener implements View.OnClickListener {
        EditRootClickListener(TabLatelyShareEditFragment fragment) {
        }

        public void onClick(View v) {
        }
    }
}
