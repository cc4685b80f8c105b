/*
 * Checks that the transport reaches a target through an HTTP CONNECT or a SOCKS5 proxy, with no
 * authentication, with a user name and password, or with a private method. The in-test proxy
 * serves one client after another on a background thread and records what it was told in seen. It
 * then connects upstream and relays with two copy threads per connection. target.test resolves
 * only inside the proxy, so a working echo shows the transport handed the name over unresolved.
 * Tests poll seen in the order serve adds to it: credentials or request head first, then host.
 */
package com.jalverex.transport.impl.netty;

import static com.jalverex.transport.impl.netty.TransportTestSupport.open;
import static com.jalverex.transport.impl.netty.TransportTestSupport.send;
import static com.jalverex.transport.impl.netty.TransportTestSupport.server;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalverex.transport.SolTransport;
import com.jalverex.transport.TransportConfiguration;
import com.jalverex.transport.TransportHttpProxyConfiguration;
import com.jalverex.transport.TransportSockProxyConfiguration;
import com.jalverex.transport.impl.netty.TransportTestSupport.Recorder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class ProxyTransportTest {
    /** what the proxy was told: the CONNECT request or the credentials, then the target host */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();

    /**
     * Starts an HTTP CONNECT or SOCKS5 proxy on 127.0.0.1 that takes the given "user:password" or
     * private content (null: asks for none) and tunnels to the target, resolving target.test,
     * which only it knows, to 127.0.0.1.
     */
    private int proxy(boolean socks, String credentials) throws IOException {
        // The accept loop runs until accept or serve throws, because start swallows that
        // IOException and the thread ends.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        start(() -> {
            while (true) {
                // Each handshake runs on the accept thread, so a second client waits until the
                // first one is relaying.
                serve(server.accept(), socks, credentials);
            }
        });
        return server.getLocalPort();
    }

    private void serve(Socket client, boolean socks, String credentials) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        String host;
        int port;
        byte[] reply;
        if (socks) {
            in.readByte();
            byte[] methods = in.readNBytes(in.readUnsignedByte());
            // The last method the client offers is chosen, so the choice follows the transport's
            // own offer; method 0 goes straight to the request.
            int method = methods[methods.length - 1] & 0xff;
            out.write(new byte[] {5, (byte) method});
            if (method != 0) {
                in.readByte();
                // A skipped byte is followed by a length-prefixed name or token; for method 2 a
                // second length-prefixed part is joined with a colon, giving "user:secret".
                String given = new String(in.readNBytes(in.readUnsignedByte()), UTF_8);
                if (method == 2) {
                    given += ":" + new String(in.readNBytes(in.readUnsignedByte()), UTF_8);
                }
                // The method is read unsigned, so (byte) 0x80 is recorded as "128 token".
                seen.add(method + " " + given);
                // Status 0 accepts and 1 refuses; after a refusal the connection closes before any
                // request is read.
                out.write(new byte[] {1, (byte) (given.equals(credentials) ? 0 : 1)});
                if (!given.equals(credentials)) {
                    client.close();
                    return;
                }
            }
            // Three request bytes are skipped before the address type.
            in.readNBytes(3);
            int type = in.read();
            // Type 3 carries a length-prefixed name, which is how target.test arrives unresolved;
            // type 1 carries four address bytes and any other type sixteen.
            host = type == 3 ? new String(in.readNBytes(in.read()), UTF_8)
                    : InetAddress.getByAddress(in.readNBytes(type == 1 ? 4 : 16)).getHostAddress();
            // The port follows as two big-endian bytes.
            port = in.readUnsignedShort();
            reply = new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 0};
        } else {
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time up to the blank line that ends the request head, so no
            // tunnelled bytes are consumed.
            while (head.indexOf("\r\n\r\n") < 0) {
                head.append((char) in.read());
            }
            seen.add(head.toString());
            // With credentials set, the head must contain "Basic " followed by their Base64 form;
            // otherwise the proxy answers 407 and closes.
            if (credentials != null && head.indexOf("Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8))) < 0) {
                out.write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes(UTF_8));
                client.close();
                return;
            }
            // Index 8 is just past "CONNECT ": for example "CONNECT target.test:4711 HTTP/1.1"
            // gives "target.test:4711", which is split at the last colon into host and port 4711.
            String target = head.substring(8, head.indexOf(" HTTP"));
            host = target.substring(0, target.lastIndexOf(':'));
            port = Integer.parseInt(target.substring(host.length() + 1));
            reply = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8);
        }
        seen.add(host);
        // The reply is written only after the upstream connect succeeds; if it fails, the
        // IOException leaves serve and ends the accept loop.
        Socket upstream = new Socket("target.test".equals(host) ? "127.0.0.1" : host, port);
        out.write(reply);
        // One thread per direction copies until its stream ends.
        start(() -> in.transferTo(upstream.getOutputStream()));
        start(() -> upstream.getInputStream().transferTo(out));
    }

    /** Opens a transport to target.test through the configured proxy and exchanges a frame. */
    private SolTransport exchange(TransportConfiguration config) throws Throwable {
        Recorder listener = new Recorder();
        SolTransport transport = open(config, listener);
        send(transport, "via proxy");
        assertEquals("via proxy", listener.awaitData("via proxy"));
        transport.close();
        return transport;
    }

    @Test
    void tunnelsThroughHttpProxyWithAndWithoutCredentials() throws Throwable {
        TransportConfiguration config = new TransportConfiguration("target.test", server(ch -> { }));
        config.setHttpProxyConfig(new TransportHttpProxyConfiguration("127.0.0.1", proxy(false, null)));
        exchange(config);
        // Without credentials only the request head and then the host are recorded.
        assertTrue(seen.poll().startsWith("CONNECT target.test:"));
        assertEquals("target.test", seen.poll());

        int port = proxy(false, "user:secret");
        config.setHttpProxyConfig(new TransportHttpProxyConfiguration("127.0.0.1", port, "user", "secret"));
        SolTransport transport = exchange(config);
        // The head must carry the Basic token; the host recorded after it stays in the queue
        // unpolled.
        assertTrue(seen.poll().contains("Basic dXNlcjpzZWNyZXQ="));
        assertTrue(transport.toString().endsWith(" httpProxy(127.0.0.1:" + port + " user user)"), transport.toString());
    }

    @Test
    void tunnelsThroughSocks5ProxyWithEachAuthentication() throws Throwable {
        TransportConfiguration config = new TransportConfiguration("target.test", server(ch -> { }));
        config.setSockProxyConfig(new TransportSockProxyConfiguration("127.0.0.1", proxy(true, null)));
        exchange(config);
        // With no authentication, method 0 was chosen and only the host was recorded.
        assertEquals("target.test", seen.poll());

        config.setSockProxyConfig(new TransportSockProxyConfiguration("127.0.0.1", proxy(true, "user:secret"), "user", "secret"));
        assertTrue(exchange(config).toString().matches(".* socks5Proxy\\(127.0.0.1:\\d+ user user\\)"));
        assertEquals("2 user:secret", seen.poll());
        assertEquals("target.test", seen.poll());

        // A private method 0x80 with a raw token, which the proxy reads like a user name.
        config.setSockProxyConfig(new TransportSockProxyConfiguration("127.0.0.1", proxy(true, "token"), (byte) 0x80, "token".getBytes(UTF_8)));
        exchange(config);
        assertEquals("128 token", seen.poll());
    }

    @Test
    void refusedCredentialsReachTheListener() throws Throwable {
        TransportConfiguration config = new TransportConfiguration("target.test", server(ch -> { }));
        config.setHttpProxyConfig(new TransportHttpProxyConfiguration("127.0.0.1", proxy(false, "user:secret"), "user", "wrong"));
        Recorder listener = new Recorder();
        // open returns normally here; the refusal comes later through the listener, as exception
        // and closed in either order.
        open(config, listener);
        assertEquals(Set.of("exception", "closed"), Set.of(listener.nextEvent(), listener.nextEvent()));
    }

    /**
     * Lets the lambdas passed to start throw IOException, which Runnable does not allow.
     */
    private interface Io {
        void run() throws IOException;
    }

    /**
     * Runs io on a new thread and treats an IOException as the end of the connection.
     */
    private static void start(Io io) {
        new Thread(() -> {
            try {
                io.run();
            } catch (IOException end) {
                // the connection ended
            }
        }).start();
    }
}
