package com.jalverex.transport.impl.netty;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.jalverex.transport.SocketLevelStats;
import com.jalverex.transport.SolTransport;
import com.jalverex.transport.SolTransportListener;
import com.jalverex.transport.TransportConfiguration;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Echo peers on 127.0.0.1 and a listener that records what a transport tells it. */
final class TransportTestSupport {
    /**
     * One executor shared by every transport in every test.
     */
    static final NettyTransportExecutorService EXECUTOR = new NettyTransportExecutorService();
    /**
     * One NIO event loop group serves every peer that server starts.
     */
    private static final EventLoopGroup SERVER_GROUP = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());

    private TransportTestSupport() {
    }

    /** Records inbound text and events. */
    static final class Recorder implements SolTransportListener {
        /**
         * StringBuffer is synchronized, since onData appends on transport threads while the test
         * thread reads.
         */
        final StringBuffer data = new StringBuffer();
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        public void onData(ByteBuffer bytes) {
            // Each chunk is decoded on arrival and appended, so text accumulates over the
            // recorder's whole life, across reopenings too.
            data.append(UTF_8.decode(bytes));
        }

        public void onReadIdle() {
            events.add("readIdle");
        }

        public void onWriteIdle() {
            events.add("writeIdle");
        }

        public void onException(Throwable cause) {
            // The cause is dropped; tests only check that an exception was reported.
            events.add("exception");
        }

        public void onClosed() {
            events.add("closed");
        }

        /** Waits up to five seconds for the received text to equal expected; returns it. */
        String awaitData(String expected) throws InterruptedException {
            // Polls every 50 ms, up to 100 times or five seconds; the text is returned matched or
            // not, so a failed assertion shows what did arrive.
            for (int i = 0; i < 100 && !data.toString().equals(expected); i++) {
                Thread.sleep(50);
            }
            return data.toString();
        }

        String nextEvent() throws InterruptedException {
            // Returns null after five seconds without an event.
            return events.poll(5, TimeUnit.SECONDS);
        }
    }

    /** Echoes what it reads. */
    static class Echo extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // writeAndFlush takes over the received buffer, so it is not released here.
            ctx.writeAndFlush(msg);
        }
    }

    /** Starts a peer whose pipeline init sets up, followed by an echo; returns its port. */
    static int server(Consumer<Channel> init) {
        // Port 0 lets the system pick a free port, and syncUninterruptibly waits for the bind
        // before the port is read.
        Channel channel = new ServerBootstrap().group(SERVER_GROUP).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        // The caller's handlers are added first, so they sit in front of the echo.
                        init.accept(ch);
                        ch.pipeline().addLast(new Echo());
                    }
                }).bind("127.0.0.1", 0).syncUninterruptibly().channel();
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    /** Creates a transport as a caller does and opens it with counters from zero. */
    static SolTransport open(TransportConfiguration config, Recorder listener) throws Throwable {
        SolTransport transport = NettyTransportFactory.createTransport(config, EXECUTOR, listener);
        transport.open(new SocketLevelStats());
        return transport;
    }

    static void send(SolTransport transport, String text) throws IOException, InterruptedException {
        transport.write(ByteBuffer.wrap(text.getBytes(UTF_8)));
    }
}
