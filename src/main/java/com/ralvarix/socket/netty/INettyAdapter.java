/*
 * Start, stop, send and connection-state calls that NettyClient and NettyServer share.
 */
package com.ralvarix.socket.netty;

public interface INettyAdapter {

    void start();
    void stop();
    boolean send(String stringMessage);
    boolean send(byte[] byteMessage);
    boolean getConnectionInfo();
}
