package com.ralvarix.socket.netty;

import com.ralvarix.socket.netty.manager.NettyDecoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * 제어 캐릭터 여부(control character), 유휴 상태 종료사용 여부(idle event), 일정 시간동안 수신된 메세지가 없을 경우 중단(idle state), 중단 후 다시 시작 기능(idle state)
 */
public class NettyClient  implements INettyClientAdapter {

    private final String serverAddress;
    private final int serverPort;
    private final boolean controlTextUse;
    private final boolean idleEventUse;
    private final int idleTime;
    NettyClientHandler nettyClientHandler;
    EventLoopGroup eventLoopGroup;
    Bootstrap bootstrap;
    ChannelFuture channelFuture;
    Channel channel;

    /**
     * One handler instance serves every channel this client creates, so connection state carries
     * across reconnects.
     */
    public NettyClient(String serverAddress, int serverPort, boolean controlTextUse, boolean idleEventUse, int idleTime, IDevice iDevice) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.controlTextUse = controlTextUse;
        this.idleEventUse = idleEventUse;
        this.idleTime = idleTime;
        nettyClientHandler = new NettyClientHandler(iDevice, this, controlTextUse);
    }

    @Override
    public void start(){
        try {
            // Group and bootstrap are built once and reused, so an automatic reconnect only
            // repeats connect(). stop() clears the group, and the next start() then rebuilds both.
            // SO_LINGER 0 makes close skip TIME_WAIT, so a quick reconnect can reuse the local
            // port.
            if(eventLoopGroup == null) {
                eventLoopGroup = new NioEventLoopGroup();
                bootstrap = new Bootstrap();

//        1. 제어 캐릭터 여부(control character)
//        2. 유휴 상태 종료사용 여부(idle event)
//        3. 일정 시간동안 수신된 메세지가 없을 경우 중단(idle state)
//        4. 중단 후 다시 시작 기능(idle state)
                bootstrap.group(eventLoopGroup)
                        .channel(NioSocketChannel.class)
                        .handler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel ch) throws Exception {
                                if(controlTextUse && idleEventUse) {
                                    // Reader-only idle: READER_IDLE fires after idleTime seconds
                                    // without inbound data, and the handler then closes the
                                    // channel. It must sit before the handler to deliver that
                                    // event.
                                    ch.pipeline().addLast("idleStateHandler", new IdleStateHandler(idleTime, 0, 0, TimeUnit.SECONDS)); // idleTime 초 동안 읽지 않으면 유휴 상태
                                    ch.pipeline().addLast(new NettyDecoder(StandardCharsets.UTF_8)); // 제어 문자 처리 핸들러
                                    ch.pipeline().addLast(nettyClientHandler);
                                }
                                else if(controlTextUse) {
                                    ch.pipeline().addLast(new NettyDecoder(StandardCharsets.UTF_8)); // 제어 문자 처리 핸들러
                                    ch.pipeline().addLast(nettyClientHandler);
                                }
                                else if(idleEventUse) {
                                    ch.pipeline().addLast("idleStateHandler", new IdleStateHandler(idleTime, 0, 0, TimeUnit.SECONDS)); // idleTime 초 동안 읽지 않으면 유휴 상태
                                    ch.pipeline().addLast(nettyClientHandler);
                                }
                                else {
                                    ch.pipeline().addLast(nettyClientHandler);
                                }
                                // initChannel runs before the connect outcome is known, so this
                                // also holds channels from failed attempts. stop() does nothing
                                // until one has been initialized.
                                channel = ch;
                            }
                        })
                        .option(ChannelOption.SO_LINGER, 0)       // ⭐ 빠른 재사용
                        .option(ChannelOption.SO_REUSEADDR, true) // ⭐ 주소 재사용
                        .option(ChannelOption.SO_KEEPALIVE, true);
            }
            // Asynchronous, so start() returns before the outcome. A failed attempt still
            // unregisters its channel, and with the flag set the handler schedules another start()
            // a second later. An unreachable server is therefore retried until stop(). The flag is
            // set before connect too, since a refusal can unregister the first channel before the
            // listener below is added.
            nettyClientHandler.changeAutoReconnectFlag(true);
            bootstrap.connect(serverAddress, serverPort).addListener((ChannelFutureListener) future -> {
                if (future.isSuccess()) {
                    nettyClientHandler.changeAutoReconnectFlag(true);   // 최초 접속시

                    System.out.println("Client Connect Success host : " + serverAddress + ":" + serverPort);
                } else {
                    // Set on failure too, so the failed channel's unregister schedules the next
                    // attempt.
                    nettyClientHandler.changeAutoReconnectFlag(true);

                    System.out.println("Client Try to connect host : " + serverAddress + ":" + serverPort);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop(){
        try {
            if(channel != null) {
                // Cleared before closing so the unregister callback does not schedule a reconnect.
                nettyClientHandler.changeAutoReconnectFlag(false);
                 channel.close().sync();
                 channel = null;
                // Not awaited, so the group's threads may still be shutting down when stop()
                // returns.
                eventLoopGroup.shutdownGracefully();
                eventLoopGroup = null;
                System.out.println("Client Stop to host : " + serverAddress + ":" + serverPort);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean send(String stringMessage) {
       return nettyClientHandler.send(stringMessage);
    }

    @Override
    public boolean send(byte[] byteMessage) {
        return nettyClientHandler.send(byteMessage);
    }

    public void sendAndReceive(String stringMessage) throws InterruptedException {
        nettyClientHandler.sendAndReceive(stringMessage);
    }

    public void sendAndReceive(byte[] byteMessage) throws InterruptedException {
        nettyClientHandler.sendAndReceive(byteMessage);
    }

    @Override
    public boolean getConnectionInfo(){
        return nettyClientHandler.getConnectionInfo();
    }
}
