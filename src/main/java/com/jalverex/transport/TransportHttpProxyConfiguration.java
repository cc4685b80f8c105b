/*
 * Describes an HTTP proxy reached by CONNECT, with or without a user name and password.
 */
package com.jalverex.transport;

/**
 * An HTTP CONNECT proxy, with optional Basic credentials.
 */
public class TransportHttpProxyConfiguration extends TransportProxyConfiguration {

    /** A proxy that asks for no credentials. */
    public TransportHttpProxyConfiguration(String host, int port) {
        // Passes null credentials, which toString then leaves out.
        this(host, port, null, null);
    }

    /** A proxy that takes a user name and password. */
    public TransportHttpProxyConfiguration(String host, int port, String username, String password) {
        super("httpProxy", host, port, username, password);
    }
}
