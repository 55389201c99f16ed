/*
 * items starts as an empty raw List, so a new holder lists nothing rather than null; setItems
 * stores whatever list it is given.
 */
package com.talsatec.mtll.model;

import java.util.ArrayList;
import java.util.List;

/** A page of list items and the extra data (paging token) that came with it. */
public class ItemHolder {

	private List items = new ArrayList();
	private String extra;

	public List getItems() {
		return items;
	}

	public void setItems(List items) {
		this.items = items;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
