/*
 * Builds the page list on the first getPages call and gives every later caller that same list. The
 * class lock on getPages keeps two first calls from building it twice. Each page pairs one of the
 * arrays below with a drawable icon.
 */
package com.talsatec.mtll.main.emoji;

import com.talsatec.mtll.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The emoji pages of the chat panels, in tab order. */
public class EmojiPageRegistry {

	/**
	 * Forty entries, each the text of one emoji. Some are a single char escape and others a
	 * surrogate pair, so an entry is 1 or 2 chars long.
	 */
	private static final String[] FACES = { "\uD83D\uDE00", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE03",
			"\uD83D\uDE04", "\uD83D\uDE05", "\uD83D\uDE06", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0B",
			"\uD83D\uDE0D", "\uD83D\uDE18", "\uD83D\uDE1C", "\uD83D\uDE1D", "\uD83D\uDE0E", "\uD83D\uDE0F",
			"\uD83D\uDE12", "\uD83D\uDE14", "\uD83D\uDE1E", "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE20",
			"\uD83D\uDE21", "\uD83D\uDE31", "\uD83D\uDE33", "\uD83D\uDE34", "\uD83D\uDE37", "\uD83D\uDE44",
			"\uD83D\uDE2E", "\uD83D\uDE30", "\uD83D\uDE2A", "\uD83D\uDE07", "\uD83D\uDE08", "\uD83D\uDC7B",
			"\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\u270C", "\uD83D\uDCAA" };

	/**
	 * Twenty entries for the second page, in the same form as FACES.
	 */
	private static final String[] THINGS = { "\u2764", "\uD83D\uDC94", "\uD83C\uDF39", "\uD83C\uDF40",
			"\uD83C\uDF89", "\uD83C\uDF82", "\uD83C\uDF7A", "\u2615", "\uD83C\uDF49", "\uD83C\uDF4E",
			"\u2600", "\uD83C\uDF19", "\u2B50", "\u26A1", "\u2744", "\uD83D\uDD25", "\uD83D\uDCA9",
			"\uD83D\uDC36", "\uD83D\uDC31", "\uD83D\uDC37" };

	private static List<EmojiPageData> pages;

	public static synchronized List getPages() {
		if (pages == null) {
			List<EmojiPageData> list = new ArrayList<EmojiPageData>();
			list.add(new EmojiPageData(EmojiPageData.TYPE_RESOURCE, R.drawable.social_emoji_faces, null,
					Collections.unmodifiableList(Arrays.asList(FACES))));
			list.add(new EmojiPageData(EmojiPageData.TYPE_RESOURCE, R.drawable.social_emoji_things, null,
					Collections.unmodifiableList(Arrays.asList(THINGS))));
			// The outer list and each page's emoji list are all unmodifiable, so a caller that
			// adds or removes gets an UnsupportedOperationException.
			pages = Collections.unmodifiableList(list);
		}
		return pages;
	}
}
