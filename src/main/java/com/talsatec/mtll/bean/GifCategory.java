/*
 * A plain holder with one public field and no behaviour.
 */
package com.talsatec.mtll.bean;

/** A tab of the GIF page: the category title the page searches for. */
public class GifCategory {

	public String title;
}
