/*
 * Asks for a new entry name and returns it to the caller as the text extra with RESULT_OK. ok()
 * trims the input, drops newlines, and rejects empty text, text over 20 characters and names
 * already in the classes table, each with a toast that keeps the screen open. On success it hides
 * the keyboard and finishes; cancel() finishes without a result. The keyboard is opened 200 ms
 * after creation.
 */
package com.talsatec.mtll.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.data.AppDatabase;

public class ClassesAddActivity extends SuperActivity {
	/**
	 * Limit in chars, checked after trimming; e.g. 20 characters pass and 21 are rejected.
	 */
	private final int maxLength = 20;
	AutoCompleteTextView inputText;

	/**
	 * The half-second pause runs on the UI thread before finish(); no result is set, so the caller
	 * receives RESULT_CANCELED.
	 */
	public void cancel(View view) {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		finish();
	}

	public void ok(View view) {
		String allString = inputText.getText().toString().trim();
		// Trimming comes first, so only inner newlines are removed here; e.g. " a\nb " becomes
		// "ab".
		allString = allString.replace("\n", "");

		if (allString == null || allString.length() == 0) {
			Toast.makeText(this, "你什么都没有写哦！", Toast.LENGTH_SHORT).show();
		} else {
			int count = allString.length();
			if (count > maxLength) {
				String msg = "最多允许输入" + "" + maxLength + "个字符";

				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			} else {
				boolean selectedFindByPrefix = false;
				try {
					AppDatabase database = MTApplication.getImageLoader();
					// The name is bound as a parameter and matched exactly; count(*) always yields
					// one row, so moveToFirst reaches it.
					String sql = "select count(*) from classes where name=?";
					Cursor cursor = database.db.rawQuery(sql,
							new String[] { allString });
					cursor.moveToFirst();
					int found = cursor.getInt(0);
					cursor.close();
					selectedFindByPrefix = found > 0;
				} catch (Exception e) {
					Toast.makeText(this, "不能输入错误字符哦:)", Toast.LENGTH_SHORT).show();
					return;
				}

				if (selectedFindByPrefix) {
					Toast.makeText(this, "分类中已经存在了呢:)", Toast.LENGTH_SHORT).show();

					return;
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);

				Intent it = new Intent();
				it.putExtra("text", allString);
				setResult(RESULT_OK, it);
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_classes_add);

		inputText = ((AutoCompleteTextView) findViewById(R.id.keywordView));

		// The delay gives the window time to appear before focus and the keyboard are requested.
		new Handler().postDelayed(new ShowKeyboardRunnable(this), 200L);
	}

	// Focuses the input and opens the soft keyboard on it.
	static class ShowKeyboardRunnable implements Runnable {
		final ClassesAddActivity activity;

		ShowKeyboardRunnable(ClassesAddActivity activity) {
			this.activity = activity;
		}

		public void run() {
			activity.inputText.requestFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(activity.inputText, 0);
		}
	}
}
