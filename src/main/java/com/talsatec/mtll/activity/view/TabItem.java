/*
 * Immutable pair; name is the key addButton(String) matches and the string the dialog listener
 * receives.
 */
package com.talsatec.mtll.activity.view;

/** One share target of the SaveDialog table: its button name and icon. */
public class TabItem {
	public final String name;
	public final int iconRes;

	public TabItem(String name, int iconRes) {
		this.name = name;
		this.iconRes = iconRes;
	}
}
