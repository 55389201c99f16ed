/*
 * Three URLs for one font, all null until the setters fill them; no download state is kept here.
 */
package com.talsatec.mtll.model;

/** A downloadable typeface of the words editor: its preview images and the font file. */
public class FontInfo {

	private String thumbUrl;
	private String downloadThumbUrl;
	private String fontUrl;

	/** Preview shown while the font is not on the device. */
	public String getThumbUrl() {
		return thumbUrl;
	}

	/** Preview shown once the font is downloaded. */
	public String getDownloadThumbUrl() {
		return downloadThumbUrl;
	}

	/**
	 * The font file itself, as opposed to the two preview images.
	 */
	public String getFontUrl() {
		return fontUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setDownloadThumbUrl(String downloadThumbUrl) {
		this.downloadThumbUrl = downloadThumbUrl;
	}

	public void setFontUrl(String fontUrl) {
		this.fontUrl = fontUrl;
	}
}
