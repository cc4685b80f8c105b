package com.jalverex.transport.impl.netty;

import com.jalverex.transport.SocketLevelStats;
import com.jalverex.transport.SolTransport;
import com.jalverex.transport.TransportConfiguration;
import com.jalverex.transport.TransportHttpProxyConfiguration;
import com.jalverex.transport.TransportSSLConfiguration;
import com.jalverex.transport.TransportSockProxyConfiguration;
import com.jalverex.transport.handler.SolCompressedStatsHandler;
import com.jalverex.transport.handler.SolSSLStatsHandler;
import com.solacesystems.common.util.InetAddressUtil;
import com.solacesystems.common.util.SNIUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.compression.ZlibCodecFactory;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.pcap.PcapWriteHandler;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.proxy.Socks5ProxyHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Netty-backed SolTransport with one Bootstrap and at most one connected channel. From the socket
 * inward the pipeline is: proxy, SSL, zlib, subclass handlers, PCAP, idle detection, frame
 * decoder, event emitter.
 */
@ProviderType
public class NettySolTransport implements SolTransport {
    /** Logger handle */
    private static final Log Trace = LogFactory.getLog(NettySolTransport.class);

    private static final String ZLIB_ENCODER_NAME = "zlibEncoder";
    private static final String ZLIB_DECODER_NAME = "zlibDecoder";
    private static final String COMPRESSED_STATS_NAME = "compressedStats";
    private static final String EVENT_EMITTER = "eventEmitter"; // handler to emit events from the transport handler

    static private final String IDLE_EVENT_CALLER = "idleEventCaller"; // the general idle event caller

    /** SSL handler - if any */
    private static final String SSL_HANDLER_NAME = "ssl";
    private static final String SSL_STATS_NAME = "SslStats";

    private static final String DECODER_NAME = "frame_decoder"; // default frame decoder used for a transport

    private static final String HTTP_PROXY_NAME = "httpProxy";
    private static final String SOCKS5_PROXY_NAME = "socks5Proxy";

    /** Optional PCAP capture. Active only if the System property below names a class
     *  implementing {@code Function<Map<String,Object>, OutputStream>} with a no-arg
     *  constructor; the returned stream is handed to {@link PcapWriteHandler}.
     *  If the property is absent or invalid, no capture handler is added. */
    private static final String PCAP_NAME = "pcap";
    private static final String PCAP_STREAM_FACTORY_PROPERTY = "solace.transport.pcap.streamFactory";
    private static final String PCAP_HOST_PROP_KEY = "solace.host"; // property name carrying the Solace host

    protected NettyTransportExecutorService executor;
    private Bootstrap bootstrap;
    /**
     * Volatile because close() clears it while other threads read it through isOpen() and the I/O
     * methods.
     */
    protected volatile ChannelFuture channelFuture;
    private SslHandler sslHandler = null;
    private final TransportConfiguration config;
    private String logInfoRemote = null;
    private String logInfoLocal = null;
    private String logInfoProxy = null;
    /** why the newest channel's initializer failed, e.g. no TLS protocol or cipher qualified */
    private volatile Throwable channelInitFailure = null;
    /** if we have a web socket handler installed on the channel, this is name of the handler before which
     * 'compressedStatsHandler' should be added, useful for compression */
    protected String handlerNameBeforeWSStatsHandler = null;

    private final NettyTransportEventExceptionHandler eventHandler;

    /**
     * Returns an {@link AttributeKey} for the given name, creating it if it does not yet exist.
     * If a key with that name is already registered, the existing instance is returned.
     *
     * @param name attribute key name (typically a {@code SolTransport.Stats} name value)
     * @return the {@link AttributeKey} for the given name (newly created or existing)
     */
    @SuppressWarnings("deprecation")
    private static <T> AttributeKey<T> getOrCreateAttributeKey(String name) {
        // newInstance throws IllegalArgumentException for a name already in Netty's constant pool,
        // while valueOf returns the pooled instance. So every key built from the same name,
        // including the lookup in getTransportStats, resolves to one constant.
        try {
            return AttributeKey.newInstance(name);
        } catch (IllegalArgumentException e) {
            if (Trace.isDebugEnabled()) {
                Trace.debug("AttributeKey '" + name + "' already exists in Netty's ConstantPool, using existing instance.");
            }
            return AttributeKey.valueOf(name);
        }
    }

