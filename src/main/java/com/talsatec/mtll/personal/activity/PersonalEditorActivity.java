/*
 * Lets the signed-in user edit their profile: nickname, gender, birthday, signature, industry and
 * region. onCreate fills the form and the int fields from UserId's current user. From then on the
 * int fields and signature are what gets sent, while nickname and birthday are read back from
 * their boxes. Touching a field opens either a picker dialog, whose answer returns through
 * ProfileHandler, or a text screen, whose answer returns to onActivityResult under request code 3.
 * The save button posts the form, and ProfileSaveCallback copies it into the user and closes the
 * screen only when the server answers code 0.
 */
package com.talsatec.mtll.personal.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.d.a.a.z;
import com.loopj.android.http.TextHttpResponseHandler;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.constant.IndustryCodes;
import com.talsatec.mtll.main.dialog.BirthdayPickerDialog;
import com.talsatec.mtll.main.dialog.IndustryPickerDialog;
import com.talsatec.mtll.main.dialog.RegionPickerDialog;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.main.user.UserId;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.nativecode.AddressData;
import com.talsatec.mtll.util.EventTracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * 我->编辑个人资料
 * 
 */
@TargetApi(12)
public class PersonalEditorActivity extends BaseActivity implements
		View.OnTouchListener {
	private TextView backView;
	private TextView titleView;
	private TextView saveView;
	EditText nicknameEdit;
	private RadioGroup genderGroup;
	EditText birthdayEdit;
	private TextView signatureView;
	EditText industryEdit;
	EditText addressEdit;

	/**
	 * 1 is male and anything else is shown as female; after onCreate only GenderChangeListener
	 * changes it.
	 */
	int gender;
	int industry;
	/**
	 * Holds province * 100 + city, both counted from 1, so values below 101 clamp to the first
	 * province and city index.
	 */
	int regionCode;
	int birthYear;
	int birthMonth;
	/**
	 * birthMonth is 1-12, not Calendar's 0-11.
	 */
	int birthDay;
	/**
	 * Never null: every assignment here falls back to the empty string.
	 */
	String signature = "";

	private Handler handler = new ProfileHandler(this);

	/**
	 * Reads text such as 1990/01/31 and returns null for null, empty or unparseable input instead
	 * of throwing.
	 */
	public static Date parseBirthday(String birthday) {
		Date date = null;

		if (birthday != null && birthday.length() != 0 && birthday != null) {
			try {
				SimpleDateFormat sdf_yyyy_mm_dd = new SimpleDateFormat(
						"yyyy/MM/dd");

				date = sdf_yyyy_mm_dd.parse(birthday);

			} catch (Exception parseException) {
			}
		}
		return date;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 serves both the nickname and the signature screen, and the type extra
		// tells them apart: 0 is the signature, and any other value, including a missing extra
		// (-1), is the nickname.
		if (requestCode == 3) {
			if (data != null) {
				if (data != null
						&& data.getIntExtra("type", -1) == 0) {
					// Null and empty both become empty, and the view then shows the not-set
					// placeholder.
					signature = data.getStringExtra("single_text") != null
							&& data.getStringExtra("single_text")
									.length() > 0 ? data
							.getStringExtra("single_text") : "";
					signatureView
							.setText((signature != null && signature.length() > 0) ? signature
									: "未设置");
				} else {
					// Only the box is updated; the nickname that gets saved is read from this box
					// at save time.
					nicknameEdit
							.setText(data
									.getStringExtra("single_text") != null ? data
									.getStringExtra("single_text")
									: "");
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ci_top_left_button_view:
			intent.setClass(this, PersonalActivity.class);
			// Result code 0 is Activity.RESULT_CANCELED, so the caller sees no save.
			setResult(0, intent);
			finish();
			break;

		case R.id.ci_top_right_button_view:
			// More than 30 characters only shows a toast and sends nothing, but the event below is
			// still logged.
			if (signature.length() > 30) {
				Toast.makeText(this, "签名最多为30个字哦.", Toast.LENGTH_SHORT)
						.show();
			} else {
				z params = new z();
				// time, md5, sdf_yyyyMMdd and sdf_BIRTHDAY come from the base class.
				String uid = UserId.getInstance().getUserId();
				String ts = time.format(System.currentTimeMillis());
				params.a("u", uid);
				params.a("ts", ts);
				// s is md5 of uid, ts and uid concatenated, so it differs for every timestamp.
				params.a("s", md5(uid + ts + uid));
				params.a("nn", nicknameEdit.getText().toString().trim());
				params.a("g", String.valueOf(gender));
				try {
					// The shown birthday is parsed in display format and resent in sdf_yyyyMMdd
					// form; if the box still holds the set-birthday placeholder, parsing throws
					// and bd is left out.
					params.a("bd", sdf_yyyyMMdd.format(sdf_BIRTHDAY.parse(birthdayEdit.getText().toString().trim())));
				} catch (Exception e) {
				}
				params.a("signature", signature);
				params.a("biz", String.valueOf(industry));
				params.a("bp", String.valueOf(regionCode));

				// The answer arrives in ProfileSaveCallback, and the screen stays open until then.
				MTApplication.getHttpClient().a(
						"http://sns.chatapp.example/usr/umui", params,
						new ProfileSaveCallback(this));
			}
			EventTracker.onEvent(this, "personal_details_save");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cl_item_personal_editor);
		backView = (TextView) findViewById(R.id.ci_top_left_button_view);
		titleView = (TextView) findViewById(R.id.ci_top_title_view);
		saveView = (TextView) findViewById(R.id.ci_top_right_button_view);
		nicknameEdit = (EditText) findViewById(R.id.cl_personal_editor_nickname);
		genderGroup = (RadioGroup) findViewById(R.id.cl_personal_editor_gender_group);
		birthdayEdit = (EditText) findViewById(R.id.cl_personal_editor_birthday);
		signatureView = (TextView) findViewById(R.id.cl_personal_editor_signature);
		industryEdit = (EditText) findViewById(R.id.cl_personal_editor_industry);
		addressEdit = (EditText) findViewById(R.id.cl_personal_editor_region);

		backView.setVisibility(View.VISIBLE);
		saveView.setVisibility(View.VISIBLE);

		saveView.setText("保存");
		titleView.setText("编辑个人资料");
		nicknameEdit.setText(UserId.getInstance().getNickname());
		// The radio listener is attached only at the end of onCreate, so this check doesn't fire
		// it and gender keeps the stored value, even one other than 1 or 2, until the user picks.
		gender = UserId.getInstance().getGender();
		if (gender == 1) {
			genderGroup.check(R.id.cl_personal_editor_gender_male);
		} else {
			genderGroup.check(R.id.cl_personal_editor_gender_female);
		}
		// With no birthday stored, the picker starts at 1990-01-01.
		if (UserId.getInstance().getBirthday() == null) {
			birthdayEdit.setText("请设置生日");
			birthYear = 1990;
			birthMonth = 1;
			birthDay = 1;
		} else {
			Date date = UserId.getInstance().getBirthday();
			birthdayEdit.setText(sdf_BIRTHDAY.format(date));
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			birthYear = calendar.get(Calendar.YEAR);
			// Calendar months run 0-11, hence the + 1.
			birthMonth = calendar.get(Calendar.MONTH) + 1;
			birthDay = calendar.get(Calendar.DAY_OF_MONTH);
		}
		signature = UserId.getInstance().getSignature() != null
				&& UserId.getInstance().getSignature().length() > 0 ? UserId
				.getInstance().getSignature() : "";
		signatureView.setText((signature != null && signature.length() > 0) ? signature
				: "未设置");
		industry = UserId.getInstance().getIndustryCode();
		industryEdit.setText(IndustryCodes.getName(industry));
		regionCode = UserId.getInstance().getRegionCode();
		// regionCode holds province * 100 + city, both counted from 1
		int province = regionCode / 100 - 1;
		if (province < 0) {
			province = 0;
		}
		int city = regionCode % 100 - 1;
		if (city < 0) {
			city = 0;
		}
		// If either lookup gives null, the region box stays empty.
		if (null != AddressData.getProvince(province)
				&& null != AddressData.getCity(province, city)) {
			// When the city name equals the province name, it is shown once instead of twice.
			if (AddressData.getProvince(province).equals(
					AddressData.getCity(province, city))) {
				addressEdit.setText(AddressData.getProvince(province));
			} else {
				addressEdit.setText(AddressData.getProvince(province)
						+ AddressData.getCity(province, city));
			}
		}

		backView.setOnClickListener(this);
		saveView.setOnClickListener(this);
		// The boxes get touch listeners rather than click listeners, so onTouch can consume each
		// touch before the box takes focus.
		birthdayEdit.setOnTouchListener(this);
		industryEdit.setOnTouchListener(this);
		addressEdit.setOnTouchListener(this);
		signatureView.setOnTouchListener(this);
		nicknameEdit.setOnTouchListener(this);
		genderGroup.setOnCheckedChangeListener(new GenderChangeListener(this));
	}

	/**
	 * 点击事件监听器
	 * 
	 * @param v
	 *            用户点击到的view对象
	 * @param event
	 *            点击事件对象
	 * @return 如果返回true，则系统认定本次点击事件已经结束。如果返回false，系统会继续处理该事件。
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts on ACTION_DOWN only; returning true for every event keeps the boxes from taking
		// focus, and the keyboard is hidden as well.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.cl_personal_editor_nickname:
				Intent intent = new Intent(this,
						PersonSingleTextActivity.class);
				// Type 1 makes onActivityResult treat the answer as the nickname, and request code
				// 3 must match the check there.
				intent.putExtra("type", 1);
				intent.putExtra("string", UserId.getInstance()
						.getNickname());
				startActivityForResult(intent, 3);
				break;
			case R.id.cl_personal_editor_birthday:
				// The dialog reports back through handler, with the birthday box's id as msg.what.
				new BirthdayPickerDialog(this, handler, v, birthYear,
						birthMonth, birthDay);
				break;
			case R.id.cl_personal_editor_signature:
				Intent intent2 = new Intent(this,
						PersonSingleTextActivity.class);
				intent2.putExtra("type", 0);
				intent2.putExtra("string", UserId.getInstance()
						.getSignature());
				startActivityForResult(intent2, 3);
				break;
			case R.id.cl_personal_editor_industry:
				new IndustryPickerDialog(this, v, handler,
						industry);
				break;
			case R.id.cl_personal_editor_region:
				// The picker gets the 1-based codes, not the clamped indexes computed in onCreate.
				new RegionPickerDialog(this, handler, v, regionCode / 100,
						regionCode % 100);
				break;
			}
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		return true;
	}


	/**
	 * Picker results: msg.what is the id of the field the picker was opened for; the birthday
	 * picker gives int[] {year, month (1-12), day} in obj, the industry picker the industry code in
	 * arg1, the region picker the province and city codes (from 1) in arg1 and arg2.
	 */
	static class ProfileHandler extends Handler {
		private final PersonalEditorActivity activity;

		ProfileHandler(PersonalEditorActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.cl_personal_editor_birthday:
				int[] date = (int[]) msg.obj;
				activity.birthYear = date[0];
				activity.birthMonth = date[1];
				activity.birthDay = date[2];
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				// The month goes back to 0-11, and clear() zeroes the time fields so only the date
				// is formatted.
				calendar.set(date[0], date[1] - 1, date[2]);
				activity.birthdayEdit.setText(activity.sdf_BIRTHDAY.format(calendar.getTime()));
				break;
			case R.id.cl_personal_editor_industry:
				activity.industry = msg.arg1;
				activity.industryEdit.setText(IndustryCodes.getName(msg.arg1));
				break;
			case R.id.cl_personal_editor_region:
				// Builds the same code that onCreate decodes; for example, arg1 12 and arg2 3 give
				// 1203.
				activity.regionCode = msg.arg1 * 100 + msg.arg2;
				// Uses the same clamping as onCreate, so a code of 0 picks the first entry.
				String province = AddressData.getProvince(Math.max(msg.arg1 - 1, 0));
				String city = AddressData.getCity(Math.max(msg.arg1 - 1, 0), Math.max(msg.arg2 - 1, 0));
				activity.addressEdit.setText(province != null && province.equals(city) ? province : province + city);
				break;
			}
		}
	}

	/** Answer of umui: code 0 means saved; the signed-in user then takes the new values and the page closes. */
	static class ProfileSaveCallback extends TextHttpResponseHandler {
		private final PersonalEditorActivity activity;

		ProfileSaveCallback(PersonalEditorActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			// Stays -1 when the JSON can't be parsed or has no code, and -1 counts as failure.
			int code = -1;
			try {
				code = new JSONObject(responseString).optInt("code", -1);
			} catch (Exception e) {
			}
			if (code != 0) {
				Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// The user is updated only after the server accepts, using the form as it is at that
			// moment.
			UserInfo user = UserId.getInstance();
			user.setNickname(activity.nicknameEdit.getText().toString().trim());
			user.setGender(activity.gender);
			try {
				// If the box holds the placeholder, parse throws and the stored birthday is kept.
				user.setBirthday(activity.sdf_BIRTHDAY.parse(activity.birthdayEdit.getText().toString().trim()));
			} catch (Exception e) {
			}
			user.setSignature(activity.signature);
			user.setIndustryId(activity.industry);
			user.setRegionCode(activity.regionCode);
			UserManager.saveCurrentUser();
			Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
			// RESULT_OK tells the caller a save happened, whereas the back button gives 0.
			activity.setResult(RESULT_OK);
			activity.finish();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			// The form stays open with its edits, so saving can be tried again.
			Toast.makeText(activity, "保存失败，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

	/** Gender: 1 male, 2 female. */
	static class GenderChangeListener implements RadioGroup.OnCheckedChangeListener {
		private final PersonalEditorActivity activity;

		GenderChangeListener(PersonalEditorActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any checked id other than the male button counts as female.
			activity.gender = checkedId == R.id.cl_personal_editor_gender_male ? 1 : 2;
		}
	}
}
