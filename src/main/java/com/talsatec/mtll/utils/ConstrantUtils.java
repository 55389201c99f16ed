/*
 * Holds one shared timing value: the minimum loading-animation time, 600 ms.
 */
package com.talsatec.mtll.utils;

public class ConstrantUtils {

	public static final int ANIMATION_LOADING_MIN_DURATION   = 600;  // 加载最少需要的时间 millisecond
	
}
