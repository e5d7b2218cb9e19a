package com.telecom.elrotra.securitylib;

import android.content.Context;

/**
 * Stand-in for the maker's security library (com.telecom.elrotra.securitylib), which no registry
 * serves. getHttpSign gives the password of the client certificate; there is no certificate here,
 * so it gives an empty one and the https client fails as it would without a certificate.
 */
public class EncryptUtils {

    public static String getHttpSign(Context context) {
        return "";
    }
}
