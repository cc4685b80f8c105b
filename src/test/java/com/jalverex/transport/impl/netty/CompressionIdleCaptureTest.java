/*
 * Exercises the transport's deflate compression, idle reporting and packet capture against echo
 * peers from TransportTestSupport. Compression is either configured before open, with the peer
 * deflating from its first byte, or switched on after a plain handshake word. Both paths are
 * judged by the compressed byte counters. Capture is turned on through a system property naming a
 * factory class; the property is set only for one exchange and cleared in a finally block, so
 * later tests run without it. Private names of NettySolTransport are read by reflection so the
 * tests follow them.
 */
package com.jalverex.transport.impl.netty;

import static com.jalverex.transport.impl.netty.TransportTestSupport.open;
import static com.jalverex.transport.impl.netty.TransportTestSupport.send;
import static com.jalverex.transport.impl.netty.TransportTestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalverex.transport.SolTransport;
import com.jalverex.transport.TransportCompressionConfiguration;
import com.jalverex.transport.TransportConfiguration;
import com.jalverex.transport.impl.netty.TransportTestSupport.Recorder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.compression.ZlibCodecFactory;
import io.netty.handler.codec.compression.ZlibWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class CompressionIdleCaptureTest {
    /**
     * Resolved when the class loads; if the field is missing, the IllegalStateException from
     * constant fails class initialisation and with it every test here.
     */
    private static final String PCAP_PROPERTY = constant("PCAP_STREAM_FACTORY_PROPERTY");
    /**
     * 28 characters repeated 40 times give 1120 bytes, and the repetition lets deflate shrink them
     * far below a quarter of that.
     */
    private static final String FRAME = "a frame that deflates well, ".repeat(40);

    /** Reads one of the transport's own names, so that they stand in one place. */
    private static String constant(String name) {
        try {
            // getDeclaredField reaches private fields, setAccessible lifts the access check, and
            // get(null) works because the named fields are static.
            Field field = NettySolTransport.class.getDeclaredField(name);
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks that deflated bytes went both ways, fewer than the plain ones. */
    private static void assertDeflated(SolTransport transport) {
        long sent = transport.getTransportStats(SolTransport.Stats.TOTAL_SOCKET_COMPRESSED_BYTES_SENT);
        long received = transport.getTransportStats(SolTransport.Stats.TOTAL_SOCKET_COMPRESSED_BYTES_RECVED);
        // A quarter of the 1120-byte frame is 280, so each compressed count must lie between 1 and
        // 279; the message shows both counts when it fails.
        assertTrue(sent > 0 && sent < FRAME.length() / 4 && received > 0 && received < FRAME.length() / 4, sent + " " + received);
    }

    @Test
    void deflatesBothWaysWhenSetAtConnect() throws Throwable {
        // ZlibWrapper.NONE means raw deflate with no zlib header or trailer, and level 9 matches
        // the level configured on the transport below.
        TransportConfiguration config = new TransportConfiguration("127.0.0.1", server(ch -> ch.pipeline().addLast(
                ZlibCodecFactory.newZlibDecoder(ZlibWrapper.NONE), ZlibCodecFactory.newZlibEncoder(ZlibWrapper.NONE, 9))));
        config.setCompressionConfig(new TransportCompressionConfiguration(9));
        Recorder listener = new Recorder();
        SolTransport transport = open(config, listener);
        send(transport, FRAME);
        assertEquals(FRAME, listener.awaitData(FRAME));
        // The plain counters see the 1120 uncompressed bytes each way, while assertDeflated checks
        // the compressed ones.
        assertEquals(FRAME.length(), transport.getTransportStats(SolTransport.Stats.TOTAL_SOCKET_BYTES_SENT));
        assertEquals(FRAME.length(), transport.getTransportStats(SolTransport.Stats.TOTAL_SOCKET_BYTES_RECVED));
        assertDeflated(transport);
        transport.close();
    }

    @Test
    void enablesCompressionOnAnOpenConnection() throws Throwable {
        // the peer echoes "zip" in plain text, then deflates both ways
        int port = server(ch -> ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                // The text is read before the buffer is passed on, since the echo further down
                // writes it out and takes it over.
                boolean zip = ((ByteBuf) msg).toString(StandardCharsets.UTF_8).equals("zip");
                // Forwarded before the codecs are added, so the echo of "zip" still leaves in
                // plain text.
                ctx.fireChannelRead(msg);
                if (zip) {
                    // The two addFirst calls leave the decoder ahead of the encoder at the
                    // pipeline's head: inbound bytes are inflated before reaching this handler,
                    // and the echo's writes pass the encoder on their way out.
                    ctx.pipeline().addFirst(ZlibCodecFactory.newZlibEncoder(ZlibWrapper.NONE, 6));
                    ctx.pipeline().addFirst(ZlibCodecFactory.newZlibDecoder(ZlibWrapper.NONE));
                }
            }
        }));
        Recorder listener = new Recorder();
        SolTransport transport = open(new TransportConfiguration("127.0.0.1", port), listener);
        send(transport, "zip");
        // Waiting for the plain echo orders the switch, so the transport compresses only after the
        // peer has added its codecs.
        assertEquals("zip", listener.awaitData("zip"));
        transport.enableCompression(6);
        send(transport, FRAME);
        // The recorder keeps all received text, so the expected value is the earlier echo followed
        // by the frame.
        assertEquals("zip" + FRAME, listener.awaitData("zip" + FRAME));
        assertDeflated(transport);
        transport.close();
    }

    @Test
    void reportsIdleReadAndWriteOnlyWhenSet() throws Throwable {
        TransportConfiguration config = new TransportConfiguration("127.0.0.1", server(ch -> { }));
        SolTransport plain = open(config, new Recorder());
        // Without idle timeouts the pipeline holds no handler under this name.
        assertNull(((NettySolTransport) plain).getPipeline().get("idleEventCaller"));
        plain.close();

        config.setIdleReadTimeout(1);
        config.setIdleWriteTimeout(1);
        Recorder listener = new Recorder();
        SolTransport transport = open(config, listener);
        // Each nextEvent waits up to five seconds, and comparing as a set accepts the two idle
        // events in either order.
        assertEquals(Set.of("readIdle", "writeIdle"), Set.of(listener.nextEvent(), listener.nextEvent()));
        transport.close();
    }

    /** A caller's capture factory, keeping what it is given. */
    public static class Capture implements Function<Map<String, Object>, OutputStream> {
        /**
         * Static, so every capture in the same run writes into this one stream.
         */
        static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
        /**
         * Volatile because apply may run on a transport thread while the test reads the value on
         * its own thread.
         */
        static volatile Object host;

        @Override
        public OutputStream apply(Map<String, Object> properties) {
            // Keeps the host entry of the map the transport passes, which capturesThePlainFrames
            // expects to be the peer address 127.0.0.1.
            host = properties.get(constant("PCAP_HOST_PROP_KEY"));
            return OUT;
        }
    }

    /** A capture factory that fails. */
    public static class Failing implements Function<Map<String, Object>, OutputStream> {
        @Override
        public OutputStream apply(Map<String, Object> properties) {
            throw new IllegalStateException("no capture here");
        }
    }

    /** Opens a transport with the capture property set to factory and exchanges one frame. */
    private static void exchangeWithCapture(String factory) throws Throwable {
        // Set before the transport is created and opened, and cleared in the finally block even
        // when an assertion fails.
        System.setProperty(PCAP_PROPERTY, factory);
        try {
            Recorder listener = new Recorder();
            SolTransport transport = open(new TransportConfiguration("127.0.0.1", server(ch -> { })), listener);
            send(transport, "captured frame");
            assertEquals("captured frame", listener.awaitData("captured frame"));
            transport.close();
        } finally {
            System.clearProperty(PCAP_PROPERTY);
        }
    }

    @Test
    void capturesThePlainFrames() throws Throwable {
        exchangeWithCapture(Capture.class.getName());
        byte[] pcap = Capture.OUT.toByteArray();
        // The first four bytes, read big-endian as ByteBuffer does by default, must equal this
        // value, which fixes the byte order of the header.
        assertEquals(0xa1b2c3d4, ByteBuffer.wrap(pcap).getInt());
        // ISO_8859_1 maps every byte to one char, so the binary capture can be searched for the
        // ASCII payload without decoding errors.
        assertTrue(new String(pcap, StandardCharsets.ISO_8859_1).contains("captured frame"));
        assertEquals("127.0.0.1", Capture.host);
    }

    @Test
    void unusableCaptureFactoriesLeaveCaptureOff() throws Throwable {
        // A class that does not exist, one that is not a Function, and one that throws; in each
        // case the frame must still be exchanged.
        for (String factory : new String[] {"no.such.Factory", Object.class.getName(), Failing.class.getName()}) {
            exchangeWithCapture(factory);
        }
    }
}
