/*
 * An edit bar with edit, delete and select-all buttons, each wired to its own listener class.
 * updateButtons takes the same (total, checked) pair that LatelyShareFragment reports, and
 * switches the button backgrounds and whether delete can be clicked.
 */
package com.talsatec.mtll.activity.view.adt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.MainADTActivity;

public class TabEditLatelyShareFragment extends Fragment {
    
    MainADTActivity activity;
    private Button editButton;
    private Button deleteButton;
    private Button selectAllButton;
    
    EditListener listener;
    
    /**
     * The null checks let this run before onCreateView has found the buttons. It restores the
     * no-selection look and disables delete.
     */
    public final void resetButtons()
    {
        if (this.selectAllButton != null)
        {
            selectAllButton.setBackgroundResource(2130837570);
        }
        
        if (this.deleteButton != null)
        {
            deleteButton.setBackgroundResource(2130837579);
            deleteButton.setClickable(false);
        }
    }
    
    /**
     * Needs the views created, since the buttons are not null-checked. No selection disables
     * delete. A full selection switches the select-all background and enables delete. A partial
     * selection keeps the plain select-all background and enables delete. An empty list reports 0
     * of 0, so the first branch wins.
     */
    public final void updateButtons(int totalCount, int selectCount)
    {
        if (selectCount == 0)
        {
            selectAllButton.setBackgroundResource(2130837570);
            deleteButton.setBackgroundResource(2130837579);
            deleteButton.setClickable(false);
        }
        else if (selectCount == totalCount)
        {
            selectAllButton.setBackgroundResource(2130837571);
            deleteButton.setBackgroundResource(2130837578);
            deleteButton.setClickable(true);
        }
        else
        {
            selectAllButton.setBackgroundResource(2130837570);
            deleteButton.setBackgroundResource(2130837578);
            deleteButton.setClickable(true);
        }
    }
    
    public final void setEditListener(EditListener listener)
    {
        this.listener = listener;
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		
		activity = (MainADTActivity) getActivity();

		View rootView = inflater.inflate(2130903043, parent, false);
		editButton = (Button) rootView.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new EditButtonClickListener(this));
        
        deleteButton = (Button) rootView.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new DeleteButtonClickListener(this));
        
        selectAllButton = (Button) rootView.findViewById(R.id.select_all_button);
        selectAllButton.setOnClickListener(new SelectAllButtonClickListener(this));
        // Clicks on the bar's background go to their own listener rather than falling through.
        rootView.setOnClickListener(new TabRootClickListener(this));
		return rootView;
	}
    
}
