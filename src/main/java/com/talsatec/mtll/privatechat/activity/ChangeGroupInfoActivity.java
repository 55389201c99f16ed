package com.talsatec.mtll.privatechat.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gotye.api.GotyeChatTarget;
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
	GotyeChatTarget target;

	String draftName = "";
	String originalName = "";

	final void hideKeyboard() {
		nameEdit.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cl_item_change_group_info);

		target = (GotyeChatTarget) getIntent().getSerializableExtra("group");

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
		if (api != null)
			api.removeListener(delegate);
	}

}
