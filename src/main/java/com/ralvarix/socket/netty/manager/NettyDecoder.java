/*
 * Turns an incoming byte stream into strings, each built from the bytes between an STX byte and
 * the next ETX byte and decoded with the charset given to the constructor. Netty calls decode with
 * whatever bytes have arrived so far. The frame flag and buffer are kept between calls, so a frame
 * split across several reads is put back together.
 */
package com.ralvarix.socket.netty.manager;

import com.ralvarix.common.constant.ControlCharacterType;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

public class NettyDecoder extends ByteToMessageDecoder {

    private final Charset charset;
    /**
     * Set by STX and cleared by ETX. Because it persists between calls, each channel needs its own
     * decoder instance.
     */
    boolean isStxDetected = false;
    protected ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

   public NettyDecoder(final Charset charset){

       this.charset = charset;
   }
    // Emits the bytes framed between STX and ETX as one decoded string; bytes outside a frame are dropped.
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {

        while (in.isReadable()) {
            byte b = in.readByte();
            // An ETX with no open frame goes to the last branch and is ignored.
            if (b == ControlCharacterType.ETX.getByte() && isStxDetected) {
                out.add(byteArrayOutputStream.toString(charset));
                byteArrayOutputStream.reset();
                isStxDetected = false;
            } else if (b == ControlCharacterType.STX.getByte()) {
                // A second STX before ETX throws away the partial frame, so STX 'a' STX 'b' ETX
                // yields only "b".
                byteArrayOutputStream.reset();
                isStxDetected = true;
            } else if (isStxDetected) {
                byteArrayOutputStream.write(b);
            }
        }
    }
}
