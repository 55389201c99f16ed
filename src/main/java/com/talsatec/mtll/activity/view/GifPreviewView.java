/*
 * Adds nothing to ImageView: both constructors pass straight through, the second being the one
 * layout inflation uses with XML attributes.
 */
package com.talsatec.mtll.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The GIF preview of the classify screen; the screen only holds it as a field. */
public class GifPreviewView extends ImageView {

	public GifPreviewView(Context context) {
		super(context);
	}

	public GifPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
