/*
 * Counts the bytes of every ByteBuf that passes through it, in either direction, into two Long
 * attributes on the channel. Subclasses choose the pair of counters by passing Stats constants.
 */
package com.jalverex.transport.handler;

import com.jalverex.transport.SolTransport;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

/**
 * Adds the bytes read and written through it to the channel's SSL counters. Placed nearer the
 * socket than the SSL handler, it counts encrypted bytes.
 */
public class SolSSLStatsHandler extends ChannelDuplexHandler {
    private final AttributeKey<Long> sentKey;
    private final AttributeKey<Long> receivedKey;

    /** Counts into the SSL counters. */
    public SolSSLStatsHandler() {
        this(SolTransport.Stats.TOTAL_SOCKET_SSL_BYTES_SENT, SolTransport.Stats.TOTAL_SOCKET_SSL_BYTES_RECVED);
    }

    /** Counts into the given counters. */
    protected SolSSLStatsHandler(SolTransport.Stats sent, SolTransport.Stats received) {
        // AttributeKey.valueOf returns the same key for the same name, so this handler and the
        // transport read and write one counter per channel.
        this.sentKey = AttributeKey.valueOf(sent.getNameValue());
        this.receivedKey = AttributeKey.valueOf(received.getNameValue());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Counted before passing on, since a later handler may release the buffer and its size
        // would then be lost.
        add(ctx, receivedKey, msg);
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Counted when the write reaches this handler, before any flush and before the promise has
        // a result.
        add(ctx, sentKey, msg);
        super.write(ctx, msg, promise);
    }

    private static void add(ChannelHandlerContext ctx, AttributeKey<Long> key, Object msg) {
        if (msg instanceof ByteBuf) {
            // Unset before open() sets the starting values.
            Attribute<Long> counter = ctx.channel().attr(key);
            Long value = counter.get();
            // Example: with 1000 counted so far, a 256 byte buffer stores 1256.
            counter.set((value == null ? 0L : value) + ((ByteBuf) msg).readableBytes());
        }
    }
}
