/*
 * Owns one event loop group for all the transports that share it. The constructor picks the epoll
 * I/O handler when Epoll reports the native library available and NIO otherwise, and the group is
 * handed to each Bootstrap. isEpollSupported tells channel setup which channel class fits the
 * group.
 */
package com.jalverex.transport.impl.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.util.concurrent.EventExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The I/O threads that transports run on: one event loop group, epoll where the native transport
 * loads and NIO elsewhere. Shared by any number of transports; {@link #shutdown()} frees it.
 */
public class NettyTransportExecutorService {
    /** Logger handle */
    private static final Log Trace = LogFactory.getLog(NettyTransportExecutorService.class);

    /**
     * A field initializer, so it is set before the constructor body builds the group from it.
     */
    private final boolean epollSupported = Epoll.isAvailable();
    private final EventLoopGroup group;

    /** Starts an event loop group with Netty's default number of threads. */
    public NettyTransportExecutorService() {
        group = new MultiThreadIoEventLoopGroup(epollSupported ? EpollIoHandler.newFactory() : NioIoHandler.newFactory());
        if (Trace.isDebugEnabled()) Trace.debug("event loop group started, epoll: " + epollSupported);
    }

    /** @return true when the group runs on epoll, so channels must be epoll channels */
    public boolean isEpollSupported() {
        return epollSupported;
    }

    /** Hands the event loop group to the bootstrap. */
    public void bootstrap(Bootstrap bootstrap) {
        bootstrap.group(group);
    }

    /** @return true when the calling thread is one of the group's own */
    public boolean isManagedThread() {
        // Walks every executor; inEventLoop is true only on that executor's own thread.
        for (EventExecutor executor : group) {
            if (executor.inEventLoop()) {
                return true;
            }
        }
        return false;
    }

    /** Frees the group's threads once their pending work is done. */
    public void shutdown() {
        // Returns at once without waiting for the threads to end.
        group.shutdownGracefully();
    }
}
