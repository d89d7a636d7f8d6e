/*
 * Hashes strings to lowercase hexadecimal MD5 digests of their UTF-8 bytes.
 */
package com.minevo.newretail.commons.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5工具类用于生成md5哈希码
 */
public class MD5Utils {
    public static String getMD5Code(String strObj) {
        return DigestUtils.md5Hex(strObj);
    }
}
