/*
 * Builds and shows the dialog from the constructor alone and keeps nothing afterwards. A province
 * change refills the city wheel through showCities, and the positive button is the only way a
 * choice gets back to the caller, as a Message to the handler. Both wheels hold 0-based indexes
 * into AddressData's arrays, so codes are shifted by one on the way in and on the way out.
 */
package com.talsatec.mtll.main.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.talsatec.mtll.nativecode.AddressData;

/**
 * Province and city wheels side by side (AddressData's lists), opened at once on the given
 * province and city codes (counted from 1; 0 = none yet). "确定" sends the handler a message
 * whose what is the id of the tapped view, arg1 the province code and arg2 the city code.
 */
public class RegionPickerDialog {

	public RegionPickerDialog(Activity activity, final Handler handler, final View anchor, int province, int city) {
		final String[] provinces = AddressData.getProvinceArray();
		final NumberPicker provincePicker = new NumberPicker(activity);
		final NumberPicker cityPicker = new NumberPicker(activity);
		provincePicker.setMinValue(0);
		provincePicker.setMaxValue(provinces.length - 1);
		provincePicker.setDisplayedValues(provinces);
		// The province code becomes an index and is clamped. Code 0 (none) gives -1 and so the
		// first province, and a code past the list gives the last province. For example, code 3
		// opens index 2.
		provincePicker.setValue(Math.max(0, Math.min(province - 1, provinces.length - 1)));
		// City code 0 likewise becomes index 0, and showCities clamps an index that is too large
		// to the province's last city.
		showCities(cityPicker, provincePicker.getValue(), Math.max(0, city - 1));
		provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// A newly chosen province always starts at its first city.
				showCities(cityPicker, newVal, 0);
			}
		});
		LinearLayout wheels = new LinearLayout(activity);
		wheels.addView(provincePicker, new LinearLayout.LayoutParams(0, -2, 1F));
		wheels.addView(cityPicker, new LinearLayout.LayoutParams(0, -2, 1F));
		new AlertDialog.Builder(activity).setView(wheels)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Indexes go back to codes here, so index 0 is sent as 1 and the handler
						// never gets 0.
						Message.obtain(handler, anchor.getId(), provincePicker.getValue() + 1,
								cityPicker.getValue() + 1).sendToTarget();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * AddressData's city list must hold one String[] per province, at the same index as that
	 * province in the province array.
	 */
	static void showCities(NumberPicker cityPicker, int provinceIndex, int cityIndex) {
		String[] cities = (String[]) AddressData.getCityArrayList().get(provinceIndex);
		// The old names are cleared before the range changes, so the previous province's array is
		// never paired with the new max value.
		cityPicker.setDisplayedValues(null);
		cityPicker.setMinValue(0);
		cityPicker.setMaxValue(cities.length - 1);
		cityPicker.setDisplayedValues(cities);
		cityPicker.setValue(Math.min(cityIndex, cities.length - 1));
	}
}
