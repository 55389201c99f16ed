/*
 * Checks MosaicView.pixelate on a 45x30 gradient in which every pixel differs, so each output
 * colour shows which source pixel a cell copied.
 */
package com.talsatec.mtll.view.mosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicViewTest {

	@Test
	public void cellsAre20PixelsFilledWithTheirCentrePixel() {
		Bitmap source = Bitmap.createBitmap(45, 30, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 45; x++)
			for (int y = 0; y < 30; y++)
				source.setPixel(x, y, Color.rgb(x * 5, y * 8, 100));
		Bitmap mosaic = MosaicView.pixelate(source);
		// The first cell covers 0..19 in both directions and takes pixel 10,10, so its far corner
		// 19,19 gets the same colour.
		assertEquals(source.getPixel(10, 10), mosaic.getPixel(0, 0));
		assertEquals(source.getPixel(10, 10), mosaic.getPixel(19, 19));
		assertEquals(source.getPixel(30, 10), mosaic.getPixel(20, 0));
		// The last row of cells covers only rows 20..29, so its centre row 30 lies past the
		// picture.
		assertEquals(source.getPixel(10, 29), mosaic.getPixel(0, 20)); // bottom cell: centre clamped to the last row
		// Columns 40..44 form a partial cell whose centre column 50 lies past the right edge.
		assertEquals(source.getPixel(44, 29), mosaic.getPixel(44, 29)); // last 5-px column: clamped to the last column
	}

	@Test
	public void tooSmallPicturesGetNoMosaic() {
		// A 9-pixel width is refused with null even though the height is 30.
		assertNull(MosaicView.pixelate(Bitmap.createBitmap(9, 30, Bitmap.Config.ARGB_8888)));
	}
}
