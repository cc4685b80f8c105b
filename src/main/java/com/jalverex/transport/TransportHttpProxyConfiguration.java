package com.jalverex.transport;

/**
 * An HTTP CONNECT proxy, with optional Basic credentials.
 */
public class TransportHttpProxyConfiguration {
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    /** A proxy that asks for no credentials. */
    public TransportHttpProxyConfiguration(String host, int port) {
        this(host, port, null, null);
    }

    /** A proxy that takes a user name and password. */
    public TransportHttpProxyConfiguration(String host, int port, String username, String password) {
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
        return "httpProxy(" + host + ":" + port + (username != null ? " user " + username : "") + ")";
    }
}
