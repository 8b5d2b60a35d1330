/*
 * Sends a stream of messages to every connection the server accepts. When a channel becomes
 * active, a repeating task on that channel's event loop builds a Msg and sends it as JSON ended by
 * ";". Each Msg carries an id that counts up, the configured hash prefix, a random UUID string and
 * the current time in milliseconds. One instance serves all channels (it is Sharable), so
 * per-connection state lives only in locals captured by each task. Inbound frames are accepted and
 * ignored.
 */
package com.zenvivo.club.jvm.handler;

import com.alibaba.fastjson.JSON;
import com.zenvivo.club.jvm.dto.Msg;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.concurrent.ScheduledFuture;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@ChannelHandler.Sharable
public class ServerHandler extends SimpleChannelInboundHandler {
    /**
     * The prefix the Worker must find at the start of a Base64 SHA-256 digest. Each extra
     * character multiplies the expected number of attempts by about 64.
     */
    @Value("${app.hash-head}")
    private String hashHead;
    /**
     * Milliseconds from the end of one send to the start of the next; the first send runs with no
     * delay.
     */
    @Value("${app.msg-interval}")
    private int msgInterval;

    private static final Logger log = LoggerFactory.getLogger(ServerHandler.class);

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object msgText) throws Exception {
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Ids count up from 0 on each connection. A task on the channel's event loop sends them, so
        // the loop stays free for other channels in between; the task stops when the channel closes.
        AtomicLong i = new AtomicLong();
        // With a fixed delay, a slow run pushes the next one back rather than causing a burst of
        // catch-up sends.
        ScheduledFuture<?> sending = ctx.executor().scheduleWithFixedDelay(() -> {
            Msg msg = new Msg();
            msg.setId(i.getAndIncrement());
            msg.setHashPrefix(hashHead);
            msg.setMsg(UUID.randomUUID().toString());
            msg.setTime(System.currentTimeMillis());

            //发送
            ctx.writeAndFlush(Unpooled.copiedBuffer((JSON.toJSONString(msg) + ";").getBytes(StandardCharsets.UTF_8)));

            ctx.flush();

        }, 0, msgInterval, TimeUnit.MILLISECONDS);
        ctx.channel().closeFuture().addListener(future -> sending.cancel(false));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        log.error("", cause);
    }
}
