/*
 * Signs a request as the MD5 hex of appId, appSecret, nonce and body, joined in that order.
 */
package com.minevo.newretail.commons.util;

public class OpenApiSignUtil {
    public static String generateSign(String body, String appId, String appSecret, String nonce) {
        StringBuffer sb = new StringBuffer();
        sb.append(appId);
        sb.append(appSecret);
        sb.append(nonce);
        sb.append(body);
        return MD5Utils.getMD5Code(sb.toString());
    }
}
