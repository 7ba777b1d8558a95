// Stand-in for the public SNTP time servers (the app's system check asks "pool.ntp.org", UDP
// port 123), which this machine cannot reach. The run setting -Djdk.net.hosts.file=stubs/server/hosts
// (surefire argLine) resolves that name to 127.0.0.1, where this answers every client request with
// this machine's clock as the server's transmit time (RFC 4330 reply: version 3, mode 4, stratum 1).
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

final class StandInTime {

    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;

    /** Binds 127.0.0.1:123 (needs the right to bind a low port) and answers on a daemon thread. */
    StandInTime() throws IOException {
        socket = new DatagramSocket(null);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123));
        Thread t = new Thread(this::serve, "stand-in-time");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        byte[] buf = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                socket.receive(request);
                byte[] reply = new byte[48];
                reply[0] = 0x1C; // leap indicator 0, version 3, mode 4 (server)
                reply[1] = 1;    // stratum 1
                // the client's transmit time goes back as the originate time
                System.arraycopy(buf, 40, reply, 24, 8);
                long now = System.currentTimeMillis();
                writeTimestamp(reply, 32, now);
                writeTimestamp(reply, 40, now);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void writeTimestamp(byte[] b, int offset, long millis) {
        long seconds = millis / 1000L + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000L) * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            b[offset + i] = (byte) seconds;
            b[offset + 4 + i] = (byte) fraction;
            seconds >>>= 8;
            fraction >>>= 8;
        }
    }
}
