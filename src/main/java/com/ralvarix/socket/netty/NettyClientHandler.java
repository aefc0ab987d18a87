package com.ralvarix.socket.netty;

import com.ralvarix.common.constant.ControlCharacterType;
import com.ralvarix.convert.Converter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared across every channel the owning client creates, so ctx and the flags below always
 * describe the most recent connection.
 */
@ChannelHandler.Sharable
public class NettyClientHandler extends ChannelInboundHandlerAdapter {

    private final IDevice iDevice;
    private final INettyAdapter iNettyAdapter;
    private final boolean controlTextUse;

    private ChannelHandlerContext ctx;
    private boolean runState = false; // 리시빙 상태
    /**
     * Starts true so the first activation calls init. That activation clears it, so all later
     * activations call reconnect.
     */
    private boolean firstConnection = true; // 최초 접속 확인 Flag
    ChannelPromise sendPromise;
    // Holds at most one message, so messages that come while nobody waits do not pile up.
    BlockingQueue<String> responseQueue = new LinkedBlockingQueue<>(1); // 요청받은 내용에 대한 응답을 하기 위해 사용하는 요청큐
    private boolean channelFutureFlag = false; // 채널 퓨처 상태 확인
    private final int channelRetryDelaySecond = 1; // 재접속 시도 전 대기 시간(초)
    private boolean autoReconnectStartFlag = false; // 채널 해제 시 자동 재접속 여부

