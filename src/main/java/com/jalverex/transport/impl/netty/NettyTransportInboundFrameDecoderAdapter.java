/*
 * Ends the inbound path: each buffer that reaches it adds its size to the plain received counter,
 * is shown to the listener as a ByteBuffer, and is then released here, since it is not passed on.
 */
package com.jalverex.transport.impl.netty;

import com.jalverex.transport.SolTransportListener;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.Attribute;
import io.netty.util.ReferenceCountUtil;

/**
 * Counts the inbound bytes and hands them to the listener's onData. One instance serves every
 * channel of a transport.
 */
@Sharable
public class NettyTransportInboundFrameDecoderAdapter extends ChannelInboundHandlerAdapter {
    private final SolTransportListener listener;

    /** @param listener told of each inbound buffer */
    public NettyTransportInboundFrameDecoderAdapter(SolTransportListener listener) {
        this.listener = listener;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // A message that is not a ByteBuf throws ClassCastException here and is still released
            // by the finally block.
            ByteBuf buf = (ByteBuf) msg;
            // Unset before open() sets the starting values.
            Attribute<Long> received = ctx.channel().attr(NettySolTransport.TOTAL_SOCKET_BYTES_RECVED);
            Long value = received.get();
            received.set((value == null ? 0L : value) + buf.readableBytes());
            // Counted before onData, so the counter already covers these bytes while the listener
            // handles them.
            listener.onData(buf.nioBuffer());
        } finally {
            ReferenceCountUtil.release(msg);
        }
    }
}
