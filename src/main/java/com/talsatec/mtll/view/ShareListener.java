package com.talsatec.mtll.view;

/**
 * Told what to share: by the ShareDialog when a platform is picked, and by the screen itself when
 * it hands the picture back to an app that asked for one instead of showing the dialog.
 */
public interface ShareListener {

	/** A platform of the dialog was picked, by the name it was added under ("QQ", "Download"...). */
	void onShare(String platform);

	/** The picture goes back to the app that asked for it. */
	void onShare();
}
