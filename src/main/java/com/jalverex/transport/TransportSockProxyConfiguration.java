package com.jalverex.transport;

import io.netty.handler.codec.socksx.v5.Socks5ClientEncoder;

/**
 * A SOCKS5 proxy: no authentication, a user name and password, or a private method (0x80-0xFE)
 * with its content.
 */
public class TransportSockProxyConfiguration {
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final byte privateAuthMethod;
    private final byte[] privateAuthContent;
    private Socks5ClientEncoder privateAuthEncoder = Socks5ClientEncoder.DEFAULT;

    /** A proxy without authentication. */
    public TransportSockProxyConfiguration(String host, int port) {
        this(host, port, null, null);
    }

    /** A proxy that takes a user name and password. */
    public TransportSockProxyConfiguration(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.privateAuthMethod = 0;
        this.privateAuthContent = null;
    }

    /** A proxy that takes a private authentication method and its content. */
    public TransportSockProxyConfiguration(String host, int port, byte privateAuthMethod, byte[] privateAuthContent) {
        this.host = host;
        this.port = port;
        this.username = null;
        this.password = null;
        this.privateAuthMethod = privateAuthMethod;
        this.privateAuthContent = privateAuthContent;
    }

    /** @return the proxy host */
    public String getHost() {
        return host;
    }

    /** @return the proxy port */
    public int getPort() {
        return port;
    }

    /** @return the user name, or null */
    public String getUsername() {
        return username;
    }

    /** @return the password, or null */
    public String getPassword() {
        return password;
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

    /** Names the proxy and its user, never the password or the private content. */
    @Override
    public String toString() {
        return "socks5Proxy(" + host + ":" + port + (username != null ? " user " + username : "") + ")";
    }
}
