/*
 * Flattens text for logging: a newline followed by a tab becomes a marker, the remaining newlines
 * are dropped, and cleanOrDefault trims the text and strips other control characters; blank input
 * or any failure yields "".
 */
package com.cn21.ued.apm.util;

import com.cn21.ued.apm.util.LogUtil.Logger;

public class TextSanitizer {
	
	public static String sanitizeForLog(String rawText){
		if(CommonUtils.isEmptyString(rawText))
			return "";
		
		try{
			rawText = rawText.replaceAll("\\n\\t", "[apmdnt]");
			rawText = rawText.replace("\n", "");
			rawText= rawText.replaceAll("\\n", "");
			rawText = CommonUtils.cleanOrDefault(rawText, "");
			
			Logger.verbose("uxSDK", rawText);
			return rawText;
		}catch(Exception e){
			Logger.error("uxSDK", Logger.getStackTraceString(e));
		}catch(Throwable t){
			Logger.error("uxSDK", Logger.getStackTraceString(t));
		}		
		
		return "";
	}
}
