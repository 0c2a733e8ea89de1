/*
 * Runs a UDP receive loop on its own daemon thread, so it never keeps the program alive. The
 * request's content is ignored and only the sender's address is used. Each reply is built anew, so
 * a changed race name shows in the next answer.
 */
package torlalor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * Answers LAN discovery: any datagram sent to the discovery port gets the reply
 * "MADTOWN#<results port>#<race name>" so timing clients can find the results server.
 */
public final class DiscoveryResponder {

    private DiscoveryResponder() {}

    /** Listens on udpPort in a daemon thread; a port that can't be bound or any later error just ends it. */
    public static void startQuietly(int udpPort, int resultsPort, Supplier<String> raceName) {
        Thread t = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket(udpPort)) {
                // One buffer serves every receive; requests longer than 512 bytes are cut, which
                // doesn't matter since their content is never read.
                byte[] buf = new byte[512];
                while (true) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    byte[] out = ("MADTOWN#" + resultsPort + "#" + raceName.get()).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (Exception e) {
                // discovery is optional
            }
        }, "DiscoveryResponder");
        t.setDaemon(true);
        t.start();
    }
}
