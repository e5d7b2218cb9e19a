/*
 * Exposes a JavaScript-callable method that gives the page a JSON string: the supplied extra
 * parameters plus apmId and sessionId.
 */
package com.cn21.ued.apm.util;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.cn21.ued.apm.config.ApmPrefs;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.util.LogUtil.Logger;

import org.json.JSONObject;

public class H5DataBridge {
	
	Context mContext;
	
	JSONObject extraParams;

	H5DataBridge(Context context, JSONObject extraParams) {
		mContext = context;
		this.extraParams = extraParams;
	}

    @JavascriptInterface  
    public String uxH5DataCallApp() {  
    	try {
    		// The same JSONObject is changed in place, so repeated calls overwrite the two keys.
    		// An empty apmId or sessionId becomes "-". On any failure null is returned.
    		if(extraParams == null)
    			extraParams = new JSONObject();
    		String apmId = ApmPrefs.getApmId();
    		if(!CommonUtils.isEmptyString(apmId))
    			extraParams.put("apmId", apmId);
    		else
    			extraParams.put("apmId", "-");
    		if(!CommonUtils.isEmptyString(AppState.sessionId))
    			extraParams.put("sessionId", AppState.sessionId);
    		else
    			extraParams.put("sessionId", "-");
    		Logger.debug("uxSDK", "App are associated data with H5:" + extraParams.toString());
    		return extraParams.toString();  
		} catch (Throwable e) {
			Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
		}
		return null;
	} 
    
}
