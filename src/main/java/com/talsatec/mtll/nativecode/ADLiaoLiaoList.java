/*
 * Holds five raw, untyped lists of ads, grouped as main, around, chat, temlist and comics. Each
 * list is null until its setter runs, and each setter stores the caller's list object itself.
 */
package com.talsatec.mtll.nativecode;

import java.util.List;

public class ADLiaoLiaoList {
	private List			main;
	private List			around;
	private List			chat;
	private List			temlist;
	private List			comics;
	
	public List getAround() {
		return around;
	}
	public List getChat() {
		return chat;
	}
	public List getMain() {
		return main;
	}
	public List getTemlist() {
		return temlist;
	}
	public void setAround(List around) {
		this.around = around;
	}
	public void setChat(List chat) {
		this.chat = chat;
	}
	public void setMain(List main) {
		this.main = main;
	}
	public void setTemlist(List temlist) {
		this.temlist = temlist;
	}
	public List getComics() {
		return comics;
	}
	public void setComics(List comics) {
		this.comics = comics;
	}
	
	
}
