/*
 * Renames the chat group passed in the group extra. GroupListener is registered with the IM api in
 * onCreate and removed in onDestroy, so rename answers arrive only while the screen exists. The
 * save button checks the trimmed name and skips the request when nothing changed. Otherwise it
 * sends a group carrying only the id and the new name. A successful answer closes the screen with
 * the new name as its result.
 */
package com.talsatec.mtll.privatechat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.Spannable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gotye.api.GotyeChatTarget;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeGroup;
import com.talsatec.mtll.R;
import com.talsatec.mtll.main.activity.GotyeActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;

public class ChangeGroupInfoActivity extends GotyeActivity {
	private TextView backView;
	private TextView titleView;
	private TextView saveView;
	EditText nameEdit;
	private EditText secondaryEdit;
	InputMethodManager inputMethodManager;
	LoadingDialog progressDialog;
	/**
	 * Must be a GotyeGroup, because it is cast to one at creation and at every save.
	 */
	GotyeChatTarget target;

	/**
	 * Updated on every keystroke, while the save reads the box directly.
	 */
	String draftName = "";
	/**
	 * Refreshed from target at each save click.
	 */
	String originalName = "";

	/**
	 * Clears focus first, then hides the keyboard using the name box's window token.
	 */
	final void hideKeyboard() {
		nameEdit.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this comes ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cl_item_change_group_info);

		target = (GotyeChatTarget) getIntent().getSerializableExtra("group");

		// delegate and api come from GotyeActivity, and the listener is removed again in
		// onDestroy.
		delegate = new GroupListener(this);
		api.addListener(delegate);

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		progressDialog = new LoadingDialog(this);
		backView = (TextView) findViewById(R.id.ci_top_left_button_view);
		titleView = (TextView) findViewById(R.id.ci_top_title_view);
		saveView = (TextView) findViewById(R.id.cl_add_friend_remark_save);
		nameEdit = (EditText) findViewById(R.id.cl_add_friend_remark_name_edit);
		secondaryEdit = (EditText) findViewById(R.id.cl_add_friend_remark_secondary_edit);

		nameEdit.setVisibility(View.VISIBLE);
		secondaryEdit.setVisibility(View.GONE);
		titleView.setText("修改群名字");
		nameEdit.setHint("请填写群名字");
		nameEdit.setText(((GotyeGroup) target).getGroupName());
		// Moves the cursor to the end of the loaded name.
		CharSequence charSequence = nameEdit.getText();
		if (charSequence instanceof Spannable) {
			Spannable spanText = (Spannable) charSequence;
			Selection.setSelection(spanText, charSequence.length());
		}

		backView.setOnClickListener(new BackClickListener(this));
		nameEdit.addTextChangedListener(new NameTextWatcher(this));
		saveView.setOnClickListener(new SaveClickListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// api may be null, so it is checked before the listener is removed.
		if (api != null)
			api.removeListener(delegate);
	}

	/** The rename's answer: the new name goes back to the group settings screen. */
	static class GroupListener extends GotyeDelegate {
		private final ChangeGroupInfoActivity activity;

		GroupListener(ChangeGroupInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onModifyGroupInfo(int code, GotyeGroup group) {
			// Dismissed on both outcomes; on failure the screen stays open for another try.
			activity.progressDialog.dismiss();
			if (code != 0) {
				Toast.makeText(activity, "修改失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent data = new Intent();
			data.putExtra("groupName", group.getGroupName());
			// haveChange tells the caller that the name differs from before.
			data.putExtra("haveChange", true);
			activity.setResult(RESULT_OK, data);
			activity.hideKeyboard();
			activity.finish();
		}
	}

	static class BackClickListener implements View.OnClickListener {
		private final ChangeGroupInfoActivity activity;

		BackClickListener(ChangeGroupInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Leaves without setting a result.
			activity.hideKeyboard();
			activity.finish();
		}
	}

	/** Keeps the name being typed in draftName. */
	static class NameTextWatcher implements TextWatcher {
		private final ChangeGroupInfoActivity activity;

		NameTextWatcher(ChangeGroupInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			activity.draftName = s.toString().trim();
		}
	}

	/** Asks the IM cloud to rename the group; an empty name is refused, an unchanged one just closes. */
	static class SaveClickListener implements View.OnClickListener {
		private final ChangeGroupInfoActivity activity;

		SaveClickListener(ChangeGroupInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			GotyeGroup group = (GotyeGroup) activity.target;
			activity.originalName = group.getGroupName();
			// Trimmed, so whitespace-only input counts as empty and surrounding spaces don't count
			// as a change.
			String name = activity.nameEdit.getText().toString().trim();
			if (name.length() == 0) {
				Toast.makeText(activity, "请填写群名字", Toast.LENGTH_SHORT).show();
			} else if (name.equals(activity.originalName)) {
				activity.hideKeyboard();
				activity.finish();
			} else {
				activity.progressDialog.show();
				// Only the id and the new name go into the request object, not target's other
				// fields.
				GotyeGroup renamed = new GotyeGroup(group.getGroupID());
				renamed.setGroupName(name);
				if (activity.api.modifyGroupInfo(renamed, null) != -1) {
					activity.progressDialog.dismiss();
					Toast.makeText(activity, "修改失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
