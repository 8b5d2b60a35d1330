/*
 * Starts a Netty TCP server after Spring injects its fields. It binds netty.tcp.port with one
 * acceptor thread and a worker group of default size, frames each accepted connection on ";", and
 * hands the frames to the shared ServerHandler. Once bound, it starts the Client against the same
 * port, so the process talks to itself: the server pushes messages, and the client queues them for
 * Worker. On bean destruction, the worker group is shut down first and then the acceptor group,
 * waiting for each to finish.
 */
package com.zenvivo.club.jvm.server;

import com.zenvivo.club.jvm.client.Client;
import com.zenvivo.club.jvm.handler.ServerHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Server {
    private static final Logger log = LoggerFactory.getLogger(Server.class);

    @Value(value = "${netty.tcp.port}")
    private int port;

    /**
     * Only one server channel is bound, so one acceptor thread is enough.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    private final EventLoopGroup workGroup = new NioEventLoopGroup();

    /**
     * The same handler instance is added to every child pipeline, which Netty allows only because
     * ServerHandler is marked Sharable.
     */
    @Autowired
    private ServerHandler handler;

    @PostConstruct
    public void start() {
        try {
            ServerBootstrap bootstrap = new ServerBootstrap();

            bootstrap.group(bossGroup, workGroup)
                    .channel(NioServerSocketChannel.class)

                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) throws Exception {
                            ChannelPipeline pipeline = socketChannel.pipeline();

                            pipeline.addLast(new DelimiterBasedFrameDecoder(99999, Unpooled.copiedBuffer(";".getBytes(StandardCharsets.UTF_8))));
                            pipeline.addLast(handler);
                        }
                    });

            // Blocking until the bind completes means the client is started only after the port is
            // listening, so its connect is not refused. It also holds up Spring startup until
            // then.
            ChannelFuture future = bootstrap.bind(port).sync();

            if (future.isSuccess()) {
                log.info("服务端已启动。port={}", port);
            }

            // 启动 netty 客户端
            Client.start(port);
        } catch (InterruptedException e) {
            // If interrupted here, the client is never started.
            log.error("netty被中断", e);
        }
    }

    @PreDestroy
    public void destroy() {
        try {
            workGroup.shutdownGracefully().sync();
            bossGroup.shutdownGracefully().sync();
            log.info("netty资源已释放");
        } catch (InterruptedException e) {
            log.error("netty资源释放失败", e);
        }
    }
}
