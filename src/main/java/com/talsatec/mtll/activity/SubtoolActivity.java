/*
 * Shows the subtool layout; its button only records a "remove_ad" event, with no other action.
 */
package com.talsatec.mtll.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.EventTracker;

public class SubtoolActivity extends SuperActivity {
	
	private Button subtoolButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_subtool);
		
		//初始化按钮
		subtoolButton = (Button) findViewById(R.id.subtool_button);
		subtoolButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Recording the event is the only effect of a tap; the screen stays open.
				EventTracker.onEvent(SubtoolActivity.this, "remove_ad");
			}
		});
	}
}
