/*
 * Stores a proxy's host, port and optional credentials once for its HTTP and SOCKS5 subclasses,
 * and renders them for logs without the password.
 */
package com.jalverex.transport;

/**
 * What the HTTP and SOCKS5 proxy settings share: the proxy's address and an optional user.
 */
abstract class TransportProxyConfiguration {
    /**
     * The label each subclass passes in, such as httpProxy; only toString uses it.
     */
    private final String kind;
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    TransportProxyConfiguration(String kind, String host, int port, String username, String password) {
        this.kind = kind;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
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

    /** Names the proxy and its user, never the password. */
    @Override
    public String toString() {
        // For example, a SOCKS5 proxy on port 1080 with user u gives socks5Proxy(host:1080 user
        // u), and without a user it gives socks5Proxy(host:1080).
        return kind + "(" + host + ":" + port + (username != null ? " user " + username : "") + ")";
    }
}
