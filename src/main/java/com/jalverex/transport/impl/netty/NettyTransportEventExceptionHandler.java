/*
 * Turns pipeline events into listener calls: reader and writer idle events into onReadIdle and
 * onWriteIdle, exceptions into onException, and a channel's end into onClosed. handlerAdded
 * records the current channel, and close() copies it into closedChannel. As a result, the end of a
 * channel the transport closes itself is not reported, while a channel ended by the peer or by a
 * failure still is.
 */
package com.jalverex.transport.impl.netty;

import com.jalverex.transport.SolTransportListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Last in the pipeline: tells the listener of idle events, exceptions and the channel's end. One
 * instance serves every channel of a transport.
 */
@Sharable
public class NettyTransportEventExceptionHandler extends ChannelInboundHandlerAdapter {
    /** Logger handle */
    private static final Log Trace = LogFactory.getLog(NettyTransportEventExceptionHandler.class);

    private final SolTransportListener listener;
    /** the newest channel this handler was added to */
    private volatile Channel channel;
    /** the channel the transport closes itself, whose end is not reported */
    private volatile Channel closedChannel;

    /** @param listener told of the events */
    public NettyTransportEventExceptionHandler(SolTransportListener listener) {
        this.listener = listener;
    }

    /** Called before the transport closes its channel: that channel's end is not reported. */
    public void close() {
        // Must run before the channel goes inactive; called afterwards, it comes too late, because
        // channelInactive would already have told the listener.
        closedChannel = channel;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        channel = ctx.channel();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            if (state == IdleState.READER_IDLE) {
                listener.onReadIdle();
            } else if (state == IdleState.WRITER_IDLE) {
                listener.onWriteIdle();
            }
        }
        // ALL_IDLE and other events cause no listener call.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (Trace.isDebugEnabled()) Trace.debug("exception on " + ctx.channel(), cause);
        // Not passed on, so the exception ends here.
        listener.onException(cause);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (ctx.channel() != closedChannel) {
            listener.onClosed();
        }
        super.channelInactive(ctx);
    }
}
