/*
 * A Serializable bag of picture fields with a getter and setter each; all fields are primitives or
 * Strings, so a whole item, including the public checked flag, survives Java serialization.
 * Nothing here links the fields: type, format and the limits are plain ints that read 0 until set.
 */
package com.talsatec.mtll.model;

import java.io.Serializable;

/**
 * A picture the screens hand around: a local file (type 3), a template or a GIF, with the template
 * data the editor needs (words, input limits, format) and the selection state of the pickers.
 * Favourites are stored from these (DataCache).
 */
public class ImageItem implements Serializable {

	private int id;
	private String path;
	/**
	 * A second path stored separately; setting path does not change it.
	 */
	private String originalPath;
	private String text;
	private String title;
	private int templateId;
	private int styleId;
	private int sourceId;
	private String initText;
	private String tpName;
	private String words;
	private String tag;
	private int type;
	private int format;
	/**
	 * Two separate limits: setInputMax and setMaxLength write different fields and neither clamps
	 * the other.
	 */
	private int inputMax;
	private int maxLength;
	private int no;
	private int width;
	private int height;
	private int index;
	/** Ticked in a multi-select list (the gallery's edit mode, the chat image pickers). */
	public boolean checked;

	/** Row id in the favorites table; 0 for an item that was never stored. */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getOriginalPath() {
		return originalPath;
	}

	public void setOriginalPath(String originalPath) {
		this.originalPath = originalPath;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public int getStyleId() {
		return styleId;
	}

	public void setStyleId(int styleId) {
		this.styleId = styleId;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	/** The words a template starts with. */
	public String getInitText() {
		return initText;
	}

	public void setInitText(String initText) {
		this.initText = initText;
	}

	public String getTpName() {
		return tpName;
	}

	public void setTpName(String tpName) {
		this.tpName = tpName;
	}

	public String getWords() {
		return words;
	}

	public void setWords(String words) {
		// Separate from initText; setting words leaves the starting text unchanged.
		this.words = words;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public int getInputMax() {
		return inputMax;
	}

	public void setInputMax(int inputMax) {
		this.inputMax = inputMax;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	/**
	 * 0 until set; this class never reads the picture to learn its size.
	 */
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * A plain int set by callers; nothing here keeps it matching the item's place in a list.
	 */
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
