/*
 * Declares a client connection's life cycle and controls: open it with starting counter values,
 * write frames, apply flow control through canWrite and pauseReading or resumeReading, turn
 * compression on or TLS off midway, and read the byte counters by Stats constant. Inbound data and
 * events reach a SolTransportListener rather than coming back as return values.
 */
package com.jalverex.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * A client connection that carries frames to one peer and hands inbound data and events to a
 * {@link SolTransportListener}.
 */
public interface SolTransport {

    /** Byte counters of a connection; each names the channel attribute that holds it. */
    enum Stats {
        /**
         * Counters come in sent and received pairs for four layers: plain, SSL, compressed and web
         * socket.
         */
        TOTAL_SOCKET_BYTES_SENT("totalSocketBytesSent"),
        TOTAL_SOCKET_BYTES_RECVED("totalSocketBytesRecved"),
        TOTAL_SOCKET_SSL_BYTES_SENT("totalSocketSslBytesSent"),
        TOTAL_SOCKET_SSL_BYTES_RECVED("totalSocketSslBytesRecved"),
        TOTAL_SOCKET_COMPRESSED_BYTES_SENT("totalSocketCompressedBytesSent"),
        TOTAL_SOCKET_COMPRESSED_BYTES_RECVED("totalSocketCompressedBytesRecved"),
        TOTAL_SOCKET_WEBSOCKET_BYTES_SENT("totalSocketWebSocketBytesSent"),
        TOTAL_SOCKET_WEBSOCKET_BYTES_RECVED("totalSocketWebSocketBytesRecved");

        /**
         * Handlers build their AttributeKey from this string with AttributeKey.valueOf, which
         * returns one key per name, so the string links a constant to its channel attribute; two
         * constants with the same string would share one counter.
         */
        private final String nameValue;

        Stats(String nameValue) {
            this.nameValue = nameValue;
        }

        /** @return the distinct name of this counter */
        public String getNameValue() {
            // Used as the attribute name, so changing a string moves the counter to a different
            // attribute.
            return nameValue;
        }
    }

    /**
     * Connects, and for TLS completes the handshake.
     * @param stats the values the counters start from
     * @throws Throwable when the connection or the handshake fails
     */
    void open(SocketLevelStats stats) throws Throwable;

    /** Closes the connection; the listener is not told of it. */
    void close() throws IOException;

    /** @return true while the connection is open */
    boolean isOpen();

    /** @return true while the connection is open and connected */
    boolean isActive();

    /** Flushes pending writes. */
    void flush();

    /** Sends one frame: the remaining bytes of msg, which must not change after the call. */
    void write(ByteBuffer msg) throws InterruptedException, IOException;

    /** Deflates both ways from now on, at the given zlib level. */
    void enableCompression(int compressLevel) throws Exception;

    /** Ends TLS on the open connection, which goes on in plain text. */
    void shutdownSSL() throws Exception;

    /** @return the current value of a counter of the open connection */
    long getTransportStats(Stats stats);

    /** @return the local address, or null when not connected */
    InetSocketAddress getLocalAddress();

    /** Reads from the socket again after {@link #pauseReading()}. */
    void resumeReading() throws IOException;

    /** Stops reading from the socket, so that TCP slows the peer. */
    void pauseReading() throws IOException;

    /** @return false while the outbound queue is above its high water mark */
    boolean canWrite() throws IOException;
}
