/*
 * Loads each bar animation, jumps to its end and checks the final vertical offset: hiding
 * animations leave a bar 100 px off screen, showing ones bring it back to 0.
 */
package com.talsatec.mtll;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The picture viewers' bars (TemplateInfoActivity, DealMainActivity, ImageZooActivity,
 * ChatPageSelectImgLookActivity): 2130968596/2130968597 hide the top/bottom bar, 2130968595/2130968594 bring it back.
 */
@RunWith(RobolectricTestRunner.class)
public class BarSlideAnimationsTest {

    /** The y offset at which the animation leaves a bar 100 px high. */
    private static float endY(int id) {
        Animation animation = AnimationUtils.loadAnimation(RuntimeEnvironment.getApplication(), id);
        // Sizes of 100 for the view and its parent make any relative translation come out in round
        // pixels.
        animation.initialize(100, 100, 100, 100);
        animation.setStartTime(0);
        Transformation end = new Transformation();
        // A time long after the start, so the transformation read is the one left at the end.
        animation.getTransformation(10_000, end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        // MTRANS_Y is the translation-y slot of the 3 x 3 values.
        return values[Matrix.MTRANS_Y];
    }

    @Test
    public void hidingMovesTheBarsOffTheScreenAndShowingBringsThemBack() {
        // Top bar upward (negative), bottom bar downward; 0.01 absorbs float rounding.
        assertEquals(-100f, endY(2130968596), 0.01f);
        assertEquals(100f, endY(2130968597), 0.01f);
        assertEquals(0f, endY(2130968595), 0.01f);
        assertEquals(0f, endY(2130968594), 0.01f);
    }
}
