/*
 * Swaps full-width Chinese punctuation for ASCII equivalents by matching positions in two lookup
 * strings.
 */
package com.talsatec.mtll.utils;

public class CBAlignTextViewUtil {
	
	// 把中文标点替换为对应的英文标点
	public static String replacePunctuation(String scriptingsentence){
		String replaceFromChar = "，。【】？！（）“”";
		String replaceToChar   = ",.[]?!()\"\""; 
		char[] chars = scriptingsentence.toCharArray();
		for(char c : chars) {
		    // Both curly quotes map to a plain double quote, and a null sentence throws at
		    // toCharArray.
		    int index = replaceFromChar.indexOf(c);
		    if(index != -1) {
		    	scriptingsentence = scriptingsentence.replace(c, replaceToChar.charAt(index));
		    }
		}
    	return scriptingsentence;
	}


}
