/*
 * Netty inbound handler, shared by every accepted connection of a server, that tracks client
 * channels, passes received bytes to an IDevice and offers ways to send to one client, the current
 * client or all of them. Registration adds each channel to a group used for broadcasts; activation
 * maps the remote "ip:port" to its context and channel id and calls init or reconnect;
 * unregistration undoes the maps and calls afterClose. Each read goes to iDevice.receive and into
 * a one-slot queue that syncSendToClient polls after its write's promise settles. The ctx field is
 * shared mutable state: channelActive and sendToClient overwrite it, and send and writeAndFlush
 * write through it.
 */
package com.ralvarix.socket.netty;

import com.ralvarix.common.constant.ControlCharacterType;
import com.ralvarix.convert.Converter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves many channels, so every field below is shared across all connections.
 */
@ChannelHandler.Sharable
public class NettyServerHandler extends ChannelInboundHandlerAdapter {

    /**
     * Receives lifecycle calls (init, reconnect, afterClose) and the bytes of each read.
     */
    private final IDevice iDevice;
    private final INettyAdapter iNettyAdapter;
    /**
     * When true, reads are cast to String and outgoing data is framed as STX + text + ETX; when
     * false, reads are raw ByteBufs and data goes out as is.
     */
    private final boolean controlTextUseYn;
    /**
     * Target of send and writeAndFlush: set by channelActive and by each sendToClient lookup, and
     * set to null on unregistration.
     */
    private ChannelHandlerContext ctx;
    /**
     * Reported by getConnectionInfo; set true at activation and false at unregistration.
     */
    private boolean runState = false;
    private final ChannelGroup allChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final ConcurrentHashMap<String, ChannelHandlerContext> clientCtxMap = new ConcurrentHashMap<>();
    /**
     * Starts false and becomes true at the first unregistration, after which every activation
     * calls reconnect instead of init.
     */
    private boolean firstConnection = false;
    /**
     * Promise of the most recent writeAndFlush, which syncSendToClient awaits.
     */
    ChannelPromise sendPromise;
    // Holds at most one message, so messages that come while nobody waits do not pile up.
    BlockingQueue<String> responseQueue = new LinkedBlockingQueue<>(1);
    /**
     * Channel id to the same "ip:port" id; getChannelResource returns this live map.
     */
    Map<ChannelId, String> channelResourceMap;

    public NettyServerHandler(IDevice iDevice, INettyAdapter iNettyAdapter, boolean controlTextUseYn) {
        this.iDevice = iDevice;
        this.iNettyAdapter = iNettyAdapter;
        this.controlTextUseYn = controlTextUseYn;
        this.channelResourceMap = new ConcurrentHashMap<>();
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        allChannels.add(ctx.channel());
        super.channelRegistered(ctx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        // Removing the channel from the group keeps later sendAllClient calls from targeting it.
        allChannels.remove(ctx.channel());

        System.out.println("channelUnregistered : " + ctx.channel().remoteAddress());
        // Rebuilds the id the same way channelActive did, so the same map entries are removed.
        SocketAddress socketAddress = ctx.channel().remoteAddress();
        if (socketAddress instanceof InetSocketAddress) {
            InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
            String ip = inetSocketAddress.getAddress().getHostAddress();
            int port = inetSocketAddress.getPort();
            String clientId = ip + ":" + port;
            clientCtxMap.remove(clientId);
            channelResourceMap.remove(ctx.channel().id());
        }
        ctx.close();

        super.channelUnregistered(ctx);
        // With the field null, send returns false until another channel becomes active; the ctx
        // passed to afterClose below is the parameter, not this field.
        this.ctx = null;
        iDevice.afterClose(ctx);
        this.runState = false;
        // Makes the next activation go through reconnect.
        this.firstConnection = true;
    }

    public void channelActive(ChannelHandlerContext ctx) {
        this.ctx = ctx;

        SocketAddress socketAddress = ctx.channel().remoteAddress();
        // Stays empty when the address is not an InetSocketAddress, and then nothing is mapped.
        String clientId = "";
        if(socketAddress instanceof InetSocketAddress) {
            InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress; // Client IP:Port
            String ip = inetSocketAddress.getAddress().getHostAddress(); // Client IP Address
            int port = inetSocketAddress.getPort(); // Client Port
            clientId = ip + ":" + port;
            clientCtxMap.put(clientId, ctx);
            channelResourceMap.put(ctx.channel().id(), clientId);
        }

        // init runs only until the first unregistration; after that each activation calls
        // reconnect.
        if(firstConnection) iDevice.reconnect(ctx);
        else
            iDevice.init(ctx);

        runState = true;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // Only reader idleness is handled, and only afterClose is called; the channel itself
            // is not closed here.
            if (e.state() == IdleState.READER_IDLE) {
                System.out.println("No message received for Client, DisConnected Detected... " + ctx.channel().remoteAddress().toString());
                iDevice.afterClose(ctx);
            }
        }
    } 

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        try {
            if (controlTextUseYn) {
                // A non-String message throws ClassCastException, which the catch below logs.
                String telegram = (String) msg;

                byte[] byteMessage = Converter.string2ByteArray(telegram);

                iDevice.receive(byteMessage, ctx);
                // offer does not block; if the single slot is already full, this message is
                // dropped.
                responseQueue.offer(telegram);
            } else {
                ByteBuf byteBufMessage = (ByteBuf) msg;
                int size = byteBufMessage.readableBytes();
                byte[] byteMessage = new byte[size];
                // getByte reads by absolute index from 0 and leaves the reader index unchanged.
                for(int i = 0; i < size; i++) {
                    byteMessage[i] = byteBufMessage.getByte(i);
                }
                iDevice.receive(byteMessage, ctx);
                responseQueue.offer(Converter.byteArray2String(byteMessage));
            }
        } catch (Exception e) {
            System.out.println("channelRead Exception : " + e.getMessage());
        } finally {
            // Runs even when receive throws, so the message is released in both branches.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // Writing the empty buffer with a flush pushes out anything written during this read
        // batch.
        ctx.writeAndFlush(Unpooled.EMPTY_BUFFER);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        try {
            // Passes the exception to the next handler, then closes this channel.
            super.exceptionCaught(ctx, cause);
            ctx.close();
        } catch (Exception e) {
            System.out.println("ExceptionCaught : " + e.getMessage());
        }
    }

