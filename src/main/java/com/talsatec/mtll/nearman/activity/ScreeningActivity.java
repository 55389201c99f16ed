/*
 * Filter page for the nearby-people list. onCreate takes the time filter (in minutes) and the
 * gender filter from the intent and checks the matching radio buttons. The radio listeners and the
 * industry and region pickers then update the int fields, with the pickers reporting back through
 * ScreeningHandler. Confirm writes every field to the "sss" shared preferences, returns RESULT_OK
 * with a "screen" extra and finishes; back only finishes.
 */
package com.talsatec.mtll.nearman.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.bean.ScreenParams;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.activity.MainActivity;
import com.talsatec.mtll.main.constant.IndustryCodes;
import com.talsatec.mtll.main.dialog.IndustryPickerDialog;
import com.talsatec.mtll.main.dialog.RegionPickerDialog;
import com.talsatec.mtll.nativecode.AddressData;

/**
 * 筛选页
 */
@TargetApi(12)
@SuppressLint("HandlerLeak")
public class ScreeningActivity extends BaseActivity 
{

	//导航栏左边按钮
	private TextView backButton;

	//导航栏右边按钮
	private TextView confirmButton;

	//时间切换按钮
	private RadioGroup timeGroup;

	//性别切换按钮
	private RadioGroup genderGroup;

	//行业切换
	TextView businessButton;

	//省份切换
	TextView provinceButton;

	//市切换
	TextView cityButton;

	//性别"男"单选按钮
	private RadioButton maleButton;

	//性别"女"单选按钮
	private RadioButton femaleButton;

	//性别"全部"单选按钮
	private RadioButton allGenderButton;

	//时间15分以内单选按钮
	private RadioButton within15MinButton;

	//时间60分以内单选按钮
	private RadioButton within60MinButton;

	//时间1天内单选按钮
	private RadioButton within1DayButton;

	//时间任意时单选按钮
	private RadioButton anyTimeButton;

	//性别，0表示全部
	int gender = 0;
	//时间过滤条件，以分钟为单位
	int time = 24 * 60 *3;
	//行业
	int business;
	//最大年龄
	int maxAge;
	//最小年龄
	int minAge;
	int ageDefault;
	//省份
	int province;
	//市
	int city;

