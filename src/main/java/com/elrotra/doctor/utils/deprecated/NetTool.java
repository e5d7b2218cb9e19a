/*
 * Helpers for raw HTTP access. One reads a stream fully into a String using the platform default
 * charset. The other builds a new HttpClient on each call from HttpClientHelper with the
 * application context, and falls back to a plain DefaultHttpClient when that throws.
 */
package com.elrotra.doctor.utils.deprecated;

import com.elrotra.doctor.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetTool {
	private static final boolean needCer = true;
	public static String getContent(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		int len;
		while ((len = is.read(buffer)) > 0) {
			baos.write(buffer, 0, len);
		}
		baos.close();
		// The caller's stream is closed here, so it cannot be read again.
		is.close();

		return baos.toString();
	}

	/**
	 * 每次新建一个HttpClient,创建失败时退回默认的DefaultHttpClient
	 */
	public static HttpClient getNewHttpClient() {
		try {
			if(needCer){
				return HttpClientHelper
						.getHttpClient(MainApplication
								.getContext());
			}else {
				return new DefaultHttpClient();
			}
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

}
