/*
 * Wraps a fixed UserInfo with a pick flag that starts false and can only be set, never cleared,
 * through select.
 */
package com.talsatec.mtll.main.model;

/** A friend in the group member picker, and whether it is picked. */
public class ContactItem {

	private final UserInfo user;
	private boolean selected;

	public ContactItem(UserInfo user) {
		this.user = user;
	}

	public UserInfo getUser() {
		return user;
	}

	public boolean isSelected() {
		return selected;
	}

	public void select() {
		selected = true;
	}
}