	/**
	 * Handed to both pickers. It is created with the activity, so its messages are handled on the
	 * main thread.
	 */
	private Handler handler = new ScreeningHandler(this);
	ScreenParams screenParams = new ScreenParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearman_activity_screening);
		// An intent without "time" starts at 15 minutes, replacing the three-day field default.
		time = this.getIntent().getIntExtra("time", 15);
		// A missing gender means 0, all.
		gender = this.getIntent().getIntExtra("gender", 0);
		backButton= (TextView)findViewById(2131230935);
		confirmButton = (TextView)findViewById(2131230936);
		timeGroup = (RadioGroup)findViewById(R.id.svc_group);
		genderGroup = (RadioGroup)findViewById(R.id.svc_group2);
		businessButton = (TextView)findViewById(R.id.nearman_screening_industry);
		provinceButton = (TextView)findViewById(R.id.nearman_screening_province);
		cityButton = (TextView)findViewById(R.id.nearman_screening_city);
		within15MinButton = (RadioButton)findViewById(R.id.svc_1);
		within60MinButton = (RadioButton)findViewById(R.id.svc_2);
		within1DayButton = (RadioButton)findViewById(R.id.svc_3);
		anyTimeButton = (RadioButton)findViewById(R.id.svc_4);
		femaleButton = (RadioButton)findViewById(R.id.svc_5);
		maleButton = (RadioButton)findViewById(R.id.sv_6);
		allGenderButton = (RadioButton)findViewById(R.id.svc_7);
		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		businessButton.setOnClickListener(this);
		provinceButton.setOnClickListener(this);
		cityButton.setOnClickListener(this);


		// Only the four values the radio listener can produce check a button; any other time
		// leaves the group unchecked while time keeps that value.
		switch (time) {
		case 15:
			within15MinButton.setChecked(true);
			break;

		case 60:
			within60MinButton.setChecked(true);
			break;

		case 60*24:
			within1DayButton.setChecked(true);
			break;

		case 60*24*3:
			anyTimeButton.setChecked(true);
			break;

		default:
			break;
		}
		// Gender works the same way: an unknown value checks no button.
		switch (gender) {
		case 0:
			allGenderButton.setChecked(true);
			break;

		case 1:
			maleButton.setChecked(true);
			break;

		case 2:
			femaleButton.setChecked(true);
			break;

		default:
			break;
		}
		// Listeners are attached after the initial checks, so those checks do not trigger them.
		timeGroup.setOnCheckedChangeListener(new SaveMosaicTask(ScreeningActivity.this));
		genderGroup.setOnCheckedChangeListener(new LoadMosaicTask(ScreeningActivity.this));
	}
	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		Intent intent = new Intent();
		switch (v.getId()) {
		// Same id as backButton above.
		case 2131230935:
			finish();
			break;

		case 2131230936:
			// Stored under the keys shown, including "provice"; city is stored in its packed
			// province * 100 + city form.
			SharedPreferences sharedPreferences = getSharedPreferences("sss", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("birth_place", "");
			editor.putInt("business", business);
			editor.putInt("maxAge",maxAge);
			editor.putInt("minAge", minAge);
			editor.putInt("sex", gender);
			editor.putInt("time", time);
			editor.putInt("provice", province);
			editor.putInt("city", city);
			// commit writes synchronously, so the values are saved before the caller receives the
			// result.
			editor.commit();
			intent.setClass(ScreeningActivity.this, MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("screen", screenParams);
			intent.putExtras(bundle);
			// setResult comes before finish so the caller receives the result.
			ScreeningActivity.this.setResult(RESULT_OK, intent);
			finish();
			EventTracker.onEvent(this, "nearman_screeing_submit");
			break;

		case R.id.nearman_screening_industry:
			// The picker gets the current industry code and reports a pick through the handler.
			new IndustryPickerDialog(this, v, handler, business);
			break;

		case R.id.nearman_screening_province:
			// Passes the province code and the city number within it (city 1203 gives 3); both
			// rows open the same picker.
			new RegionPickerDialog(this, handler, v, province, city % 100);
			break;

		case R.id.nearman_screening_city:
			new RegionPickerDialog(this, handler, v, province, city % 100);
			break;

		default:
			break;
		}


	}

	/**
	 * Picker results: msg.what is the id of the row the picker was opened for; the industry picker
	 * gives the industry code in arg1, the region picker the province and city codes (from 1) in
	 * arg1 and arg2. The province is kept as its code, the city as province * 100 + city.
	 */
	static class ScreeningHandler extends Handler {
		private final ScreeningActivity activity;

		ScreeningHandler(ScreeningActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.nearman_screening_industry:
				// The code is kept for saving, and its name is shown on the industry row.
				activity.business = msg.arg1;
				activity.businessButton.setText(IndustryCodes.getName(msg.arg1));
				break;
			case R.id.nearman_screening_province:
			case R.id.nearman_screening_city:
				activity.province = msg.arg1;
				// An arg2 of 0 means no city was picked and clears city; province 12 with city 3
				// stores 1203.
				activity.city = msg.arg2 > 0 ? msg.arg1 * 100 + msg.arg2 : 0;
				// AddressData is indexed from 0, so both codes drop by one.
				activity.provinceButton.setText(AddressData.getProvince(msg.arg1 - 1));
				activity.cityButton.setText(msg.arg2 > 0 ? AddressData.getCity(msg.arg1 - 1, msg.arg2 - 1) : "");
				break;
			}
		}
	}

	/** Time filter: active within 15 or 60 minutes, 1 day, or 3 days (any time). */
	static class SaveMosaicTask implements RadioGroup.OnCheckedChangeListener {
		private final ScreeningActivity activity;

		SaveMosaicTask(ScreeningActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.svc_1:
				activity.time = 15;
				break;
			case R.id.svc_2:
				activity.time = 60;
				break;
			case R.id.svc_3:
				// 1440 and 4320 are one and three days in minutes, the same values the switch in
				// onCreate checks.
				activity.time = 60 * 24;
				break;
			case R.id.svc_4:
				activity.time = 60 * 24 * 3;
				break;
			}
		}
	}

	/** Gender filter: 0 all, 1 male, 2 female. */
	static class LoadMosaicTask implements RadioGroup.OnCheckedChangeListener {
		private final ScreeningActivity activity;

		LoadMosaicTask(ScreeningActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.svc_5:
				// svc_5 is the female button and sv_6 the male one.
				activity.gender = 2;
				break;
			case R.id.sv_6:
				activity.gender = 1;
				break;
			case R.id.svc_7:
				activity.gender = 0;
				break;
			}
		}
	}
}
