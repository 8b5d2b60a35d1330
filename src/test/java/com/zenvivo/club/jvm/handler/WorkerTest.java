/*
 * Checks Worker.validProof for message "abc" with the number 0: a prefix matching the start of the
 * hash passes, while one differing in a single character fails.
 */
package com.zenvivo.club.jvm.handler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvivo.club.jvm.dto.Msg;

import org.junit.jupiter.api.Test;

class WorkerTest {

    @Test
    void validProofComparesPrefixOfHash() {
        // The hash of "abc-0" is iORB7b2JMyi6huK01Ho/rsRPzMXfi33Xs0XFpVnff7o=.
        Msg msg = new Msg();
        msg.setMsg("abc");
        msg.setHashPrefix("iOR");
        assertTrue(Worker.validProof(msg, 0));

        msg.setHashPrefix("iOS");
        assertFalse(Worker.validProof(msg, 0));
    }
}
