/*
 * Reads the "code" and "msg" fields from a raw JSON string. It returns 0 or "" when the text is
 * not a JSON object or the field is missing, so a real code of 0 looks the same as a failed parse.
 */
package com.talsatec.mtll.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用处理
 */
public class NormalJsonUtil {
	
	private static String SCHOOLID;
	private static String SCHOOLNAME;
	
	public static int getCode(String jsonResult) {
		int code = 0;
		try {
			JSONObject	jsonObject = new JSONObject(jsonResult);
			code = jsonObject.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
	}

	public static String getMsg(String jsonResult) {
		String msg = "";
		try {
			JSONObject	jsonObject = new JSONObject(jsonResult);
			msg = jsonObject.getString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

}
