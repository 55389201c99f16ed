/*
 * Only a public mutable name, starting null; CategoryItem adds a key to it.
 */
package com.talsatec.mtll.model;

/** A tab of a category strip: its shown name. */
public class TabInfo {

	public String name;
}
