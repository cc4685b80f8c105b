/*
 * Opens a plain TCP transport to the host and port given as arguments, writes each line read from
 * standard input as one frame, then waits for the received counter to catch up before printing
 * both counters. Listener callbacks print from the I/O thread while main writes, and the executor
 * is shut down in every case once the try block ends.
 */
package com.jalverex.transport.example;

import com.jalverex.transport.SocketLevelStats;
import com.jalverex.transport.SolTransport;
import com.jalverex.transport.SolTransportListener;
import com.jalverex.transport.TransportConfiguration;
import com.jalverex.transport.impl.netty.NettyTransportExecutorService;
import com.jalverex.transport.impl.netty.NettyTransportFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Example: sends each line of standard input as one frame to HOST PORT, prints what comes back,
 * then the byte counters.
 */
public final class EchoExample {

    public static void main(String[] args) throws Exception {
        NettyTransportExecutorService executor = new NettyTransportExecutorService();
        SolTransport transport = NettyTransportFactory.createTransport(new TransportConfiguration(args[0], Integer.parseInt(args[1])),
                executor, new SolTransportListener() {
                    public void onData(ByteBuffer data) {
                        System.out.print(StandardCharsets.UTF_8.decode(data));
                        System.out.flush();
                    }
                    public void onReadIdle() {
                    }
                    public void onWriteIdle() {
                    }
                    public void onException(Throwable cause) {
                        System.err.println("error: " + cause);
                    }
                    public void onClosed() {
                        System.err.println("closed by peer");
                    }
                });
        try {
            // Counters start from zero; open throws Throwable, hence the catch below.
            transport.open(new SocketLevelStats());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                // readLine drops the line end, so it is added back; "ab" goes out as three bytes.
                transport.write(ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8)));
            }
            long sent = transport.getTransportStats(SolTransport.Stats.TOTAL_SOCKET_BYTES_SENT);
            // give the echo up to two seconds to come back
            for (int i = 0; i < 20 && transport.getTransportStats(SolTransport.Stats.TOTAL_SOCKET_BYTES_RECVED) < sent; i++) {
                Thread.sleep(100);
            }
            System.out.println("bytes sent: " + sent + ", bytes received: "
                    + transport.getTransportStats(SolTransport.Stats.TOTAL_SOCKET_BYTES_RECVED));
            // This is the transport's own close, so onClosed does not print.
            transport.close();
        } catch (Throwable e) {
            System.err.println("cannot connect to " + args[0] + ":" + args[1] + ": " + e);
        } finally {
            // Runs even when open fails, so the group's threads are freed.
            executor.shutdown();
        }
    }
}
