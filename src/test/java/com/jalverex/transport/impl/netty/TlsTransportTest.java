/*
 * Runs the transport over TLS against one peer started for the whole class. The peer serves a
 * self-signed localhost certificate, records each handshake's SNI count, protocol and cipher suite
 * in sessions, and answers a close_notify by dropping back to plain text. The client trusts that
 * certificate through an SSLContext built from the same bundle. The tests check how protocol and
 * cipher lists are filtered, that open fails with a message when nothing usable is left, host name
 * validation, and shutdownSSL.
 */
package com.jalverex.transport.impl.netty;

import static com.jalverex.transport.impl.netty.TransportTestSupport.open;
import static com.jalverex.transport.impl.netty.TransportTestSupport.send;
import static com.jalverex.transport.impl.netty.TransportTestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalverex.transport.SolTransport;
import com.jalverex.transport.TransportConfiguration;
import com.jalverex.transport.TransportSSLConfiguration;
import com.jalverex.transport.impl.netty.TransportTestSupport.Recorder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslCloseCompletionEvent;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.pkitesting.CertificateBuilder;
import io.netty.pkitesting.X509Bundle;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TlsTransportTest {
    private static X509Bundle certificate;
    private static SslContext serverContext;
    /** per handshake: the SNI names, protocol and suite the peer saw */
    private static final BlockingQueue<String> sessions = new LinkedBlockingQueue<String>();
    private static int port;

    @BeforeAll
    static void startPeer() throws Exception {
        certificate = new CertificateBuilder().subject("CN=localhost").addSanDnsName("localhost")
                .algorithm(CertificateBuilder.Algorithm.rsa2048).setIsCertificateAuthority(true).buildSelfSigned();
        serverContext = SslContextBuilder.forServer(certificate.toKeyManagerFactory()).build();
        port = server(ch -> {
            // Each child channel gets a new SslHandler; the handler is captured so the listener
            // below can read its session and later remove it.
            SslHandler ssl = serverContext.newHandler(ch.alloc());
            ch.pipeline().addLast(ssl, new ChannelInboundHandlerAdapter() {
                @Override
                public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                    // Recorded only after a successful handshake, as the SNI name count, protocol
                    // and suite, for example "1 TLSv1.2 TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256".
                    if (evt == SslHandshakeCompletionEvent.SUCCESS) {
                        SSLSession session = ssl.engine().getSession();
                        sessions.add(((ExtendedSSLSession) session).getRequestedServerNames().size() + " "
                                + session.getProtocol() + " " + session.getCipherSuite());
                    } else if (evt instanceof SslCloseCompletionEvent) {
                        // answer the caller's close_notify, then go on in plain text
                        ssl.closeOutbound().addListener(f -> ctx.pipeline().remove(ssl));
                    }
                }
            });
        });
    }

    private static TransportConfiguration config(String host, TransportSSLConfiguration ssl) {
        TransportConfiguration config = new TransportConfiguration(host, port);
        config.setSSLConfig(ssl);
        return config;
    }

    private static TransportSSLConfiguration trusting() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean the client shows no certificate of its own; the trust managers
        // accept the peer's self-signed one.
        context.init(null, certificate.toTrustManagerFactory().getTrustManagers(), null);
        return new TransportSSLConfiguration(context);
    }

    @Test
    void exchangesOverTlsWithChosenProtocolCipherAndSni() throws Throwable {
        // sessions is static and other tests' handshakes also add to it, so it is emptied first.
        sessions.clear();
        TransportSSLConfiguration ssl = trusting();
        ssl.setHostNameValidationEnabled(true);
        // SSLv3 drops out and TLSv1.2 stays. Among the suites the unknown name drops out, and the
        // lower-case ssl_ spelling still selects the TLS_ suite, as the recorded session shows.
        ssl.setSpecifiedProtocols("SSLv3", "TLSv1.2");
        ssl.setSpecifiedCipherSuites("NO_SUCH_SUITE", "ssl_ecdhe_rsa_with_aes_128_gcm_sha256");
        Recorder listener = new Recorder();
        SolTransport transport = open(config("localhost", ssl), listener);
        assertEquals("1 TLSv1.2 TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", sessions.poll(5, TimeUnit.SECONDS));
        send(transport, "secret");
        assertEquals("secret", listener.awaitData("secret"));
        // The encrypted counts exceed the 6 plain bytes of "secret", since TLS framing adds to
        // what goes over the socket.
        assertTrue(transport.getTransportStats(SolTransport.Stats.TOTAL_SOCKET_SSL_BYTES_SENT) > 6);
        assertTrue(transport.getTransportStats(SolTransport.Stats.TOTAL_SOCKET_SSL_BYTES_RECVED) > 6);
        transport.close();

        // no lists: the engine's protocols less the defaults and the exclusions, no SNI for a literal
        TransportSSLConfiguration defaults = trusting();
        // Spaces and case are ignored in the exclusion, so TLSv1.3 is left out and TLSv1.2 is
        // negotiated.
        defaults.setExcludedProtocols(" tlsv1.3 ");
        open(config("127.0.0.1", defaults), new Recorder()).close();
        assertTrue(sessions.poll(5, TimeUnit.SECONDS).startsWith("0 TLSv1.2 "));

        // no cipher list: the context's default suites, not all it supports (here NULL and anon ones)
        SSLContext context = SSLContext.getInstance("TLS", new BouncyCastleJsseProvider(new BouncyCastleProvider()));
        context.init(null, certificate.toTrustManagerFactory().getTrustManagers(), null);
        NettySolTransport bcTransport = (NettySolTransport) open(config("localhost",
                new TransportSSLConfiguration(context)), new Recorder());
        // Reads the suites actually enabled on the engine inside the client's pipeline.
        String enabled = Arrays.toString(bcTransport.getPipeline().get(SslHandler.class).engine().getEnabledCipherSuites());
        bcTransport.close();
        assertFalse(enabled.contains("_NULL_") || enabled.contains("_anon_"));
    }

    @Test
    void refusesWhenNothingQualifiesOrTheHostNameIsWrong() throws Throwable {
        TransportSSLConfiguration noProtocol = trusting();
        noProtocol.setSpecifiedProtocols("SSLv3");
        // When filtering leaves no protocol, open itself throws with this message.
        assertEquals("No TLS protocol to use",
                assertThrows(Exception.class, () -> open(config("localhost", noProtocol), new Recorder())).getMessage());

        TransportSSLConfiguration noCipher = trusting();
        noCipher.setSpecifiedCipherSuites("NO_SUCH_SUITE");
        assertEquals("No cipher to use",
                assertThrows(Exception.class, () -> open(config("localhost", noCipher), new Recorder())).getMessage());

        TransportSSLConfiguration validating = trusting();
        validating.setHostNameValidationEnabled(true);
        assertThrows(SSLException.class, () -> open(config("127.0.0.1", validating), new Recorder()));
    }

    @Test
    void shutdownSslGoesOnInPlainText() throws Throwable {
        Recorder listener = new Recorder();
        SolTransport transport = open(config("localhost", trusting()), listener);
        send(transport, "tls ");
        assertEquals("tls ", listener.awaitData("tls "));
        // Sends close_notify; the peer answers and removes its handler, so the next write travels
        // in plain text.
        transport.shutdownSSL();
        send(transport, "plain");
        // The recorder keeps the text received over TLS, so the plain echo is appended to it.
        assertEquals("tls plain", listener.awaitData("tls plain"));
        transport.close();
    }
}