    public NettyClientHandler(IDevice iDevice, INettyAdapter iNettyAdapter, boolean controlTextUse) {
        this.iDevice = iDevice;
        this.iNettyAdapter = iNettyAdapter;
        this.controlTextUse = controlTextUse;
    }

    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
        iDevice.channelRegistered(ctx);
    }

    /**
     * Runs after a closed connection and after a failed connect attempt alike. With auto-reconnect
     * on, start() is scheduled on this channel's event loop after channelRetryDelaySecond, and
     * runs only if the flag is still on then, so a stop() in the meantime ends the retries.
     */
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        System.out.println("channelUnregistered : " + ctx);
        super.channelUnregistered(ctx);
        iDevice.afterClose(ctx);
        this.ctx = null;
        runState = false;
        channelFutureFlag = false;
        if(autoReconnectStartFlag){ // 지연 후 재접속
            ctx.channel().eventLoop().schedule(() -> {
                if(autoReconnectStartFlag) iNettyAdapter.start();
            }, channelRetryDelaySecond, TimeUnit.SECONDS);
        }
    }

    public void channelActive(ChannelHandlerContext ctx) {
        // Cleared in channelUnregistered, so send() returns false while no channel is active.
        this.ctx = ctx;
        channelFutureFlag = true;

        if(!firstConnection){
            iDevice.reconnect(ctx);
        }
        else {
            iDevice.init(ctx);
            firstConnection = false;
        }
        runState = true;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception{
        super.channelInactive(ctx);
        iDevice.channelInactive(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only READER_IDLE is acted on. Closing leads to channelUnregistered, which reconnects if
        // auto-reconnect is on.
        if (evt instanceof IdleStateEvent e) {
            if (e.state() == IdleState.READER_IDLE) {
                // 일정 시간동안 수신된 메세지가 없을 경우 중단(idle state)
                System.out.println("No message received for Server, Disconnecting... " + ctx);
                ctx.close(); // 연결 종료
            }
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // In this mode the pipeline's NettyDecoder hands over the text between STX and ETX
            // as a String.
            if (controlTextUse) {
                String telegram = (String) msg;
                byte[] byteMessage = Converter.string2ByteArray(telegram);
                iDevice.receive(byteMessage, ctx);
                responseQueue.offer(telegram);
            } else {
                ByteBuf byteBufMessage = (ByteBuf) msg;
                int size = byteBufMessage.readableBytes();
                byte[] byteMessage = new byte[size];
                for (int i = 0; i < size; i++) {
                    // Copies into an array so the data outlives the buffer released in finally.
                    byteMessage[i] = byteBufMessage.getByte(i);
                }
                iDevice.receive(byteMessage, ctx);
                responseQueue.offer(Converter.byteArray2String(byteMessage));
            }
        } catch (Exception e) {
            System.out.println("channelRead Exception : " + e.getMessage());
        } finally {
            // 수신에 사용한 Netty 버퍼 Release (필수)
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // The empty buffer carries no data; this only flushes after each read batch.
        ctx.writeAndFlush(Unpooled.EMPTY_BUFFER);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception{
        try {
            super.exceptionCaught(ctx, cause);
            ctx.close();
            iDevice.exceptionCaught(ctx, cause);
        } catch (Exception e){
            System.out.println("ExceptionCaught : " + e.getMessage());
        }
    }

    public boolean send(String message) {
        try {
            if (ctx == null) { System.out.println("ctx is null"); return false; }

            // Frames the payload before encoding, e.g. "AB" is sent as STX A B ETX.
            if (controlTextUse) {
                // 문자열로 메시지 전송
                String formattedMessage = ControlCharacterType.STX.getChar() + message + ControlCharacterType.ETX.getChar(); // 여기에 STX, ETX 추가
                byte[] messageByteArray = Converter.string2ByteArray(formattedMessage);
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(messageByteArray.length).writeBytes(messageByteArray);
                writeAndFlush(byteBuf);
            } else {
                // byte[] 형태로 메시지 전송 (ASCII 문자 그대로 전송)
                byte[] messageByteArray = Converter.string2ByteArray(message);
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(messageByteArray.length).writeBytes(messageByteArray);
                writeAndFlush(byteBuf);
            }
            // True means the write was queued, not delivered. Write failures complete sendPromise,
            // which only sendAndReceive observes.
            return true;
        } catch (Exception e) {
            System.out.println("Send Message Client => Server Error : " + e.getMessage());
            return false;
        }
    }

    public boolean send(byte[] message) {
        try {
            if (ctx == null) { System.out.println("ctx is null"); return false; }

            // The payload is round-tripped through a String so STX/ETX can be added, and passes
            // through Converter both ways.
            if (controlTextUse) {
                // 문자열로 메시지 전송
                String formattedMessage = ControlCharacterType.STX.getChar() + Converter.byteArray2String(message) + ControlCharacterType.ETX.getChar(); // 여기에 STX, ETX 추가
                byte[] messageByteArray = Converter.string2ByteArray(formattedMessage);
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(messageByteArray.length).writeBytes(messageByteArray);
                writeAndFlush(byteBuf);
            } else {
                // byte[] 형태로 메시지 전송 (ASCII 문자 그대로 전송)
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(message.length).writeBytes(message);
                writeAndFlush(byteBuf);
            }
            return true;
        } catch (Exception e) {
            System.out.println("Client Send To Server Error : " + e.getMessage());
            return false;
        }
    }

    // Each write completes a new sendPromise, which sendAndReceive awaits.
    private void writeAndFlush(ByteBuf byteBuf) {
        sendPromise = ctx.channel().newPromise();
        ctx.channel().writeAndFlush(byteBuf, sendPromise);
    }

    public void sendAndReceive(String message) throws InterruptedException {
        // Returns at once when send() fails. Otherwise it blocks up to five seconds on the write's
        // promise, then, if the write succeeded, up to five seconds for a message.
        responseQueue.clear();
        if (!send(message)) return;

        // 응답을 기다리는 로직 (최대 5초 대기)
        sendPromise.await(5, TimeUnit.SECONDS);
        if (sendPromise.isSuccess()) {
            // 응답 수신 대기
            responseQueue.poll(5, TimeUnit.SECONDS);
        }

    }

    public void sendAndReceive(byte[] message) throws InterruptedException {
        responseQueue.clear();
        if (!send(message)) return;

        // 응답을 기다리는 로직 (최대 5초 대기)
        sendPromise.await(5, TimeUnit.SECONDS);
        if (sendPromise.isSuccess()) {
            // 응답 수신 대기
            responseQueue.poll(5, TimeUnit.SECONDS);
        }
    }

    /**
     * True from channelActive until the next channelUnregistered.
     */
    public boolean getConnectionInfo(){
        return runState;
    }

    public boolean getChannelFutureFlag() {
        return channelFutureFlag;
    }

    /**
     * Read when a channel unregisters; false ends the retry loop.
     */
    public void changeAutoReconnectFlag(boolean changeFlag){
        autoReconnectStartFlag = changeFlag;
    }
}
