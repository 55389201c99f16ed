/*
 * Plain holder for one ad entry with every field kept as a string; compare the format field with
 * the FORMAT_ constants, where "3" marks a web page and "4" an APK download.
 */
package com.talsatec.mtll.nativecode;

public class ADLiaoLiaoInfo {
	/** 网页 */
	public static final String FORMAT_WEBPAGE = "3";
	public static final String FORMAT_APK_DOWNLOAD = "4";
	
	private String id;
	private String format;
	private String index;
	private String ts;
	private String pkg;
	
	public String getFormat() {
		return format;
	}
	public String getId() {
		return id;
	}
	public String getIndex() {
		return index;
	}
	public String getPkg() {
		return pkg;
	}
	public String getTs() {
		return ts;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setIndex(String index) {
		this.index = index;
	}
	public void setPkg(String pkg) {
		this.pkg = pkg;
	}
	public void setTs(String ts) {
		this.ts = ts;
	}
	
	
}