    // keys used in Attributes object
    static final AttributeKey<Long> TOTAL_SOCKET_BYTES_SENT = getOrCreateAttributeKey(SolTransport.Stats.TOTAL_SOCKET_BYTES_SENT.getNameValue());
    static final AttributeKey<Long> TOTAL_SOCKET_BYTES_RECVED = getOrCreateAttributeKey(SolTransport.Stats.TOTAL_SOCKET_BYTES_RECVED.getNameValue());
    static final AttributeKey<Long> TOTAL_SOCKET_SSL_BYTES_SENT = getOrCreateAttributeKey(SolTransport.Stats.TOTAL_SOCKET_SSL_BYTES_SENT.getNameValue());
    static final AttributeKey<Long> TOTAL_SOCKET_SSL_BYTES_RECVED = getOrCreateAttributeKey(SolTransport.Stats.TOTAL_SOCKET_SSL_BYTES_RECVED.getNameValue());
    static final AttributeKey<Long> TOTAL_SOCKET_COMPRESSED_BYTES_SENT = getOrCreateAttributeKey(SolTransport.Stats.TOTAL_SOCKET_COMPRESSED_BYTES_SENT.getNameValue());
    static final AttributeKey<Long> TOTAL_SOCKET_COMPRESSED_BYTES_RECVED = getOrCreateAttributeKey(SolTransport.Stats.TOTAL_SOCKET_COMPRESSED_BYTES_RECVED.getNameValue());
    static final AttributeKey<Long> TOTAL_SOCKET_WEBSOCKET_BYTES_SENT = getOrCreateAttributeKey(SolTransport.Stats.TOTAL_SOCKET_WEBSOCKET_BYTES_SENT.getNameValue());
    static final AttributeKey<Long> TOTAL_SOCKET_WEBSOCKET_BYTES_RECVED = getOrCreateAttributeKey(SolTransport.Stats.TOTAL_SOCKET_WEBSOCKET_BYTES_RECVED.getNameValue());

    NettySolTransport(final TransportConfiguration transportConfiguration, NettyTransportExecutorService executorService, NettyTransportInboundFrameDecoderAdapter frameDecoder,
            final NettyTransportEventExceptionHandler transportEventEmitter) {
        if (Trace.isDebugEnabled()) {
            Trace.debug("create NettySolTransport");
        }

        this.config = transportConfiguration;
        this.eventHandler = transportEventEmitter;
        bootstrap = new Bootstrap();
        executorService.bootstrap(bootstrap);
        this.executor = executorService;
        if (executorService.isEpollSupported())
            bootstrap.channel(EpollSocketChannel.class);
        else
            bootstrap.channel(NioSocketChannel.class);
        bootstrap.remoteAddress(transportConfiguration.getHost(), transportConfiguration.getPort());

        bootstrap.option(ChannelOption.TCP_NODELAY, transportConfiguration.getTcpNoDelay());
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, transportConfiguration.getConnectTimeoutInMillis());

        // socket options taken from the transport configuration
        bootstrap.option(ChannelOption.SO_BROADCAST, transportConfiguration.getSoBroadcast());
        bootstrap.option(ChannelOption.SO_KEEPALIVE, transportConfiguration.getSoKeepalive());
        bootstrap.option(ChannelOption.SO_REUSEADDR, transportConfiguration.getSoReuseAddr());
        bootstrap.option(ChannelOption.SO_RCVBUF, transportConfiguration.getSoRcvBuf());
        bootstrap.option(ChannelOption.SO_TIMEOUT, transportConfiguration.getSoTimeout());
        bootstrap.option(ChannelOption.SO_LINGER, transportConfiguration.getSoLinger());
        bootstrap.option(ChannelOption.SO_BACKLOG, transportConfiguration.getSoBacklog());

        // activate buffer pool to avoid frequent memory allocation
        bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

        // bind local address if available
        if (transportConfiguration.getLocalAddress() != null)
            bootstrap.localAddress(new InetSocketAddress(transportConfiguration.getLocalAddress(), 0));
        else
            bootstrap.localAddress(null);

        // When a proxy is configured, leave host name resolution to the proxy instead of resolving locally.
        if (transportConfiguration.getHttpProxyConfig() != null || transportConfiguration.getSockProxyConfig() != null) {
            // Without this the bootstrap resolves the host locally, which fails when only the
            // proxy can resolve it.
            bootstrap.disableResolver();
        }

