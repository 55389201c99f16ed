/*
 * A serializable holder of seven int filter values, all zero by default and again after reset. The
 * setters store values as given with no range check, so a minimum age above the maximum passes
 * through unchanged.
 */
package com.talsatec.mtll.bean;

import java.io.Serializable;

/**
 * The filter of the nearby-people list: gender (0 all), last active time, business, age range and
 * birth place (province, city; 0 for any).
 */
public class ScreenParams implements Serializable {

	private int sex;
	private int time;
	private int business;
	private int minAge;
	private int maxAge;
	private int province;
	private int city;

	public void reset() {
		sex = 0;
		time = 0;
		business = 0;
		minAge = 0;
		maxAge = 0;
		province = 0;
		city = 0;
	}

	/**
	 * Returns the sex field. There is no getSex, and province and city have no getters of their
	 * own.
	 */
	public int getGender() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getBusiness() {
		return business;
	}

	public void setBusiness(int business) {
		this.business = business;
	}

	public int getMinAge() {
		return minAge;
	}

	public void setMinAge(int minAge) {
		this.minAge = minAge;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public void setProvince(int province) {
		this.province = province;
	}

	public void setCity(int city) {
		this.city = city;
	}

	/** The most precise place chosen: the city when one is set, else the province. */
	public int getBirthPlace() {
		// For example, province 11 with city 0 gives 11; once city is set to 1101, the city wins
		// over the province.
		return city != 0 ? city : province;
	}
}
