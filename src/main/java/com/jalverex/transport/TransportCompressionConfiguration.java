/*
 * Carries the single zlib level at which a connection deflates.
 */
package com.jalverex.transport;

/**
 * Raw deflate on a connection, at a zlib level.
 */
public class TransportCompressionConfiguration {
    private final int compressionLevel;

    /** @param compressionLevel the zlib level, 0 to 9 */
    public TransportCompressionConfiguration(int compressionLevel) {
        // As in zlib, 0 stores without deflating and 9 deflates hardest.
        this.compressionLevel = compressionLevel;
    }

    /** @return the zlib level */
    public int getCompressionLevel() {
        return compressionLevel;
    }
}
