/*
 * Turns each framed message from the server into a Msg and puts it on Worker's static queue. The
 * hashing work then runs on Worker's consumer thread, so the event loop only decodes and enqueues.
 */
package com.zenvivo.club.jvm.handler;

import com.alibaba.fastjson.JSONObject;
import com.zenvivo.club.jvm.dto.Msg;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHandler extends SimpleChannelInboundHandler {
    private static final Logger log = LoggerFactory.getLogger(ClientHandler.class);

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object msgText) throws Exception {
        Msg msg = parseMsg(msgText);
        Worker.put(msg);
    }

    /**
     * Copies all readable bytes, decodes them as UTF-8 and parses the JSON into Msg.
     * SimpleChannelInboundHandler releases the buffer after channelRead0 returns, so the bytes
     * must be copied out here.
     */
    private Msg parseMsg(Object msgText) {
        ByteBuf buffer = (ByteBuf) msgText;
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        String msg = new String(bytes, StandardCharsets.UTF_8);
        return JSONObject.parseObject(msg, Msg.class);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        log.error("", cause);
    }
}
