/*
 * A tab bar with three radio tabs and left and right buttons, each wired in onCreateView to its
 * own listener class. checkTab keeps the three radio tabs exclusive by hand.
 */
package com.talsatec.mtll.activity.view.adt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.MainADTActivity;

public class TabFragment extends Fragment {
    
    MainADTActivity activity;
    private RadioButton radioFirst;
    private RadioButton radioSecond;
    private RadioButton radioThird;
    private Button leftButton;
    private Button rightButton;
    
    TabListener listener;
    
    /**
     * All three tabs are cleared first, so passing null or a view that is not a RadioButton leaves
     * no tab checked. It must not run before onCreateView, since the radio fields would be null.
     */
    public final void checkTab(View v) {
        radioThird.setChecked(false);
        radioFirst.setChecked(false);
        radioSecond.setChecked(false);
        if (v != null && v instanceof RadioButton) {
            ((RadioButton) v).setChecked(true);
        }
    }
    
    public final void setListener(TabListener tabListener) {
        this.listener = tabListener;
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		
		activity = (MainADTActivity) getActivity();

		View rootView = inflater.inflate(2130903042, parent, false);
		
		radioFirst = (RadioButton) rootView.findViewById(R.id.tab_radio_first);
		radioFirst.setOnClickListener(new RadioFirstClickListener(this));
		
		radioSecond = (RadioButton) rootView.findViewById(R.id.tab_radio_second);
		radioSecond.setOnClickListener(new RadioSecondClickListener(this));
		
		
		radioThird = (RadioButton) rootView.findViewById(R.id.tab_radio_third);
		radioThird.setOnClickListener(new RadioThirdClickListener(this));
		
		leftButton = (Button) rootView.findViewById(R.id.tab_radio_left);
		leftButton.setOnClickListener(new LeftClickListener(this));
		
		rightButton = (Button) rootView.findViewById(R.id.tab_radio_right);
		rightButton.setOnClickListener(new RightClickListener(this));
		
		
		return rootView;
	}
    
}
