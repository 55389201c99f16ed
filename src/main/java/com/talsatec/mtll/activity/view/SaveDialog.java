/*
 * The constructor builds the sheet full width at the bottom of the window and fills it with save
 * plus the first two table entries. Screens then call addButton(name) for more buttons, which
 * appear in the order added. Each click handler carries its own button's name and reads the
 * listener at tap time, so the listener may be set after the buttons are added.
 */
package com.talsatec.mtll.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatec.mtll.R;
import com.talsatec.mtll.util.AppPreferences;

/**
 * Bottom sheet after editing: "save" and the WeChat targets always, plus the share targets a
 * screen adds by name. A tap closes the sheet and tells the listener the button's name. The same
 * table of share targets gives the screens their share tabs (getShareTabs).
 */
public class SaveDialog extends Dialog {
	/**
	 * Order matters: the constructor takes entries 0 and 1 by position, and getShareTabs uses the
	 * positions as tab keys.
	 */
	private static final TabItem[] TARGETS = {
			new TabItem("btn_share_to_wechat", R.drawable.btn_share_to_wechat),
			new TabItem("btn_share_to_moments", R.drawable.btn_share_to_moments),
			new TabItem("btn_share_to_qq", R.drawable.btn_share_to_qq),
			new TabItem("btn_share_to_qzone", R.drawable.btn_share_to_qzone),
			new TabItem("btn_share_to_baihe", R.drawable.btn_share_to_baihe),
			new TabItem("btn_share_to_sogou", R.drawable.btn_share_to_sogou) };

	private final LinearLayout buttons;
	private OnDialogListener listener;

	public SaveDialog(Context context) {
		super(context, R.style.widgets_bottom_dialog);
		setContentView(R.layout.widgets_save_dialog);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// A tap outside the sheet cancels it without telling the listener.
		setCanceledOnTouchOutside(true);
		buttons = (LinearLayout) findViewById(R.id.widgets_save_buttons);
		addButton("btn_save", R.drawable.btn_save);
		addButton(TARGETS[0].name, TARGETS[0].iconRes);
		addButton(TARGETS[1].name, TARGETS[1].iconRes);
		findViewById(R.id.widgets_save_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/** Adds the share target of that name (one of the table's) to the sheet. */
	public void addButton(String name) {
		// A name not in the table adds nothing. Calling twice with one name adds two buttons, and
		// the two WeChat names are already there from the constructor.
		for (TabItem target : TARGETS) {
			if (target.name.equals(name)) {
				addButton(name, target.iconRes);
			}
		}
	}

	private void addButton(final String name, int iconRes) {
		ImageView button = new ImageView(getContext());
		button.setImageResource(iconRes);
		// Raw pixels, not scaled by screen density.
		button.setPadding(12, 12, 12, 12);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismisses first, so the listener may open another dialog; with no listener the
				// tap only closes the sheet.
				dismiss();
				if (listener != null) {
					listener.onDialogClick(name);
				}
			}
		});
		buttons.addView(button);
	}

	public void setListener(OnDialogListener listener) {
		this.listener = listener;
	}

	/** The share targets as tabs keyed 0..n-1, for the screens that show them inline. */
	public static SparseArray<TabItem> getShareTabs(AppPreferences helper) {
		SparseArray<TabItem> tabs = new SparseArray<TabItem>();
		// Keys follow table order, from 0 for btn_share_to_wechat up to 5.
		for (int i = 0; i < TARGETS.length; i++) {
			tabs.put(i, TARGETS[i]);
		}
		return tabs;
	}
}
