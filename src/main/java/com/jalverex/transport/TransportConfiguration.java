/*
 * Gathers everything a transport needs before it connects: the required host and port, socket
 * options, a local bind address, idle timeouts, an HTTP or SOCKS5 proxy, TLS and compression. Host
 * and port are fixed by the constructor, and everything else is set through setters afterwards.
 * Boxed options give three states, true, false or unset, so an unset option leaves the socket's
 * own default in place.
 */
package com.jalverex.transport;

/**
 * What a transport connects to and how. An optional value left unset is null, and the socket
 * keeps its default for it.
 */
public class TransportConfiguration {
    /**
     * Host and port are final; every other field may change through its setter.
     */
    private final String host;
    private final int port;
    /**
     * A primitive int, unlike the options below, so the timeout always has a value: 30000 ms, that
     * is 30 seconds, unless set.
     */
    private int connectTimeoutInMillis = 30000;
    /**
     * Null means the option is not set on the socket, which is distinct from false.
     */
    private Boolean tcpNoDelay;
    private Boolean soBroadcast;
    private Boolean soKeepalive;
    private Boolean soReuseAddr;
    private Integer soRcvBuf;
    private Integer soTimeout;
    /**
     * Applied as SO_LINGER, 0 seconds makes a socket's close reset the connection instead of
     * ending it gently.
     */
    private Integer soLinger;
    private Integer soBacklog;
    /**
     * A string, so either a host name or a literal address; null leaves the choice of local
     * address to the system.
     */
    private String localAddress;
    /**
     * Both idle timeouts are in seconds; null means no timeout is set.
     */
    private Integer idleReadTimeout;
    private Integer idleWriteTimeout;
    private TransportHttpProxyConfiguration httpProxyConfig;
    private TransportSockProxyConfiguration sockProxyConfig;
    /**
     * Null means plain TCP; any value turns on TLS at open.
     */
    private TransportSSLConfiguration sslConfig;
    /**
     * Compression from the start of the connection, as opposed to SolTransport.enableCompression,
     * which turns it on later.
     */
    private TransportCompressionConfiguration compressionConfig;

