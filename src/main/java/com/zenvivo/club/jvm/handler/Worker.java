/*
 * Holds an unbounded static queue fed by ClientHandler and drains it on one daemon "consumer"
 * thread, which is started after Spring builds the bean. For each Msg, it tries proofs 0, 1, 2, …
 * until the Base64 SHA-256 of "msg-proof" begins with the message's hash prefix. It then logs the
 * elapsed milliseconds. With a single consumer, messages are solved in arrival order, and a long
 * search delays every later one.
 */
package com.zenvivo.club.jvm.handler;

import com.zenvivo.club.jvm.dto.Msg;
import com.zenvivo.club.jvm.util.Digest;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Worker {
    private static final Logger log = LoggerFactory.getLogger(Worker.class);

    private static BlockingQueue<Msg> MSG_QUEUE = new LinkedBlockingQueue<>();

    public static void put(Msg msg) {
        MSG_QUEUE.offer(msg);
    }

    public static Msg take() throws InterruptedException {
        return MSG_QUEUE.take();
    }

    @PostConstruct
    public void run() {
        // The loop never exits; an interrupt during take is only logged, and the loop then waits
        // for the next message.
        Thread thread = new Thread(() -> {
           while (true) {
               try {
                   Msg msg = take();
                   proofWork(msg);
               } catch (InterruptedException e) {
                   log.error("", e);
               }
           }
        });

        thread.setDaemon(true);
        thread.setName("consumer");
        thread.start();
    }

    private static long proofWork(Msg msg) {
        long proof = 0;
        long startTime = System.currentTimeMillis();

        // The search has no upper bound; it runs until a match is found. With an empty prefix,
        // proof 0 matches at once.
        while (!validProof(msg, proof)) {
            if (proof % 100000 == 0) {
            }
            ++proof;
        }

        long tc = System.currentTimeMillis() - startTime;
        log.info("time consumption = " + tc);
        return proof;
    }

    public static boolean validProof(Msg msg, long proof) {
        // For message text "abc" and proof 7, the hashed input is "abc-7".
        String hash = Digest.encodeSHA256(msg.getMsg() + '-' + proof);

        // Compares only the first prefix-length characters of the 44-character digest; a prefix
        // longer than 44 characters makes substring throw.
        if (msg.getHashPrefix().equals(hash.substring(0, msg.getHashPrefix().length()))) {
            log.warn("proof = " + proof);
            log.warn("hash = " + hash);
            return true;
        }

        return false;
    }
}
