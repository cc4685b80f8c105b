package com.jalverex.transport;

import java.nio.ByteBuffer;

/**
 * Implemented by the caller to be told of its connection. Called on the connection's I/O thread.
 */
public interface SolTransportListener {

    /** Inbound bytes; the buffer is valid only during the call. */
    void onData(ByteBuffer data);

    /** Nothing was read for the idle read timeout. */
    void onReadIdle();

    /** Nothing was written for the idle write timeout. */
    void onWriteIdle();

    /** The connection failed. */
    void onException(Throwable cause);

    /** The connection was closed other than by the transport's own close(). */
    void onClosed();
}
