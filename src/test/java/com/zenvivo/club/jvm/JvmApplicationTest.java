/*
 * Boots the whole application on a free port, with hash prefix "a" and a message interval of 50,
 * then observes it through captured stdout and raw sockets. The test first waits until the
 * application's own client prints a solved hash. It then reads frames as further clients. Last, it
 * closes the context under a time limit and expects the shutdown message in the output.
 */
package com.zenvivo.club.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.zenvivo.club.jvm.dto.Msg;

import io.netty.util.NettyRuntime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

@ExtendWith(OutputCaptureExtension.class)
class JvmApplicationTest {

    @Test
    void servesEveryClientSolvesAndStops(CapturedOutput output) throws Exception {
        int port;
        // Binding port 0 makes the OS choose a free port, whose number is kept after this socket
        // closes so the application can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ConfigurableApplicationContext context = SpringApplication.run(JvmApplication.class,
                "--netty.tcp.port=" + port, "--app.hash-head=a", "--app.msg-interval=50");

        // The program's own client has its frames solved by Worker.
        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 100 ms for up to 20 s; the assertion below fails if the deadline passed
        // first.
        while (!output.getOut().contains("hash = a") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(output.getOut().contains("hash = a"));

        // A second client gets its own stream, from id 0.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A read now blocks at most 10 s and then throws, so a silent server fails the test
            // instead of hanging it.
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            for (long id = 0; id < 2; id++) {
                Msg msg = readFrame(in);
                assertEquals(id, msg.getId());
                assertEquals("a", msg.getHashPrefix());
            }
        }

        // So does each of as many more clients, all at once, as Netty has worker threads.
        List<Socket> sockets = new ArrayList<>();
        try {
            // For example, with 4 available processors this opens 8 connections before any frame
            // is read.
            for (int n = 0; n < NettyRuntime.availableProcessors() * 2; n++) {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(10000);
                sockets.add(socket);
            }
            // Reading only after every socket has connected keeps all of them open at once.
            for (Socket socket : sockets) {
                assertEquals(0, readFrame(socket.getInputStream()).getId());
            }
        } finally {
            for (Socket socket : sockets) {
                socket.close();
            }
        }

        // Close runs on a separate thread and is abandoned after 30 s, so a hung shutdown fails
        // rather than stalls the run.
        assertTimeoutPreemptively(Duration.ofSeconds(30), context::close);
        assertTrue(output.getOut().contains("netty资源已释放"));
    }

    /**
     * Collects bytes up to the ';' delimiter, which is dropped, and parses them as UTF-8 JSON;
     * read() returning -1 before ';' trips the assertion.
     */
    private static Msg readFrame(InputStream in) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int b = in.read(); b != ';'; b = in.read()) {
            assertTrue(b >= 0, "connection closed");
            frame.write(b);
        }
        return JSON.parseObject(frame.toString(StandardCharsets.UTF_8), Msg.class);
    }
}
