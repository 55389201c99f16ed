/*
 * Holds an ad list and a template list, both created empty so neither getter returns null before a
 * setter runs.
 */
package com.talsatec.mtll.nativecode;

import java.util.ArrayList;
import java.util.List;

public class MeiTuList {

	private List			adList	= new ArrayList();
	private List			templates	= new ArrayList();
	
	public List getAdList() {
		return adList;
	}
	public List getTemplates() {
		return templates;
	}
	public void setAdList(List adList) {
		this.adList = adList;
	}
	public void setTemplates(List templates) {
		// Appends to the kept list instead of replacing it, so repeated calls accumulate
		// templates; a null argument throws NullPointerException.
		this.templates.addAll(templates);
	}
	
}
