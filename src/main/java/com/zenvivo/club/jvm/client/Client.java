package com.zenvivo.club.jvm.client;

import com.alibaba.fastjson.JSON;
import com.zenvivo.club.jvm.dto.Msg;
import com.zenvivo.club.jvm.handler.ClientHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(Client.class);

    private int port;

    public Client(int port) {
        this.port = port;
    }

    /**
     * Returns as soon as the thread is started, so the caller is not held up by the connect.
     * Because the thread is a daemon, it does not keep the JVM alive on its own.
     */
    public static void start(int port) {
        Thread thread = new Thread(new Client(port));
        thread.setName("client");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        ClientHandler handler = new ClientHandler();
        EventLoopGroup group = new NioEventLoopGroup();

        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(group)
                    .channel(NioSocketChannel.class)

                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) throws Exception {
                            ChannelPipeline pipeline = socketChannel.pipeline();

                            // Splits the stream on ";" and strips the delimiter, so the handler
                            // receives bare JSON. A frame over 99999 bytes without a delimiter
                            // makes the decoder raise an exception, which reaches the handler's
                            // exceptionCaught.
                            pipeline.addLast(new DelimiterBasedFrameDecoder(99999, Unpooled.copiedBuffer(";".getBytes(StandardCharsets.UTF_8))));
                            pipeline.addLast(handler);
                        }
                    });

            ChannelFuture future = bootstrap.connect("127.0.0.1", port).sync();

            // The trailing ";" is what lets the peer's delimiter decoder find the end of this
            // message; without it the bytes would stay buffered as an incomplete frame.
            future.channel().writeAndFlush(Unpooled.copiedBuffer((JSON.toJSONString(new Msg()) + ";").getBytes(StandardCharsets.UTF_8)));

            // Parks this thread for the life of the connection; only after close does the finally
            // block release the group's threads.
            future.channel().closeFuture().sync();
        } catch (InterruptedException e) {
            log.error("", e);
        } finally {
            try {
                group.shutdownGracefully().sync();
            } catch (InterruptedException e) {
                log.error("", e);
            }
        }
    }
}
