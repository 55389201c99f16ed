/*
 * Inflates the palette layout once and collects its three seek bars in a list for the screen to
 * listen to.
 */
package com.talsatec.mtll.view.DealImage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.talsatec.mtll.R;

import java.util.ArrayList;

/**
 * The colour-adjustment panel of the editors: three seek bars, hue, saturation and lightness
 * (ids widgets_palette_hue / _saturation / _lightness), each 0..255 starting in the middle
 * (127 = unchanged). The screen puts getView() in its pop-up and listens to getSeekBars().
 */
public class PaletteView {
	private final View view;
	private final ArrayList<SeekBar> seekBars = new ArrayList<SeekBar>();

	public PaletteView(Context context) {
		// With a null parent, the layout parameters of the XML root are not applied.
		view = LayoutInflater.from(context).inflate(R.layout.widgets_palette, null);
		seekBars.add((SeekBar) view.findViewById(R.id.widgets_palette_hue));
		seekBars.add((SeekBar) view.findViewById(R.id.widgets_palette_saturation));
		// The list order is hue, saturation, lightness, so indices 0, 1 and 2 identify the bars.
		seekBars.add((SeekBar) view.findViewById(R.id.widgets_palette_lightness));
	}

	public View getView() {
		return view;
	}

	public ArrayList<SeekBar> getSeekBars() {
		// The list itself is returned, not a copy.
		return seekBars;
	}
}