    /**
     * @param host the peer's host name or address
     * @param port the peer's port
     */
    public TransportConfiguration(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** @return the peer's host */
    public String getHost() {
        return host;
    }

    /** @return the peer's port */
    public int getPort() {
        return port;
    }

    /** @return the TCP connect timeout, also the TLS handshake timeout; 30000 unless set */
    public Integer getConnectTimeoutInMillis() {
        // Boxes the int field, so unlike the other Integer getters this one never returns null.
        return connectTimeoutInMillis;
    }

    /** @param connectTimeoutInMillis the TCP connect and TLS handshake timeout */
    public void setConnectTimeoutInMillis(int connectTimeoutInMillis) {
        // Takes an int, so the timeout can change but can never become unset.
        this.connectTimeoutInMillis = connectTimeoutInMillis;
    }

    /** @return TCP_NODELAY, or null */
    public Boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    /** @param tcpNoDelay TCP_NODELAY, or null for the default */
    public void setTcpNoDelay(Boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    /** @return SO_BROADCAST, or null */
    public Boolean getSoBroadcast() {
        return soBroadcast;
    }

    /** @param soBroadcast SO_BROADCAST, or null for the default */
    public void setSoBroadcast(Boolean soBroadcast) {
        this.soBroadcast = soBroadcast;
    }

    /** @return SO_KEEPALIVE, or null */
    public Boolean getSoKeepalive() {
        return soKeepalive;
    }

    /** @param soKeepalive SO_KEEPALIVE, or null for the default */
    public void setSoKeepalive(Boolean soKeepalive) {
        this.soKeepalive = soKeepalive;
    }

    /** @return SO_REUSEADDR, or null */
    public Boolean getSoReuseAddr() {
        return soReuseAddr;
    }

    /** @param soReuseAddr SO_REUSEADDR, or null for the default */
    public void setSoReuseAddr(Boolean soReuseAddr) {
        this.soReuseAddr = soReuseAddr;
    }

    /** @return SO_RCVBUF in bytes, or null */
    public Integer getSoRcvBuf() {
        return soRcvBuf;
    }

    /** @param soRcvBuf SO_RCVBUF in bytes, or null for the default */
    public void setSoRcvBuf(Integer soRcvBuf) {
        this.soRcvBuf = soRcvBuf;
    }

    /** @return SO_TIMEOUT, or null */
    public Integer getSoTimeout() {
        return soTimeout;
    }

    /** @param soTimeout SO_TIMEOUT, or null for the default */
    public void setSoTimeout(Integer soTimeout) {
        this.soTimeout = soTimeout;
    }

    /** @return SO_LINGER in seconds, or null */
    public Integer getSoLinger() {
        return soLinger;
    }

    /** @param soLinger SO_LINGER in seconds, or null for the default */
    public void setSoLinger(Integer soLinger) {
        this.soLinger = soLinger;
    }

    /** @return SO_BACKLOG, or null */
    public Integer getSoBacklog() {
        return soBacklog;
    }

    /** @param soBacklog SO_BACKLOG, or null for the default */
    public void setSoBacklog(Integer soBacklog) {
        this.soBacklog = soBacklog;
    }

    /** @return the local address to bind, or null */
    public String getLocalAddress() {
        return localAddress;
    }

    /** @param localAddress the local address to bind (any port), or null */
    public void setLocalAddress(String localAddress) {
        // Binding to any port lets the system pick a free local port, so only the address is
        // fixed.
        this.localAddress = localAddress;
    }

    /** @return seconds without a read before the listener's onReadIdle, or null */
    public Integer getIdleReadTimeout() {
        return idleReadTimeout;
    }

    /** @param idleReadTimeout seconds without a read before onReadIdle, or null */
    public void setIdleReadTimeout(Integer idleReadTimeout) {
        // With 30 here, the listener's onReadIdle comes after 30 seconds with no inbound bytes.
        this.idleReadTimeout = idleReadTimeout;
    }

    /** @return seconds without a write before the listener's onWriteIdle, or null */
    public Integer getIdleWriteTimeout() {
        return idleWriteTimeout;
    }

    /** @param idleWriteTimeout seconds without a write before onWriteIdle, or null */
    public void setIdleWriteTimeout(Integer idleWriteTimeout) {
        this.idleWriteTimeout = idleWriteTimeout;
    }

    /** @return the HTTP proxy, or null */
    public TransportHttpProxyConfiguration getHttpProxyConfig() {
        return httpProxyConfig;
    }

    /** @param httpProxyConfig the HTTP proxy, or null */
    public void setHttpProxyConfig(TransportHttpProxyConfiguration httpProxyConfig) {
        this.httpProxyConfig = httpProxyConfig;
    }

    /** @return the SOCKS5 proxy, or null */
    public TransportSockProxyConfiguration getSockProxyConfig() {
        return sockProxyConfig;
    }

    /** @param sockProxyConfig the SOCKS5 proxy, or null */
    public void setSockProxyConfig(TransportSockProxyConfiguration sockProxyConfig) {
        this.sockProxyConfig = sockProxyConfig;
    }

    /** @return the TLS settings, or null for plain TCP */
    public TransportSSLConfiguration getSSLConfig() {
        return sslConfig;
    }

    /** @param sslConfig the TLS settings, or null for plain TCP */
    public void setSSLConfig(TransportSSLConfiguration sslConfig) {
        // Setting this is what makes the connection use TLS; its SSLContext supplies the
        // certificates.
        this.sslConfig = sslConfig;
    }

    /** @return the compression set at connect, or null */
    public TransportCompressionConfiguration getCompressionConfig() {
        return compressionConfig;
    }

    /** @param compressionConfig the compression set at connect, or null */
    public void setCompressionConfig(TransportCompressionConfiguration compressionConfig) {
        this.compressionConfig = compressionConfig;
    }
}
