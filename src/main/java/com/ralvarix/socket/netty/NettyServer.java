/*
 * Runs a TCP server. start() binds with a boss group that accepts connections and a worker group
 * that serves them. Each accepted connection gets a pipeline built from two flags: an optional
 * read-idle timer, an optional UTF-8 NettyDecoder, then the one shared NettyServerHandler. Every
 * send, client lookup and connection query goes straight to that handler. stop() shuts both groups
 * down and waits for the bound channel to close, after which start() can bind again.
 */
package com.ralvarix.socket.netty;

import com.ralvarix.socket.netty.manager.NettyDecoder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 제어 캐릭터 여부(control character), 유휴 상태 종료사용 여부(idle event), 일정 시간동안 수신된 메세지가 없을 경우 중단(idle state), 중단 후 다시 시작 기능(idle state)
 */
public class NettyServer implements INettyServerAdapter {

    private final String serverAddress;
    private final int serverPort;
    private final boolean controlTextUse;
    private final boolean idleEventUse;
    /**
     * In seconds, per connection; IdleStateHandler treats zero or less as disabled, so
     * idleEventUse with idleTime 0 adds the timer but never fires a read-idle event.
     */
    private final int idleTime;

    /**
     * One instance serves every connection; Netty refuses to add a handler instance to a second
     * pipeline unless it is marked sharable.
     */
    NettyServerHandler nettyServerHandler;
    EventLoopGroup bossEventLoopGroup;
    EventLoopGroup workerEventLoopGroup;
    ServerBootstrap serverBootstrap;
    /**
     * Doubles as the started flag: null before start() and after a completed stop().
     */
    ChannelFuture channelFuture;

    public NettyServer(String serverAddress, int serverPort, boolean controlTextUse, boolean idleEventUse, int idleTime, IDevice iDevice) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.controlTextUse = controlTextUse;
        this.idleEventUse = idleEventUse;
        this.idleTime = idleTime;
        nettyServerHandler = new NettyServerHandler(iDevice, this, controlTextUse);
    }

    @Override
    public void start(){
        try {
            // channelFuture is non-null only after a successful bind, so repeated start() calls
            // are ignored. A failed bind leaves it null, shuts down both groups and throws.
            if(channelFuture == null) {
                // The bootstrap and both groups are rebuilt whenever start() runs unbound, so
                // start() after stop() works on fresh groups.
                serverBootstrap = new ServerBootstrap();
                bossEventLoopGroup = new NioEventLoopGroup(); // 일반 연결 부분 쓰레드
                workerEventLoopGroup = new NioEventLoopGroup(); // 데이터 송수신 쓰레드

                serverBootstrap.group(bossEventLoopGroup, workerEventLoopGroup)
                        .channel(NioServerSocketChannel.class)
                        .childHandler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel ch) {

                                // The idle timer comes first so it counts raw socket reads, and
                                // the decoder sits before the handler so the handler gets decoded
                                // output instead of raw bytes. Example: idleTime 30 fires
                                // READER_IDLE after 30 seconds with no inbound data; writer and
                                // all-idle checks are off (0).
                                if (controlTextUse && idleEventUse) {
                                    ch.pipeline().addLast("idleStateHandler", new IdleStateHandler(idleTime, 0, 0, TimeUnit.SECONDS)); // idleTime 초 동안 읽지 않으면 유휴 상태
                                    ch.pipeline().addLast(new NettyDecoder(StandardCharsets.UTF_8)); // 제어 문자 처리 핸들러
                                    ch.pipeline().addLast(nettyServerHandler);
                                }
                                else if(controlTextUse) {
                                    ch.pipeline().addLast(new NettyDecoder(StandardCharsets.UTF_8)); // 제어 문자 처리 핸들러
                                    ch.pipeline().addLast(nettyServerHandler);
                                }
                                else if(idleEventUse) {
                                    ch.pipeline().addLast("idleStateHandler", new IdleStateHandler(idleTime, 0, 0, TimeUnit.SECONDS)); // idleTime 초 동안 읽지 않으면 유휴 상태
                                    ch.pipeline().addLast(nettyServerHandler);
                                }
                                else {
                                    ch.pipeline().addLast(nettyServerHandler);
                                }
                            }
                        })
                        .option(ChannelOption.SO_REUSEADDR, true) // 빠른 재시작 (Time_Wait Problem) 해결
                        .option(ChannelOption.SO_BACKLOG, 128)    // 연결 대기 큐 크기
                        .childOption(ChannelOption.SO_KEEPALIVE, true);

                // sync() blocks until the bind finishes and rethrows a bind failure, such as a
                // port already in use, into the catch below.
                channelFuture = serverBootstrap.bind(serverAddress, serverPort).sync();
                System.out.println("Server Start : " + serverAddress + ":" + serverPort);
            }
        } catch (Exception e) {
            System.out.println("Server start Error : " + e.getMessage());
            bossEventLoopGroup.shutdownGracefully();
            workerEventLoopGroup.shutdownGracefully();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop() {
        try {
            if(channelFuture != null) {
                // Groups shut down before the closeFuture wait because shutdown closes every
                // channel they own, the bound one included, so that wait completes; waiting first
                // would block with nothing closing the channel.
                bossEventLoopGroup.shutdownGracefully().sync();
                workerEventLoopGroup.shutdownGracefully().sync();
                channelFuture.channel().closeFuture().sync();
                channelFuture = null;
            }
            System.out.println("Server Stop : " + serverAddress + ":" + serverPort);
        } catch (Exception e) {
            // Errors are only logged; if a wait fails, channelFuture stays set and a later start()
            // does nothing.
            System.out.println("Server stop error : " + e.getMessage());
        }
    }

    /**
     * From here down each method only forwards to the shared handler, so what sending, client keys
     * and the connection flag mean is defined there.
     */
    @Override
    public boolean send(String stringMessage) {
        return nettyServerHandler.send(stringMessage);
    }

    @Override
    public boolean send(byte[] byteMessage){
        return nettyServerHandler.send(byteMessage);
    }

    @Override
    public Map<ChannelId, String> getChannelResource(){
        return nettyServerHandler.getChannelResource();
   }

    @Override
    public void syncSendToClient(String message, String key) throws InterruptedException {
        nettyServerHandler.syncSendToClient(message, key);
    }

    @Override
    public void syncSendToClient(byte[] message, String key) throws InterruptedException {
        nettyServerHandler.syncSendToClient(message, key);
    }

    @Override
    public void sendToClient(String message, String key){
        nettyServerHandler.sendToClient(message, key);
   }

    @Override
    public void sendToClient(byte[] message, String key){
        nettyServerHandler.sendToClient(message,key);
   }

    @Override
    public void sendAllClient(String message){
        nettyServerHandler.sendAllClient(message);
   }

    @Override
    public void sendAllClient(byte[] message){
        nettyServerHandler.sendAllClient(message);
   }

    /**
     * Reports the handler's state, not whether this server is bound; channelFuture tracks that.
     */
    @Override
    public boolean getConnectionInfo() {
        return nettyServerHandler.getConnectionInfo();
   }
}
