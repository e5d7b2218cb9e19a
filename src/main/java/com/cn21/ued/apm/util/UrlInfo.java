/*
 * Parses a URL string with java.net.URL into host and port, leaving host and protocol null and
 * port -1 when the string is blank or fails to parse.
 */
package com.cn21.ued.apm.util;

import com.cn21.ued.apm.util.LogUtil.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlInfo {

	private String host;
	private String protocol;
	private int port;

	public UrlInfo(String url) {
		try {
			if(!CommonUtils.isEmptyString(url)){
				URL urlObj = new URL(url);
				this.host = urlObj.getHost();
				this.protocol = urlObj.getProtocol();
				// A URL with no explicit port falls back to its protocol's default, so an https
				// URL without a port gives 443 and an http one gives 80.
				this.port = urlObj.getPort() != -1 ? urlObj.getPort() : urlObj.getDefaultPort();
			}else{
				reset();
			}
		} catch (MalformedURLException e) {
			Logger.error("uxSDK", Logger.getStackTraceString(e));
			reset();
		} catch (Exception e) {
			Logger.error("uxSDK", Logger.getStackTraceString(e));
			reset();
		}catch(Throwable t){
			Logger.error("uxSDK", Logger.getStackTraceString(t));
			reset();
		}
	}

	public void reset() {
		this.host = null;
		this.protocol = null;
		this.port = -1;
	}

	public String getHost() {
		return host;
	}


	public int getPort() {
		return port;
	}
}
