/*
 * Checks the nearby filter screen. Time and gender radio buttons, an industry list dialog and a
 * region dialog set the screen's fields, and only the confirm button writes them to the
 * preferences. The time and gender extras preselect buttons, and the back button leaves stored
 * values unchanged.
 */
package com.talsatec.mtll.nearman.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.nativecode.AddressData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The nearby filter: what is picked is stored in the "sss" preferences that NearManFragment reads. */
@RunWith(RobolectricTestRunner.class)
public class ScreeningActivityTest {

    /**
     * Time is given in minutes and gender as a code from 0 to 2, the same values the radio buttons
     * set.
     */
    private ScreeningActivity open(int time, int gender) {
        Intent intent = new Intent().putExtra("time", time).putExtra("gender", gender);
        return Robolectric.buildActivity(ScreeningActivity.class, intent).setup().get();
    }

    @Test
    public void confirmStoresThePickedFilter() {
        ScreeningActivity activity = open(15, 0);
        ((RadioButton) activity.findViewById(R.id.svc_2)).performClick();
        ((RadioButton) activity.findViewById(R.id.svc_5)).performClick();
        activity.findViewById(R.id.nearman_screening_industry).performClick();
        // Index 2 is stored as business 3, so the stored industry is one-based.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // the third industry
        activity.findViewById(R.id.nearman_screening_city).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the region dialog's work finishes before the filter is
        // confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming writes every picked value together and finishes with RESULT_OK.
        activity.findViewById(2131230936).performClick();

        SharedPreferences sss = activity.getSharedPreferences("sss", 0);
        // svc_2 gives 60 minutes and svc_5 gives gender 2, matching the button table in the third
        // test.
        assertEquals(60, sss.getInt("time", -1));
        assertEquals(2, sss.getInt("sex", -1));
        assertEquals(3, sss.getInt("business", -1));
        assertEquals(1, sss.getInt("provice", -1)); // the region picker opens on the first province and city
        assertEquals(101, sss.getInt("city", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The city field shows the name for province 0, city 0, the picker's starting entry.
        assertEquals(AddressData.getCity(0, 0), ((TextView) activity.findViewById(R.id.nearman_screening_city)).getText().toString());
    }

    @Test
    public void theGivenFilterIsCheckedOnOpening() {
        // 1440 minutes preselects svc_3, and gender 1 preselects sv_6.
        ScreeningActivity activity = open(60 * 24, 1);
        assertTrue(((RadioButton) activity.findViewById(R.id.svc_3)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.sv_6)).isChecked());
    }

    @Test
    public void eachTimeAndGenderButtonSetsItsValue() {
        ScreeningActivity activity = open(15, 2);
        int[] timeIds = {R.id.svc_1, R.id.svc_2, R.id.svc_3, R.id.svc_4};
        // One entry per button: 15 minutes, one hour, one day and three days. activity.time is
        // read right after each click.
        int[] minutes = {15, 60, 1440, 4320};
        for (int i = 0; i < timeIds.length; i++) {
            ((RadioButton) activity.findViewById(timeIds[i])).performClick();
            assertEquals(minutes[i], activity.time);
        }
        // Gender buttons in this order give 0, 1 and 2, so svc_7 is 0 and svc_5 is 2.
        int[] genderIds = {R.id.svc_7, R.id.sv_6, R.id.svc_5};
        for (int i = 0; i < genderIds.length; i++) {
            ((RadioButton) activity.findViewById(genderIds[i])).performClick();
            assertEquals(i, activity.gender);
        }
    }

    @Test
    public void backLeavesTheStoredFilterAlone() {
        ScreeningActivity activity = open(15, 0);
        // 4320 is stored first as a marker; picking 15 minutes and then leaving must not overwrite
        // it.
        activity.getSharedPreferences("sss", 0).edit().putInt("time", 4320).commit();
        ((RadioButton) activity.findViewById(R.id.svc_1)).performClick();
        activity.findViewById(2131230935).performClick();
        assertEquals(4320, activity.getSharedPreferences("sss", 0).getInt("time", -1));
        assertTrue(activity.isFinishing());
    }
}
