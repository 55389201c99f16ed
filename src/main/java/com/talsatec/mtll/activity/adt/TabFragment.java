/*
 * Fragment with three radio buttons and two buttons, each given its own listener object that holds
 * this fragment. checkOnly gives the radios single-choice behaviour. setListener stores an
 * OnTabActionListener in a package-private field that other classes of the package can reach.
 */
package com.talsatec.mtll.activity.adt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperFragment;

public class TabFragment extends SuperFragment {
    private Button buttonOne;
    private Button buttonTwo;
    private RadioButton radioFirst;
    private RadioButton radioSecond;
    private RadioButton radioThird;
    MainActivity activity;
    OnTabActionListener listener;

    /**
     * Unchecks all three radios, then checks the given view if it is a RadioButton; passing null
     * or any other view leaves none checked.
     */
    public final void checkOnly(View view) {
        radioThird.setChecked(false);
        radioFirst.setChecked(false);
        radioSecond.setChecked(false);
        if (view != null && view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }
    }

    public final void setListener(OnTabActionListener tabClickListener) {
        listener = tabClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pageName = "TabFragment";
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        activity = (MainActivity) this.getActivity();
        View view = inflater.inflate(R.layout.mtr_fragment_public_tab, container, false);
        radioFirst = (RadioButton) view.findViewById(R.id.radio_time);
        radioFirst.setOnClickListener(new TimeRadioClickListener(this));
        radioSecond = (RadioButton) view.findViewById(R.id.radio_create);
        radioSecond.setOnClickListener(new CreateRadioClickListener(this));
        radioThird = (RadioButton) view.findViewById(R.id.radio_my);
        radioThird.setOnClickListener(new MyRadioClickListener(this));
        buttonOne = (Button) view.findViewById(R.id.button_custom);
        buttonOne.setOnClickListener(new CustomClickListener(this));
        buttonTwo = (Button) view.findViewById(R.id.button_share);
        buttonTwo.setOnClickListener(new ShareTabClickListener(this));
        return view;
    }
}
