/*
 * Produces the signature for one map web-service request from a key that is decoded once, when the
 * signer is built.
 */
package com.mivitra.mapprovider.utils;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a map web-service request with the client's signing key: HMAC-SHA1 over path?query, with
 * key and signature in URL-safe Base64. The caller appends "&signature=" + the result.
 */
public class UrlSigner {

    private final byte[] key;

    /**
     * @param keyString the signing key in URL-safe Base64
     */
    public UrlSigner(String keyString) {
        key = Base64.decode(keyString, Base64.URL_SAFE);
    }

    public String signRequest(String path, String query) throws NoSuchAlgorithmException, InvalidKeyException {
        // The signed text is exactly path, '?' and query: path "/p" with query "a=1&b=2" signs
        // "/p?a=1&b=2", so the query must already be final.
        String resource = path + '?' + query;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        // getBytes uses the platform charset, which is UTF-8 on Android.
        byte[] sigBytes = mac.doFinal(resource.getBytes());
        // NO_WRAP keeps the signature on one line so it can sit in a URL.
        return Base64.encodeToString(sigBytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
