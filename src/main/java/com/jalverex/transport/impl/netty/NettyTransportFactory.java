/*
 * Builds a transport from a configuration, a shared executor service and a listener. Each
 * transport gets a fresh inbound adapter and event handler, both wired to the same listener.
 */
package com.jalverex.transport.impl.netty;

import com.jalverex.transport.SolTransport;
import com.jalverex.transport.SolTransportListener;
import com.jalverex.transport.TransportConfiguration;

/**
 * Creates transports.
 */
public final class NettyTransportFactory {

    /**
     * Only static use, so no instances.
     */
    private NettyTransportFactory() {
    }

    /**
     * Creates a transport that is not yet open.
     * @param config what to connect to and how
     * @param executorService the I/O threads the transport runs on
     * @param listener told of inbound data and of the connection's events
     * @return the transport; {@link SolTransport#open} connects it
     */
    public static SolTransport createTransport(TransportConfiguration config, NettyTransportExecutorService executorService,
            SolTransportListener listener) {
        // New handlers on every call, so two transports never share closedChannel state.
        return new NettySolTransport(config, executorService, new NettyTransportInboundFrameDecoderAdapter(listener),
                new NettyTransportEventExceptionHandler(listener));
    }
}
