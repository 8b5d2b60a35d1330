/*
 * Pins Digest.encodeSHA256 to a fixed Base64 string for the input "abc".
 */
package com.zenvivo.club.jvm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DigestTest {

    @Test
    void encodesSha256InBase64() {
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", Digest.encodeSHA256("abc"));
    }
}
