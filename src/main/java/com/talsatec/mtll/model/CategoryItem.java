/*
 * Adds a public key string to the tab name inherited from TabInfo; both start null.
 */
package com.talsatec.mtll.model;

/** A category tab that also knows the key its page loads by. */
public class CategoryItem extends TabInfo {

	public String key;
}
