/*
 * Covers the plain TCP path of the transport against local echo peers or raw ServerSockets. It
 * checks socket options and addresses, writes and flush, statistics seeded from a
 * SocketLevelStats, and close and reopen. It also checks how peer resets and own closes reach the
 * listener, pausing of reads, and write back-pressure as seen through canWrite. Tests with a raw
 * ServerSocket accept the connection themselves to decide what the peer does.
 */
package com.jalverex.transport.impl.netty;

import static com.jalverex.transport.impl.netty.TransportTestSupport.open;
import static com.jalverex.transport.impl.netty.TransportTestSupport.send;
import static com.jalverex.transport.impl.netty.TransportTestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalverex.transport.SocketLevelStats;
import com.jalverex.transport.SolTransport;
import com.jalverex.transport.TransportConfiguration;
import com.jalverex.transport.impl.netty.TransportTestSupport.Recorder;

import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelOption;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PlainTransportTest {

    @Test
    void exchangesFramesWithSocketOptionsAndCloses() throws Throwable {
        int port = server(ch -> { });
        TransportConfiguration config = new TransportConfiguration("127.0.0.1", port);
        config.setTcpNoDelay(false);
        config.setSoKeepalive(true);
        config.setLocalAddress("127.0.0.1");
        Recorder listener = new Recorder();
        SolTransport transport = open(config, listener);

        assertTrue(transport.isOpen() && transport.isActive());
        ChannelConfig socket = ((NettySolTransport) transport).channelFuture.channel().config();
        // The options are read back from the Netty channel's own config, showing that the
        // configuration reached the socket.
        assertFalse(socket.getOption(ChannelOption.TCP_NODELAY));
        assertTrue(socket.getOption(ChannelOption.SO_KEEPALIVE));
        assertEquals("127.0.0.1", transport.getLocalAddress().getAddress().getHostAddress());
        assertTrue(transport.toString().matches("local\\(/127\\.0\\.0\\.1:\\d+\\) remote\\(.*127\\.0\\.0\\.1:" + port + "\\)"));
        send(transport, "hello ");
        send(transport, "world");
        transport.flush();
        // The recorder joins whatever reads arrive, so the two writes are checked as one string.
        assertEquals("hello world", listener.awaitData("hello world"));

        transport.close();
        assertFalse(transport.isOpen());
        assertNull(transport.getLocalAddress());
        // A write after close fails with IOException rather than being dropped.
        assertThrows(IOException.class, () -> send(transport, "late"));
        // Nothing arrives within 300 ms, showing that closing the transport oneself is not
        // reported to the listener.
        assertNull(listener.events.poll(300, TimeUnit.MILLISECONDS));

        int closedPort;
        // Binding port 0 and closing again yields a port with nothing listening, so open itself
        // must throw ConnectException.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        assertThrows(ConnectException.class, () -> open(new TransportConfiguration("127.0.0.1", closedPort), new Recorder()));
    }

    @Test
    void countersStartFromTheGivenStats() throws Throwable {
        Recorder listener = new Recorder();
        SolTransport transport = NettyTransportFactory.createTransport(new TransportConfiguration("127.0.0.1", server(ch -> { })),
                TransportTestSupport.EXECUTOR, listener);
        // The first two counts seed the sent and received totals at 100 and 200; the other counts
        // start at zero.
        transport.open(new SocketLevelStats(100, 200, 0, 0, 0, 0, 0, 0));
        ByteBuffer frame = ByteBuffer.wrap("--12345".getBytes());
        // Position 2 skips the dashes, so only 5 bytes are written: sent becomes 100 + 5 = 105,
        // and the 5-byte echo makes received 200 + 5 = 205.
        frame.position(2);
        transport.write(frame);
        assertEquals("12345", listener.awaitData("12345"));
        assertEquals(105, transport.getTransportStats(SolTransport.Stats.TOTAL_SOCKET_BYTES_SENT));
        assertEquals(205, transport.getTransportStats(SolTransport.Stats.TOTAL_SOCKET_BYTES_RECVED));
        transport.close();
    }

    @Test
    void peerResetIsReportedButOwnCloseIsNot() throws Throwable {
        try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            TransportConfiguration config = new TransportConfiguration("127.0.0.1", peer.getLocalPort());
            Recorder reset = new Recorder();
            SolTransport first = open(config, reset);
            try (Socket accepted = peer.accept()) {
                // Linger on with a zero timeout makes this close send a reset instead of a normal
                // end of stream.
                accepted.setSoLinger(true, 0);
            }
            // A reset reaches the listener as an exception followed by closed, and it leaves the
            // transport closed.
            assertEquals("exception", reset.nextEvent());
            assertEquals("closed", reset.nextEvent());
            assertFalse(first.isOpen());

            Recorder own = new Recorder();
            SolTransport second = open(config, own);
            Socket accepted = peer.accept();
            second.close();
            assertNull(own.events.poll(300, TimeUnit.MILLISECONDS));
            accepted.close();

            // the same transport opened again reports its new channel's end
            second.open(new SocketLevelStats());
            // The peer closes normally at once, and the reopened channel reports that end to the
            // same listener.
            peer.accept().close();
            assertEquals("closed", own.nextEvent());
        }
    }

    @Test
    void pausesReadingAndReportsWhetherItCanWrite() throws Throwable {
        Recorder listener = new Recorder();
        SolTransport transport = open(new TransportConfiguration("127.0.0.1", server(ch -> { })), listener);
        transport.pauseReading();
        // a read already asked of the socket may still complete once, as Netty's epoll does
        send(transport, "ping");
        // The sleeps give each echo time to come back; "pong" must stay unread while paused,
        // whereas "ping" may or may not have been read.
        Thread.sleep(300);
        send(transport, "pong");
        Thread.sleep(300);
        assertFalse(listener.data.toString().contains("pong"));
        transport.resumeReading();
        // Resuming delivers what was held back, in order.
        assertEquals("pingpong", listener.awaitData("pingpong"));
        transport.close();
        // canWrite on a closed transport throws rather than returning false.
        assertThrows(IOException.class, transport::canWrite);

        try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            SolTransport blocked = open(new TransportConfiguration("127.0.0.1", peer.getLocalPort()), new Recorder());
            Socket accepted = peer.accept();
            assertTrue(blocked.canWrite());
            // 32 << 20 is 32 MiB, which the peer never reads, so bytes pile up and canWrite must
            // turn false within 50 polls of 20 ms, one second in all.
            blocked.write(ByteBuffer.allocate(32 << 20));
            for (int i = 0; i < 50 && blocked.canWrite(); i++) {
                Thread.sleep(20);
            }
            assertFalse(blocked.canWrite());
            // Reading all 32 MiB drains the backlog, so canWrite must turn true again within the
            // same one-second poll.
            accepted.getInputStream().readNBytes(32 << 20);
            for (int i = 0; i < 50 && !blocked.canWrite(); i++) {
                Thread.sleep(20);
            }
            assertTrue(blocked.canWrite());
            blocked.close();
            accepted.close();
        }
    }
}
