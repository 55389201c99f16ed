/*
 * A mutable record; both times start at 0 and nothing here checks that start precedes end or
 * compares them with the clock.
 */
package com.talsatec.mtll.model;

/** A start-screen picture and the time span (ms) it is shown in. */
public class SplashAd {

	private String imageUrl;
	private long startTime;
	private long endTime;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
