/*
 * Builds a new list on every call, one FontInfo per entry of BitmapUtils.typefaceUrls in that
 * order, with only its URL set. Callers may change the list without affecting the next call.
 */
package com.talsatec.mtll.main.fonts;

import com.talsatec.mtll.model.FontInfo;
import com.talsatec.mtll.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/** The typefaces the word-art editor offers: the downloadable ones, in their offered order. */
public class FontRepository {

	public static List<FontInfo> getFonts() {
		List<FontInfo> fonts = new ArrayList<FontInfo>();
		for (String url : BitmapUtils.typefaceUrls) {
			FontInfo font = new FontInfo();
			font.setFontUrl(url);
			fonts.add(font);
		}
		return fonts;
	}
}
