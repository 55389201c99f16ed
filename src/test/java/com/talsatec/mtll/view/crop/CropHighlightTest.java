/*
 * Checks the crop box on a 200x100 picture shown at twice its size: what a touch hits, and how
 * moves and growth are clamped to the picture, with and without a kept ratio.
 */
package com.talsatec.mtll.view.crop;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CropHighlightTest {

	private CropHighlight box(boolean keepRatio) {
		CropHighlight box = new CropHighlight(new View(RuntimeEnvironment.getApplication()));
		Matrix twice = new Matrix();
		twice.setScale(2F, 2F); // the 200x100 bitmap is shown at 400x200
		box.setup(twice, new Rect(0, 0, 200, 100), new RectF(50, 25, 100, 75), keepRatio);
		return box;
	}

	@Test
	public void hitsAndMovesStayInsideThePicture() {
		CropHighlight box = box(false);
		// Screen point 150,100 is bitmap point 75,50, the crop's centre; 390,190 is bitmap point
		// 195,95, outside the crop.
		assertEquals(CropHighlight.MOVE, box.getHit(150, 100));
		assertEquals(CropHighlight.GROW_NONE, box.getHit(390, 190));
		box.handleMotion(CropHighlight.MOVE, 1000, 0); // far right: stops at the edge
		// The 50-wide box stops when its right side reaches 200, so it spans 150..200; the drawn
		// rect is that span doubled.
		assertEquals(new Rect(150, 25, 200, 75), box.getCropRect());
		assertEquals(new Rect(300, 50, 400, 150), box.drawRect);
	}

	@Test
	public void growingKeepsTheRatioAndNeverPassesThePicture() {
		CropHighlight box = box(true);
		box.handleMotion(CropHighlight.GROW_RIGHT_EDGE, 20, 0); // 10 bitmap px each side
		// The square grows evenly about its centre 75,50, from 50 to 70 pixels each way.
		assertEquals(new Rect(40, 15, 110, 85), box.getCropRect());
		box.handleMotion(CropHighlight.GROW_RIGHT_EDGE, 1000, 0);
		// The height stops at the picture's 100 rows, and the kept square ratio holds the width to
		// 100 as well.
		assertEquals(100, box.getCropRect().height());
		assertEquals(100, box.getCropRect().width());
	}
}