    /**
     * Writes through the shared ctx field, which may be whichever client was last activated or
     * looked up.
     */
    public boolean send(String message) {
        try {
            if (ctx == null) {
                System.out.println("ctx is null");
                return false;
            }

            if (controlTextUseYn) {
                // For example, "ABC" becomes STX, 'A', 'B', 'C', ETX: five characters before
                // conversion to bytes.
                String formattedMessage = ControlCharacterType.STX.getChar() + message + ControlCharacterType.ETX.getChar();

                byte[] messageByteArray = Converter.string2ByteArray(formattedMessage);
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(messageByteArray.length).writeBytes(messageByteArray);

                writeAndFlush(byteBuf);
            } else {
                byte[] messageByteArray = Converter.string2ByteArray(message);
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(messageByteArray.length).writeBytes(messageByteArray);

                writeAndFlush(byteBuf);
            }
            return true;
        } catch (Exception e) {
            System.out.println("Send Message Server => Client Error : " + e.getMessage());
            return false;
        }
    }

    public boolean send(byte[] message) {
        try {
            if (ctx == null) {
                System.out.println("ctx is null");
                return false;
            }

            if (controlTextUseYn) {
                // Framing needs text, so the bytes go to a String and back before writing.
                String formattedMessage = ControlCharacterType.STX.getChar() + Converter.byteArray2String(message) + ControlCharacterType.ETX.getChar();

                byte[] messageByteArray = Converter.string2ByteArray(formattedMessage);
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(messageByteArray.length).writeBytes(messageByteArray);

                writeAndFlush(byteBuf);
            } else {
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(message.length).writeBytes(message);

                writeAndFlush(byteBuf);
            }
            return true;
        } catch (Exception e) {
            System.out.println("Server Send To Client Error : " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the field itself, so callers see later additions and removals.
     */
    public Map<ChannelId, String> getChannelResource() {
        return channelResourceMap;
    }

    // Each write completes a new sendPromise, which syncSendToClient awaits.
    private void writeAndFlush(ByteBuf byteBuf) {
        // A new promise per write makes sendPromise track only the latest write.
        sendPromise = ctx.channel().newPromise();
        ctx.channel().writeAndFlush(byteBuf, sendPromise);
    }

    /**
     * Returns at once when clientId is unknown. Otherwise the caller blocks up to 5 seconds on the
     * write's promise, then, on success, up to 5 seconds for a message from any client.
     */
    public void syncSendToClient(String message, String clientId) throws InterruptedException {
        // Clearing first keeps a message read before this call from satisfying the poll below.
        responseQueue.clear();
        if (!this.sendToClient(message, clientId)) return;

        // await returns after 5 seconds even if the write has not finished; isSuccess is then
        // false and the poll is skipped.
        sendPromise.await(5, TimeUnit.SECONDS);
        if (sendPromise.isSuccess()) {
            // The polled message is discarded, and a read from any client ends the wait.
            responseQueue.poll(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Same steps as the String version, with the bytes framed by sendToClient.
     */
    public void syncSendToClient(byte[] message, String clientId) throws InterruptedException {
        responseQueue.clear();
        if (!this.sendToClient(message, clientId)) return;

        sendPromise.await(5, TimeUnit.SECONDS);
        if (sendPromise.isSuccess()) {
            responseQueue.poll(5, TimeUnit.SECONDS);
        }
    }

    public boolean sendToClient(String message, String clientId) {
        try {
            // Overwrites the shared ctx, so later send calls also go to this client; an unknown id
            // leaves ctx null, so send then returns false as well.
            ctx = clientCtxMap.get(clientId);

            if (ctx == null) {
                System.out.println("ctx is null");
                return false;
            }

            if (controlTextUseYn) {
                String formattedMessage = ControlCharacterType.STX.getChar() + message + ControlCharacterType.ETX.getChar();

                byte[] messageByteArray = Converter.string2ByteArray(formattedMessage);
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(messageByteArray.length).writeBytes(messageByteArray);

                writeAndFlush(byteBuf);
            } else {
                byte[] messageByteArray = Converter.string2ByteArray(message);
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(messageByteArray.length).writeBytes(messageByteArray);

                writeAndFlush(byteBuf);
            }
            return true;
        } catch (Exception e) {
            System.out.println("SendToClient Error => {} " + e.getMessage());
            return false;
        }
    }

    public boolean sendToClient(byte[] message, String clientId) {
        try {
            ctx = clientCtxMap.get(clientId);
            if (ctx == null) {
                System.out.println("ctx is null");
                return false;
            }

            if (controlTextUseYn) {
                String formattedMessage = ControlCharacterType.STX.getChar() + Converter.byteArray2String(message) + ControlCharacterType.ETX.getChar();

                byte[] messageByteArray = Converter.string2ByteArray(formattedMessage);
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(messageByteArray.length).writeBytes(messageByteArray);

                writeAndFlush(byteBuf);
            } else {
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(message.length).writeBytes(message);

                writeAndFlush(byteBuf);
            }
            return true;
        } catch (Exception e) {
            System.out.println("SendToClient Error => {} " + e.getMessage());
            return false;
        }
    }

    /**
     * Broadcasts one buffer through the channel group instead of through ctx, so the shared ctx
     * field is not changed.
     */
    public boolean sendAllClient(String message) {
        try {
            // Returns false without writing when no channel is registered.
            if (allChannels.isEmpty()) {
                System.out.println("No connected clients to send the message.");
                return false;
            }

            if (controlTextUseYn) {
                String formattedMessage = ControlCharacterType.STX.getChar() + message + ControlCharacterType.ETX.getChar();

                byte[] messageByteArray = Converter.string2ByteArray(formattedMessage);
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(messageByteArray.length).writeBytes(messageByteArray);

                allChannels.writeAndFlush(byteBuf);
            } else {
                byte[] messageByteArray = Converter.string2ByteArray(message);
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(messageByteArray.length).writeBytes(messageByteArray);

                allChannels.writeAndFlush(byteBuf);
            }
            return true;
        } catch (Exception e) {
            System.out.println("SendAllClient Error : " + e.getMessage());
            return false;
        }
    }

    public boolean sendAllClient(byte[] message) {
        try {
            if (allChannels.isEmpty()) {
                System.out.println("No connected clients to send the message.");
                return false;
            }

            if (controlTextUseYn) {
                // Same framing round trip as send(byte[]).
                String formattedMessage = ControlCharacterType.STX.getChar() + Converter.byteArray2String(message) + ControlCharacterType.ETX.getChar();

                byte[] messageByteArray = Converter.string2ByteArray(formattedMessage);
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(messageByteArray.length).writeBytes(messageByteArray);

                allChannels.writeAndFlush(byteBuf);
            } else {
                ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer(message.length).writeBytes(message);

                allChannels.writeAndFlush(byteBuf);
            }
            return true;
        } catch (Exception e) {
            System.out.println("SendAllClient Error : " + e.getMessage());
            return false;
        }
    }

    /**
     * True from activation until the next unregistration, whichever client caused it.
     */
    public boolean getConnectionInfo() {
        return this.runState;
    }
}
