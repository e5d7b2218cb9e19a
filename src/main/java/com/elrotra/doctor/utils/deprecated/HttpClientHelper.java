/*
 * Builds an Apache HttpClient that sends plain http over port 80 and https over port 443. The
 * https connections go through an SSLSocketFactoryEx, which is made from the given context and an
 * empty key store of the platform's default type. The thread-safe connection manager lets one
 * returned client be shared across threads.
 */
package com.elrotra.doctor.utils.deprecated;

import android.content.Context;

import java.security.KeyStore;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * https客户端：用SSLSocketFactoryEx的客户端证书做双向认证
 */
@Deprecated
public class HttpClientHelper {

    public static HttpClient getHttpClient(Context context) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading a null stream initialises an empty store; a KeyStore that was never loaded can't
        // be used.
        trustStore.load(null, null);
        SSLSocketFactoryEx sf = new SSLSocketFactoryEx(trustStore, context);

        HttpParams params = new BasicHttpParams();
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(ccm, params);
    }
}
