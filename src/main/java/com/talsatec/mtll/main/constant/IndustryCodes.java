/*
 * Maps a profile industry code to its display name through a fixed table.
 */
package com.talsatec.mtll.main.constant;

/**
 * The industries a user can name in the profile, by code: 1 is the first; 0 (none) and codes past
 * the last have no name ("").
 */
public class IndustryCodes {

	private static final String[] NAMES = { "计算机/互联网", "通信/电子", "金融/银行/保险", "教育/培训", "医疗/医药",
			"政府/事业单位", "制造业", "建筑/房地产", "商业/零售", "文化/传媒/娱乐", "交通/物流", "餐饮/酒店/旅游",
			"法律", "农林牧渔", "学生", "自由职业", "其他" };

	public static String getName(int code) {
		// Codes are 1-based: getName(1) is NAMES[0], and the last code is NAMES.length; 0,
		// negative codes and anything past the end give "".
		return code >= 1 && code <= NAMES.length ? NAMES[code - 1] : "";
	}
}
