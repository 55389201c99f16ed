/*
 * Checks that ResourceHelper resolves resources by name. getInstance returns the same object for
 * the same context, and an id name gives the same value as the generated R field. An unknown
 * layout name gives 0, and lookups still resolve after clean().
 */
package com.talsatec.mtll.adt.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.talsatec.mtll.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {

    @Test
    public void resourcesAreFoundByName() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceHelper helper = ResourceHelper.getInstance(context);
        assertSame(helper, ResourceHelper.getInstance(context));
        assertEquals(R.id.typeface_btn_1, helper.getId("typeface_btn_1"));
        assertEquals(0, helper.getLayout("no_such_layout"));
        helper.clean();
        assertEquals(R.id.typeface_btn_2, helper.getId("typeface_btn_2"));
    }
}
