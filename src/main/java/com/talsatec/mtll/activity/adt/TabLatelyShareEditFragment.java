/*
 * Edit bar with copy, delete and select-all buttons for a list of selectable items. Callers report
 * selection counts through updateSelection, which switches the select-all button between its
 * select and cancel backgrounds and makes delete clickable only while something is checked.
 * resetBackgrounds returns the bar to the nothing-checked look.
 */
package com.talsatec.mtll.activity.adt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperFragment;

public class TabLatelyShareEditFragment extends SuperFragment {

    private Button buttonOne;
    private Button buttonTwo;
    private Button buttonThree;
    MainActivity activity;
    OnEditActionListener listener;

    /**
     * The null checks let this run before onCreateView has bound the buttons; updateSelection has
     * no such checks and needs the buttons bound.
     */
    public final void resetBackgrounds() {
        if (buttonThree != null) {
            buttonThree.setBackgroundResource(R.drawable.selector_btn_multicolor);
        }
        if (buttonTwo != null) {
            buttonTwo.setBackgroundResource(R.drawable.btn_delete_gray);
            buttonTwo.setClickable(false);
        }
    }

    public final void updateSelection(int totalCount, int checkedCount) {
        // Example with totalCount 5: checked 0 greys out delete and makes it unclickable; checked
        // 5 shows the cancel background and enables delete; checked 2 keeps the select-all
        // background with delete enabled. Zero is tested first, so total 0 with checked 0 counts
        // as nothing checked.
        if (checkedCount == 0) {
            buttonThree.setBackgroundResource(R.drawable.selector_btn_multicolor);
            buttonTwo.setBackgroundResource(R.drawable.btn_delete_gray);
            buttonTwo.setClickable(false);
        } else if (checkedCount == totalCount) {
            buttonThree.setBackgroundResource(R.drawable.selector_btn_cancel);
            buttonTwo.setBackgroundResource(R.drawable.selector_btn_delete);
            buttonTwo.setClickable(true);
        } else {
            buttonThree.setBackgroundResource(R.drawable.selector_btn_multicolor);
            buttonTwo.setBackgroundResource(R.drawable.selector_btn_delete);
            buttonTwo.setClickable(true);
        }
    }

    public final void setListener(OnEditActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pageName = "TabLatelyShareEditFragment";
        activity = (MainActivity) this.getActivity();
        View view = inflater.inflate(R.layout.mtr_fragment_public_tab_lately_share_edit, container,
                false);
        buttonOne = (Button) view.findViewById(R.id.button_copy);
        buttonOne.setOnClickListener(new CopyClickListener(this));
        buttonTwo = (Button) view.findViewById(R.id.button_delete);
        buttonTwo.setOnClickListener(new DeleteClickListener(this));
        buttonThree = (Button) view.findViewById(R.id.button_multicolor);
        buttonThree.setOnClickListener(new SelectAllClickListener(this));
        // The root view gets its own click listener, separate from the three buttons.
        view.setOnClickListener(new EditRootClickListener(this));
        return view;
    }
}