        // Runs for every channel the bootstrap creates, so each connect builds a fresh pipeline
        // and replaces sslHandler. Handlers go in with addLast, so the proxy sits nearest the
        // socket and its tunnel is set up before the TLS handshake runs through it. SSL precedes
        // zlib, so data is decrypted before it is inflated.
        bootstrap.handler(new ChannelInitializer<Channel>() {
            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                channelInitFailure = cause;
                super.exceptionCaught(ctx, cause);
            }

            @Override
            protected void initChannel(final Channel channel) throws Exception {
                if (transportConfiguration.getHttpProxyConfig() != null) {
                    TransportHttpProxyConfiguration proxyConfig = transportConfiguration.getHttpProxyConfig();

                    if (proxyConfig.getUsername() != null) {
                        // authenticated proxy
                        channel.pipeline().addLast(HTTP_PROXY_NAME, new HttpProxyHandler(
                                new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort()),
                                proxyConfig.getUsername(),
                                proxyConfig.getPassword()));
                    } else {
                        // non-authenticated proxy
                        channel.pipeline().addLast(HTTP_PROXY_NAME, new HttpProxyHandler(
                                new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort())
                        ));
                    }

                    // The proxy, SSL and zlib steps each overwrite this, so it ends as the last
                    // one installed. With proxy, SSL and compression it is ZLIB_ENCODER_NAME. With
                    // none it keeps its previous value.
                    handlerNameBeforeWSStatsHandler = HTTP_PROXY_NAME;
                } else if (transportConfiguration.getSockProxyConfig() != null) {
                    TransportSockProxyConfiguration proxyConfig = transportConfiguration.getSockProxyConfig();
                    Socks5ProxyHandler socks5Handler = null;

                    // Private authentication content wins over a username. With neither, the proxy
                    // is used unauthenticated.
                    if (proxyConfig.getPrivateAuthContent() != null) {
                        socks5Handler = new Socks5ProxyHandler(new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort()),
                                proxyConfig.getPrivateAuthMethod(), proxyConfig.getPrivateAuthContent(), proxyConfig.getPrivateAuthEncoder());
                    } else if (proxyConfig.getUsername() != null) {
                        socks5Handler = new Socks5ProxyHandler(new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort()),
                                proxyConfig.getUsername(), proxyConfig.getPassword());
                    } else {
                        socks5Handler = new Socks5ProxyHandler(new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort()));
                    }

                    channel.pipeline().addLast(SOCKS5_PROXY_NAME, socks5Handler);

                    handlerNameBeforeWSStatsHandler = SOCKS5_PROXY_NAME;
                }

                // installed SSL handler
                if (transportConfiguration.getSSLConfig() != null) {
                    // The engine targets the broker's host and port, not the proxy's, so SNI and
                    // hostname checks apply to the broker even through a proxy. If no protocol or
                    // cipher qualifies, this throws and channel setup aborts.
                    sslHandler = new SslHandler(createSSLEngine(transportConfiguration.getSSLConfig(),
                            transportConfiguration.getHost(),
                            transportConfiguration.getPort()));
                    channel.pipeline().addLast(SSL_HANDLER_NAME, sslHandler);
                    handlerNameBeforeWSStatsHandler = SSL_HANDLER_NAME;
                }

                // installed compression handlers
                if (transportConfiguration.getCompressionConfig() != null) {
                    channel.pipeline().addLast(ZLIB_DECODER_NAME, ZlibCodecFactory.newZlibDecoder(ZlibWrapper.NONE));
                    channel.pipeline().addLast(ZLIB_ENCODER_NAME, ZlibCodecFactory.newZlibEncoder(ZlibWrapper.NONE,
                            transportConfiguration.getCompressionConfig().getCompressionLevel()));
                    handlerNameBeforeWSStatsHandler = ZLIB_ENCODER_NAME;
                }

                // install additional handlers provided by subclasses
                addAdditionalHandlers(channel.pipeline(), transportConfiguration);

                // Optional PCAP capture, only active when the system property names a
                // stream factory (see PCAP_NAME declaration).
                OutputStream pcapOut = resolvePcapStream(transportConfiguration);
                // Sitting after SSL and zlib, the capture holds decrypted, decompressed data, not
                // socket bytes. A null stream, including one the factory returns, leaves capture
                // off.
                if (pcapOut != null) {
                    channel.pipeline().addLast(PCAP_NAME, PcapWriteHandler.builder().build(pcapOut));
                    if (Trace.isInfoEnabled()) Trace.info("PCAP capture enabled for this channel");
                }

                // add idle detection handler before event emitter
                if (transportConfiguration.getIdleReadTimeout() != null || transportConfiguration.getIdleWriteTimeout() != null) {
                    // The int constructor takes seconds and treats 0 as disabled. For example, a
                    // read timeout of 30 with no write timeout fires reader-idle after 30 s and
                    // never writer-idle. All-idle is always off.
                    int readTimeout = 0;
                    int writeTimeout = 0;
                    if (transportConfiguration.getIdleReadTimeout() != null)
                        readTimeout = transportConfiguration.getIdleReadTimeout().intValue();
                    if (transportConfiguration.getIdleWriteTimeout() != null)
                        writeTimeout = transportConfiguration.getIdleWriteTimeout().intValue();
                    channel.pipeline().addLast(IDLE_EVENT_CALLER, new IdleStateHandler(readTimeout, writeTimeout, 0));
                }

                // The same frameDecoder and emitter instances go into every channel this bootstrap
                // creates.
                channel.pipeline().addLast(DECODER_NAME, frameDecoder);
                if(transportEventEmitter != null) {
                    channel.pipeline().addLast(EVENT_EMITTER, transportEventEmitter);
                }
            }
        });
    }

    /**
     * Resolve the optional PCAP output stream. Returns null when the System property
     * is absent, when the named class cannot be loaded, or when the instance fails to
     * construct or to produce a stream. Each failure path is logged and returns null
     * without propagating.
     *
     * <p>The factory is expected to implement
     * {@code Function<Map<String,Object>, OutputStream>}. The map carries
     * the {@value #PCAP_HOST_PROP_KEY} property (the Solace host of the connection).
     * Factory instantiation requires a no-arg constructor.
     */
    private static OutputStream resolvePcapStream(TransportConfiguration transportConfiguration) {
        // A null or blank property disables capture; whitespace around the class name is ignored.
        final String className = System.getProperty(PCAP_STREAM_FACTORY_PROPERTY);
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        String trimmed = className.trim();
        try {
            // Loads through this class's loader and runs static initializers. Errors such as
            // ExceptionInInitializerError are not caught below and leave initChannel.
            Class<?> clazz = Class.forName(trimmed, true, NettySolTransport.class.getClassLoader());
            // The cast checks only that the object is a Function. A factory returning something
            // other than an OutputStream fails at the return below with ClassCastException, which
            // the next catch handles.
            @SuppressWarnings("unchecked")
            Function<Map<String, Object>, OutputStream> factory =
                    (Function<Map<String, Object>, OutputStream>) clazz.getDeclaredConstructor().newInstance();
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put(PCAP_HOST_PROP_KEY, transportConfiguration.getHost());
            return factory.apply(properties);
        } catch (ReflectiveOperationException instantiationFailure) {
            if (Trace.isWarnEnabled()) {
                Trace.warn("Failed to instantiate PCAP stream factory '" + trimmed + "'", instantiationFailure);
            }
        } catch (ClassCastException incompatibleFactoryType) {
            // This catch must stay ahead of the RuntimeException one, because ClassCastException
            // is its subclass and Java rejects an unreachable catch.
            if (Trace.isWarnEnabled()) {
                Trace.warn("PCAP stream factory '" + trimmed
                        + "' has an incompatible type. Ignoring PCAP capture.", incompatibleFactoryType);
            }
        } catch (RuntimeException factoryFailure) {
            if (Trace.isWarnEnabled()) {
                Trace.warn("PCAP stream factory '" + trimmed
                        + "' threw while producing a stream. Ignoring PCAP capture.", factoryFailure);
            }
        }
        return null;
    }

    /**
     * With no list configured, the engine's default suites stay enabled, unfiltered by the API
     * map. Otherwise the client's order is kept. A name supported by both engine and API is used
     * as given; otherwise the first supported entry of its alias list replaces it. Duplicates
     * stay. Throws when nothing qualifies.
     */
    private String[] getCiphersToUse(SSLEngine engine, TransportSSLConfiguration serviceAttrs) throws Exception {
        String[] supportedCiphers = engine.getSupportedCipherSuites();

        if (serviceAttrs.isCiphersNotSpecified()){
            String[] defaultCiphers = engine.getEnabledCipherSuites();//JVM default
            if(Trace.isInfoEnabled()) Trace.info("TLS Ciphers: " + Arrays.toString(defaultCiphers));
            return defaultCiphers;
        }

        // the supported ciphers from API
        //data structure optimized for fast search for an item
        HashSet<String> supportedCiphersSet = new HashSet<String>();
        ArrayList<String> ciphersToUseArray = new ArrayList<String>();

        for(int i = 0; i < supportedCiphers.length; i++){
            // The set holds upper-case names, so specified names match in any case. Alias entries
            // are compared as stored and match only when already upper case.
            if(serviceAttrs.getApiCipherMap().get(supportedCiphers[i].toUpperCase()) != null)
                supportedCiphersSet.add(supportedCiphers[i].toUpperCase());
        }

        //specified ciphers by client, compare with supported ciphers and add to plan
        String[] specifiedCiphers = serviceAttrs.getSpecifiedCipherSuites();
        for (int i = 0; i < specifiedCiphers.length; i++) {
            String cipher = specifiedCiphers[i];
            if(supportedCiphersSet.contains(cipher.toUpperCase()))
                ciphersToUseArray.add(cipher);
            else {
                String[] aliases = serviceAttrs.getApiCipherAliasesMap().get(specifiedCiphers[i].toUpperCase());
                if(aliases != null){
                    for(int j = 0; j < aliases.length; j++){
                        if(supportedCiphersSet.contains(aliases[j])){
                            ciphersToUseArray.add(aliases[j]);
                            break;
                        }
                    }
                }
            }
        }

        if(ciphersToUseArray.size() == 0)
            throw new Exception ("No cipher to use");

        if(Trace.isInfoEnabled()) Trace.info("TLS Ciphers: " + ciphersToUseArray.toString());

        return ciphersToUseArray.toArray(new String[ciphersToUseArray.size()]);
    }

    /**
     * With no list configured, every engine protocol is enabled except the user exclusions
     * (trimmed, case-insensitive) and the defaults below. For example, engine [TLSv1, TLSv1.1,
     * TLSv1.2, TLSv1.3] with exclusion "tlsv1.1" gives [TLSv1.2, TLSv1.3]. Otherwise the client's
     * list is kept in order, limited to protocols both the engine and the API support. Throws when
     * nothing remains.
     */
    private String[] getProtocolToUse(SSLEngine engine, TransportSSLConfiguration serviceAttrs) throws Exception {
        String[] supportedProtocols = engine.getSupportedProtocols();
        // the JVM protocols that are also supported by the API
        HashSet<String> supportedProtocolsSet = new HashSet<String>();
        //the final protocols to use
        ArrayList<String> protocolsToUseArray = new ArrayList<String>();
        // the protocols to excluded
        String [] userExcludedProtocols = serviceAttrs.getExcludedProtocols();
        // Matching is exact, so "TLSv1" excludes only that name, not TLSv1.1 or TLSv1.2.
        String [] excludedProtocols = {"SSLv2Hello","TLSv1","SSLv3"};

        if (serviceAttrs.isProtocolsNotSpecified()){
            // parse user provided exclude protocols first, also add the default exclude protocols
            for (int i = 0; i < supportedProtocols.length; i++) {
                boolean foundExclude = false;
                //parse the user provided excluded protocols first
                for (int j = 0; j < userExcludedProtocols.length; j++) {
                    if(supportedProtocols[i].toUpperCase().equals(userExcludedProtocols[j].toUpperCase().trim())) {
                        foundExclude = true;
                        break;
                    }
                }
                //parse the default excluded protocols
                for (String excludedProtocol: excludedProtocols) {
                    if (supportedProtocols[i].equalsIgnoreCase(excludedProtocol.trim()    )) {
                        foundExclude = true;
                        break;
                    }
                }
                if(!foundExclude)
                    protocolsToUseArray.add(supportedProtocols[i]);
            }
        } else {
            // the supported protocols from API
            //data structure optimized for fast search for an item
            for (int i = 0; i < supportedProtocols.length; i++) {
                for(int j = 0; j < serviceAttrs.getApiSupportedProtocols().length; j++) {
                    if (supportedProtocols[i].toUpperCase().equals(serviceAttrs.getApiSupportedProtocols()[j].toUpperCase().trim()))
                        supportedProtocolsSet.add(supportedProtocols[i].toUpperCase());
                }
            }

            //specified protocols by client, compare with supported protocols and add to plan
            String[] specifiedProtocols = serviceAttrs.getSpecifiedProtocols();
            for (int i = 0; i < specifiedProtocols.length; i++) {
                if(supportedProtocolsSet.contains(specifiedProtocols[i].toUpperCase()))
                    protocolsToUseArray.add(specifiedProtocols[i]);
            }
        }

        if(protocolsToUseArray.size() == 0)
            throw new Exception ("No TLS protocol to use");

        if(Trace.isInfoEnabled()) Trace.info("TLS Protocols: " + protocolsToUseArray.toString());

        return protocolsToUseArray.toArray(new String[protocolsToUseArray.size()]);
    }

    private SSLEngine createSSLEngine(TransportSSLConfiguration serviceAttrs, String remote_host, int remote_port) throws Exception  {

        // The peer host given here is the name the endpoint identification below checks the
        // certificate against.
        SSLEngine sslEngine = serviceAttrs.getSslContext().createSSLEngine(remote_host, remote_port);

        sslEngine.setUseClientMode(true);

        sslEngine.setEnabledProtocols(getProtocolToUse(sslEngine, serviceAttrs));

        sslEngine.setEnabledCipherSuites(getCiphersToUse(sslEngine, serviceAttrs));

        // Set Server Names for SNI (Server Name Indication) TLS extension
        if(InetAddressUtil.isIPv4Address(remote_host)  ||  InetAddressUtil.isIPv6Address(remote_host)) {
            // literal IP addresses (ipv4 and ipv6) are not permitted in "HostName"
            if(Trace.isDebugEnabled()) Trace.debug("Literal IPv4 and IPv6 addresses are not permitted in 'Hostname'");
        } else {
            // getSSLParameters returns a copy, so changes apply only through setSSLParameters.
            SSLParameters sslParameters = sslEngine.getSSLParameters();
            SNIUtil.setServerNames(sslParameters, remote_host);
            sslEngine.setSSLParameters(sslParameters);
        }

        // Verify the peer certificate hostname if the option is enabled
        if(serviceAttrs.isHostNameValidationEnabled()) {
            // Read again so the SNI names set above are kept.
            SSLParameters sslParameters = sslEngine.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslEngine.setSSLParameters(sslParameters);

        }
        
        return sslEngine;
    }

    private  void addSSLStatsHandler(Channel channel) {
        // Nearer the socket than the SSL handler, so it counts encrypted bytes. Requires the SSL
        // handler to be present.
        channel.pipeline().addBefore(SSL_HANDLER_NAME, SSL_STATS_NAME, new SolSSLStatsHandler());
    }

    private void addCompressionStatsHandler(Channel channel) {
        // Ahead of the zlib decoder and after SSL, so it counts compressed bytes.
        channel.pipeline().addBefore(ZLIB_DECODER_NAME, COMPRESSED_STATS_NAME, new SolCompressedStatsHandler());
    }

    /**
     * throw IOException if the channel is disconnected
     * @throws IOException
     */
    protected final void checkConnected() throws IOException {
        if (!isOpen()) {
            throw new IOException("Channel is disconnected!");
        }
    }

    private void initStats(Channel channel, SocketLevelStats stats){
        channel.attr(TOTAL_SOCKET_BYTES_SENT).set(stats.getByteSent());
        channel.attr(TOTAL_SOCKET_BYTES_RECVED).set(stats.getByteReceived());
        channel.attr(TOTAL_SOCKET_SSL_BYTES_SENT).set(stats.getSSLByteSent());
        channel.attr(TOTAL_SOCKET_SSL_BYTES_RECVED).set(stats.getSSLByteReceived());
        channel.attr(TOTAL_SOCKET_COMPRESSED_BYTES_SENT).set(stats.getCompressedByteSent());
        channel.attr(TOTAL_SOCKET_COMPRESSED_BYTES_RECVED).set(stats.getCompressedByteReceived());
        channel.attr(TOTAL_SOCKET_WEBSOCKET_BYTES_SENT).set(stats.getWebSocketByteSent());
        channel.attr(TOTAL_SOCKET_WEBSOCKET_BYTES_RECVED).set(stats.getWebSocketByteReceived());
    }

    /**
     * @return the pipeline of the current channel.
     */
    protected ChannelPipeline getPipeline() {
        return channelFuture.channel().pipeline();
    }

    /**
     * which handlers can be added is decided by the specific transports derived classes.
     * @param transportConfiguration
     * all the values needed to add handlers
     * The default implementation adds nothing.
     */
    protected void addAdditionalHandlers(ChannelPipeline pipeline, TransportConfiguration transportConfiguration) {
    }

    /*
     * connection timeout used by SSL handshake. although the name is ConnectionTimeout, it used by both TCP connect and SSL handshake.
     */
    protected Integer getConnectTimeoutInMillis() {
        return config.getConnectTimeoutInMillis();
    }

    @Override
    public void open(SocketLevelStats stats) throws Throwable {
        if (Trace.isDebugEnabled()) Trace.debug("open netty channel");

        channelInitFailure = null;
        try {
            channelFuture = bootstrap.connect().sync();
        } catch (Exception e) {
            // When the initializer failed it closed the channel: report its cause instead.
            throw channelInitFailure != null ? channelInitFailure : e;
        }
        if (channelFuture.isSuccess()) {
            // an additional check that handshake completed successfully
            if (sslHandler != null) {
                // await returns false on timeout without throwing, so below a missing cause means
                // timeout and a set cause means failure. The wait starts after the TCP connect, so
                // a 3000 ms setting can let open take about 6000 ms.
                sslHandler.handshakeFuture().await(getConnectTimeoutInMillis(), TimeUnit.MILLISECONDS);
                if(!sslHandler.handshakeFuture().isDone() || !sslHandler.handshakeFuture().isSuccess()) {
                    // check why handshake failed
                    Throwable ex = sslHandler.handshakeFuture().cause();
                    if (ex != null) {
                        if(Trace.isInfoEnabled()) Trace.info("SSL handshake failed: ", ex);
                        // On either throw channelFuture stays assigned, so close() can still
                        // release the channel.
                        throw ex;
                    } else {
                        throw new SSLHandshakeException("SSL handshake timeout");
                    }
                }

                addSSLStatsHandler(channelFuture.channel());
            }

            if (config.getCompressionConfig() != null) {
                addCompressionStatsHandler(channelFuture.channel());
            }

            // Counters start from the values in stats, not zero. This must run before any write,
            // since updateByteSentStats unboxes the stored value.
            initStats(channelFuture.channel(), stats);

            logInfoRemote = channelFuture.channel().remoteAddress().toString();
            logInfoLocal  = channelFuture.channel().localAddress().toString();
            
            // Cache proxy configuration info for better logging
            if (config.getHttpProxyConfig() != null) {
                logInfoProxy = config.getHttpProxyConfig().toString();
            } else if (config.getSockProxyConfig() != null) {
                logInfoProxy = config.getSockProxyConfig().toString();
            }
        } else {
            throw channelFuture.cause();
        }
    }

    @Override
    public void close() throws IOException {
        if (Trace.isDebugEnabled()) Trace.debug("close netty channel");
        // On a closed or never-opened transport this only clears channelFuture. The event handler
        // is closed before the channel.
        if ((channelFuture != null) && channelFuture.channel().isOpen()) {
            try {
                if (eventHandler != null) {
                    eventHandler.close();
                }
                channelFuture.channel().close().sync();
            } catch (InterruptedException e) {
                throw new IOException("channel closing interrupted", e);
            } catch( Exception e){
                throw new IOException ("channel closing failed: " + e.getMessage(), e);
            } finally{
                // Cleared even when closing fails, so isOpen() reports false afterwards.
                channelFuture = null;
            }

            return;
        }
        channelFuture = null;
    }

    @Override
    public boolean isOpen() {
        return (channelFuture != null) && channelFuture.channel().isOpen();
    }

    @Override
    public boolean isActive() {
        return (channelFuture != null) && channelFuture.channel().isActive();
    }

    /**
     * Flushes pending outbound writes if the channel is open.
     */
    @Override
    public void flush() {
        if(isOpen()) {
           channelFuture.channel().flush();
        }
    }

    /**
     * Update stats of total number of bytes sent via socket
     * @param bytes
     */
    protected void updateByteSentStats(long bytes) {
        // Not atomic; write() calls it while holding the instance lock.
        channelFuture.channel().attr(TOTAL_SOCKET_BYTES_SENT)
                               .set(channelFuture.channel().attr(TOTAL_SOCKET_BYTES_SENT).get()+bytes);
    }

    /**
     * send one frame buffer.
     */
    @Override
    public synchronized void write(ByteBuffer msg)
            throws InterruptedException, IOException {
        // Synchronized, so each buffer goes into the channel whole and in lock order.
        // wrappedBuffer shares msg's content instead of copying it, so on the non-blocking path
        // the caller must not change msg after return. With the void promise a failed write is not
        // reported to this caller.
        checkConnected();        //may race with delete of channel future after this check

        // Counts the remaining bytes before the write is tried, e.g. position 4 and limit 20 add
        // 16, even if the write later fails.
        updateByteSentStats(msg.limit()-msg.position());
        // Block until the write completes only when the channel is not writable and the
        // caller is not a thread managed by the executor; otherwise write without waiting.
        if (channelFuture.channel().isWritable() || executor.isManagedThread()) {
            // non-blocking send, do not wait for ack
            channelFuture.channel().writeAndFlush(Unpooled.wrappedBuffer(msg), channelFuture.channel().voidPromise());
        } else {
         // blocking send with buffered msg on channel, wait for ack
            channelFuture.channel().writeAndFlush(Unpooled.wrappedBuffer(msg)).sync();
        }
    }

    @Override
    public void enableCompression(int compressLevel) throws Exception {
        // Only for channels without compression handlers; adding an existing name throws. The
        // result is ssl (if present), compressedStats, zlibDecoder, zlibEncoder, so the stats see
        // compressed bytes and TLS wraps compressed data.
        checkConnected();

        // add/upgrade compression stat handler
        if (channelFuture.channel().pipeline().get(SSL_HANDLER_NAME) != null) {
            channelFuture.channel().pipeline().addAfter(SSL_HANDLER_NAME, COMPRESSED_STATS_NAME, new SolCompressedStatsHandler());
        } else {
            channelFuture.channel().pipeline().addFirst(COMPRESSED_STATS_NAME, new SolCompressedStatsHandler());
        }

        channelFuture.channel().pipeline().addAfter(COMPRESSED_STATS_NAME, ZLIB_DECODER_NAME, ZlibCodecFactory.newZlibDecoder(ZlibWrapper.NONE));
        channelFuture.channel().pipeline().addAfter(ZLIB_DECODER_NAME, ZLIB_ENCODER_NAME, ZlibCodecFactory.newZlibEncoder(ZlibWrapper.NONE, compressLevel));
    }

    @Override
    public void shutdownSSL() throws Exception {
        // Only valid on a channel opened with SSL; the lookup is cast unchecked. The sync waits
        // without timeout until the peer's close_notify arrives or the channel closes. Both
        // handler names must be present.
        checkConnected();
        // close the TLS session gracefully before removing the SSL handlers
        ((SslHandler)channelFuture.channel().pipeline().get(SSL_HANDLER_NAME)).closeOutbound();
        ((SslHandler)channelFuture.channel().pipeline().get(SSL_HANDLER_NAME)).sslCloseFuture().sync();

        channelFuture.channel().pipeline().remove(SSL_STATS_NAME);
        channelFuture.channel().pipeline().remove(SSL_HANDLER_NAME);
    }

    @Override
    public long getTransportStats(Stats stats) {
        // Finds the keys initStats set, by name. Requires a successful open(): after close
        // channelFuture is null, and an unset attribute fails when unboxed.
        AttributeKey<Long> attr_key = AttributeKey.valueOf(stats.getNameValue());
        return channelFuture.channel().attr(attr_key).get();
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        if (channelFuture == null) return null;
        return (InetSocketAddress)channelFuture.channel().localAddress();
    }

    @Override
    public void resumeReading() throws IOException {
        checkConnected();
        // With auto-read off the socket is not read, so its receive buffer fills and TCP flow
        // control slows the peer.
        channelFuture.channel().config().setAutoRead(true);
    }

    @Override
    public void pauseReading() throws IOException {
        checkConnected();
        channelFuture.channel().config().setAutoRead(false);
    }

    @Override
    public boolean canWrite() throws IOException {
        checkConnected();
        // Netty reports unwritable once queued outbound bytes exceed the high water mark.
        return isSocketWritable();
    }

    private final boolean isSocketWritable() {
        return channelFuture.channel().isWritable();
    }

    @Override
    public String toString() {
        if ((logInfoLocal == null ) || (logInfoRemote == null)) {return "";}
        if (logInfoProxy != null) {
            return "local(" + logInfoLocal + ") remote(" + logInfoRemote + ") " + logInfoProxy;
        }
        return "local(" + logInfoLocal + ") remote(" + logInfoRemote + ")";
    }
}
