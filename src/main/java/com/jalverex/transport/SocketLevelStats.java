/*
 * Holds eight byte counts, sent and received for the plain, SSL, compressed and web socket layers,
 * fixed at construction and read back through getters. A transport's open takes one as the
 * counters' starting values, so totals can run on across a new connection instead of restarting at
 * zero.
 */
package com.jalverex.transport;

/**
 * The values a connection's counters start from: zero, or the counts carried over from an
 * earlier connection.
 */
public class SocketLevelStats {
    /**
     * All fields are final, so an instance can be passed on to another connection without its
     * values changing.
     */
    private final long byteSent;
    private final long byteReceived;
    private final long sslByteSent;
    private final long sslByteReceived;
    private final long compressedByteSent;
    private final long compressedByteReceived;
    private final long webSocketByteSent;
    private final long webSocketByteReceived;

    /** Counters that start from zero. */
    public SocketLevelStats() {
        // Delegates with eight zeros, the start for a first connection.
        this(0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** Counters that start from the given counts. */
    public SocketLevelStats(long byteSent, long byteReceived, long sslByteSent, long sslByteReceived,
            long compressedByteSent, long compressedByteReceived, long webSocketByteSent, long webSocketByteReceived) {
        // The eight longs share one type, so swapped arguments still compile; keep the order
        // plain, SSL, compressed, web socket, each with sent before received.
        this.byteSent = byteSent;
        this.byteReceived = byteReceived;
        this.sslByteSent = sslByteSent;
        this.sslByteReceived = sslByteReceived;
        this.compressedByteSent = compressedByteSent;
        this.compressedByteReceived = compressedByteReceived;
        this.webSocketByteSent = webSocketByteSent;
        this.webSocketByteReceived = webSocketByteReceived;
    }

    /** @return plain bytes sent */
    public long getByteSent() {
        return byteSent;
    }

    /** @return plain bytes received */
    public long getByteReceived() {
        return byteReceived;
    }

    /** @return encrypted bytes sent */
    public long getSSLByteSent() {
        return sslByteSent;
    }

    /** @return encrypted bytes received */
    public long getSSLByteReceived() {
        return sslByteReceived;
    }

    /** @return deflated bytes sent */
    public long getCompressedByteSent() {
        return compressedByteSent;
    }

    /** @return deflated bytes received */
    public long getCompressedByteReceived() {
        return compressedByteReceived;
    }

    /** @return web socket bytes sent */
    public long getWebSocketByteSent() {
        return webSocketByteSent;
    }

    /** @return web socket bytes received */
    public long getWebSocketByteReceived() {
        return webSocketByteReceived;
    }
}
