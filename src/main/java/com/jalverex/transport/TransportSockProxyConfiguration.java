/*
 * Describes a SOCKS5 proxy in one of three ways, chosen by constructor: no authentication, a user
 * name and password, or a private method byte with opaque content. The two non-private forms store
 * 0 and null in the private fields. An encoder travels with the settings, and it is Netty's
 * default unless replaced.
 */
package com.jalverex.transport;

import io.netty.handler.codec.socksx.v5.Socks5ClientEncoder;

/**
 * A SOCKS5 proxy: no authentication, a user name and password, or a private method (0x80-0xFE)
 * with its content.
 */
public class TransportSockProxyConfiguration extends TransportProxyConfiguration {
    /**
     * Java bytes are signed, so a method from 0x80 to 0xFE reads back negative, with 0x80 as -128;
     * compare using value & 0xFF.
     */
    private final byte privateAuthMethod;
    private final byte[] privateAuthContent;
    private Socks5ClientEncoder privateAuthEncoder = Socks5ClientEncoder.DEFAULT;

    /** A proxy without authentication. */
    public TransportSockProxyConfiguration(String host, int port) {
        this(host, port, null, null);
    }

    /** A proxy that takes a user name and password. */
    public TransportSockProxyConfiguration(String host, int port, String username, String password) {
        super("socks5Proxy", host, port, username, password);
        // 0 here marks that no private method was given.
        this.privateAuthMethod = 0;
        this.privateAuthContent = null;
    }

    /** A proxy that takes a private authentication method and its content. */
    public TransportSockProxyConfiguration(String host, int port, byte privateAuthMethod, byte[] privateAuthContent) {
        super("socks5Proxy", host, port, null, null);
        this.privateAuthMethod = privateAuthMethod;
        // The array is kept, not copied, so later changes by the caller show up here.
        this.privateAuthContent = privateAuthContent;
    }

    /** @return the private authentication method */
    public byte getPrivateAuthMethod() {
        return privateAuthMethod;
    }

    /** @return the private authentication content, or null */
    public byte[] getPrivateAuthContent() {
        return privateAuthContent;
    }

    /** @return the encoder that writes the private authentication */
    public Socks5ClientEncoder getPrivateAuthEncoder() {
        return privateAuthEncoder;
    }

    /** @param privateAuthEncoder the encoder that writes the private authentication */
    public void setPrivateAuthEncoder(Socks5ClientEncoder privateAuthEncoder) {
        this.privateAuthEncoder = privateAuthEncoder;
    }
}
