/*
 * Plain holder with public fields; SceneStore stores and restores every field except items and
 * newCount, and items starts as an empty raw list.
 */
package com.talsatec.mtll.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of ClassifyItems: its title and items, and for scene categories the mode, origin
 * ("0" configured, "1".."3" user made), place and download data.
 */
public class ClassifyCategory {

	public String title;
	public List items = new ArrayList();
	public String mode;
	public String origin;
	public int position;
	public int total;
	public int limit;
	public int newCount;
	public String iconUrl;
	public String downloadUrl;
}
