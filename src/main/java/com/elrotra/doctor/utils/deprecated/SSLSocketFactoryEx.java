/*
 * Provides an Apache HttpClient SSL socket factory that presents a client certificate from the
 * app's assets for mutual TLS. The constructor loads the PKCS12 key store "client.pfx" with a
 * password from EncryptUtils, turns it into key managers and initialises the shared sslContext.
 * Both createSocket overrides then take their sockets from that context, so the constructor must
 * have succeeded before any socket is made.
 */
package com.elrotra.doctor.utils.deprecated;

import android.content.Context;

import com.telecom.elrotra.securitylib.EncryptUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Description: HTTPS辅助类,使用assets中的客户端证书进行双向认证
 */
/*package*/
class SSLSocketFactoryEx extends SSLSocketFactory {
    /**
     * Created at field initialisation, before the constructor body runs; getInstance may throw
     * NoSuchAlgorithmException, which the constructor declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");


    public SSLSocketFactoryEx(KeyStore truststore, Context context) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        //先调用父类的构造函数
        super(truststore);
        try {
            // If the asset is absent, open throws IOException, which the catch below absorbs.
            InputStream caInput = context.getAssets().open("client.pfx");
            KeyStore cert = KeyStore.getInstance("PKCS12"); //使用的证书是pfx格式
            // The same password is used both to read the key store and to unlock its private key.
            String httpsSign = EncryptUtils. getHttpSign(context);
            cert.load(caInput, httpsSign.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(cert, httpsSign.toCharArray());
            //初始化SSLContext,指定Key列表,可信任证书列表使用系统默认
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        } catch (Throwable e) {
            // Failures are printed and not thrown, so construction still completes; sslContext
            // then stays uninitialised and its getSocketFactory throws IllegalStateException on
            // first use.
            e.printStackTrace();
        }
    }

    /**
     * Both overrides route through sslContext, so the key material loaded above is used instead of
     * the parent's own context. The layered socket is checked against the host with the parent's
     * hostname verifier, as the parent does.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        //返回的是未连接的套接字
        return sslContext.getSocketFactory().createSocket();
    }
}
