/*
 * A mutable record of one channel entry: name, type and data key start empty, the three display
 * flags start false, and only the setters change them.
 */
package com.talsatec.mtll.model;

/**
 * One entry ("词条") of the picture channel strip, a row of the classes table. type -1 is a live
 * room list; otherwise the sourceType ("mt", "bd", "data", or joined with "|") says where its
 * pictures come from.
 */
public class ChannelInfo {

	private String name;
	private int type;
	/**
	 * Starts as "mt", so an entry whose source is never set takes its pictures from "mt".
	 */
	private String sourceType = "mt";
	private String dataKey;
	private boolean selected;
	private boolean fixed;
	private boolean highlighted;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSourceType() {
		return sourceType;
	}

	/**
	 * The setter of sourceType despite its shorter name; a joined value such as "mt|bd" is stored
	 * unsplit.
	 */
	public void setSource(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
}
