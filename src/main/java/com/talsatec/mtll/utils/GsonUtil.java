/*
 * Holds one Gson that writes null fields and serializes complex map keys, shared with
 * RetrofitHelper.
 */
package com.talsatec.mtll.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtil {
	
	private static Gson gson = null;
	
	static {
		if (gson == null){
			gson = new GsonBuilder().serializeNulls().enableComplexMapKeySerialization().create();
		}
	}
	
	public static Gson getInstance(){
		return gson;
	}
	
}
