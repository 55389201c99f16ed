/*
 * Plain holder for one template. GifSearcher.loadList fills id, format, version, extFlag and
 * styleId from JSON through Gson, which sets the fields by name, and then sets position to the
 * element's index.
 */
package com.talsatec.mtll.data.model;

/**
 * A template: its id, format (0 chat picture, 1 effects, 2 GIF...), version and flags, the style
 * variant and its place in the list it came in.
 */
public class TemplateItem {

	private int id;
	private int format;
	private int version;
	private int extFlag;
	private int styleId;
	private int position;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getExtFlag() {
		return extFlag;
	}

	public void setExtFlag(int extFlag) {
		this.extFlag = extFlag;
	}

	/**
	 * Returns styleId; the setter for the same field is setStyleId.
	 */
	public int getVariant() {
		return styleId;
	}

	public void setStyleId(int styleId) {
		this.styleId = styleId;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
