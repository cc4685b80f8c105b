/*
 * Reuses the counting of SolSSLStatsHandler, but with the compressed counter pair instead of the
 * SSL one.
 */
package com.jalverex.transport.handler;

import com.jalverex.transport.SolTransport;

/**
 * Adds the bytes read and written through it to the channel's compressed counters. Placed nearer
 * the socket than the zlib codec, it counts deflated bytes.
 */
public class SolCompressedStatsHandler extends SolSSLStatsHandler {

    /** Counts into the compressed counters. */
    public SolCompressedStatsHandler() {
        // Only the keys differ, so the counting rules stay those of the parent.
        super(SolTransport.Stats.TOTAL_SOCKET_COMPRESSED_BYTES_SENT, SolTransport.Stats.TOTAL_SOCKET_COMPRESSED_BYTES_RECVED);
    }
}
