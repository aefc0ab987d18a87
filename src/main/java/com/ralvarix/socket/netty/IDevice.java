/*
 * Callbacks the socket handlers call with the channel context: init on first activation, reconnect
 * on later ones, receive per message, afterClose on unregistration; the three default hooks do
 * nothing.
 */
package com.ralvarix.socket.netty;

import io.netty.channel.ChannelHandlerContext;

/**
 * 디바이스 인터페이스
 */
public interface IDevice {
    void init(ChannelHandlerContext ctx);
    void reconnect(ChannelHandlerContext ctx);
    void receive(byte[] message, ChannelHandlerContext ctx);
    void afterClose(ChannelHandlerContext ctx);

    default void channelRegistered(ChannelHandlerContext ctx){
    }
    default void channelInactive(ChannelHandlerContext ctx){
    }
    default void exceptionCaught(ChannelHandlerContext ctx, Throwable cause){
    }
}
