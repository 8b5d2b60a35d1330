/*
 * Hashes a string with SHA-256 and returns the 32-byte digest as Base64 text: 44 characters ending
 * in one "=". If the algorithm is unavailable, it logs the error and returns the empty string held
 * in result.
 */
package com.zenvivo.club.jvm.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.util.encoders.Base64;

public class Digest {
    private static final Log LOG = LogFactory.getLog(Digest.class);
    private static final String SHA256 = "sha-256";

    public static String encodeSHA256(String data) {
        String result = "";

        try {
            // 获取 SHA-256 实例
            MessageDigest digest = MessageDigest.getInstance(SHA256);

            // 执行摘要运算
            byte[] digestByteText = digest.digest(data.getBytes());

            result = new String(Base64.encode(digestByteText), StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("No Such Algorithm");
        }

        return result;
    }
}
