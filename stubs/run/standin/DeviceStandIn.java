// Stand-in for a device being added by smart config; see the class comment.
package standin;

import com.espressif.iot.esptouch.EsptouchTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a device being added by smart config (a device is not rebuilt): listens on loopback
 * UDP port EsptouchTask.PORT, takes the Wi-Fi SSID and password it is sent and answers with its own
 * BSSID, which the cloud stand-in's data knows as a device's client MAC. Alone:
 * java -cp target/classes:target/test-classes standin.DeviceStandIn 5C:CF:7F:00:00:05
 */
public class DeviceStandIn implements AutoCloseable {
    final DatagramSocket socket;
    public volatile String ssid, password;

    public DeviceStandIn(String bssid) throws IOException {
        socket = new DatagramSocket(EsptouchTask.PORT, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            byte[] b = new byte[256];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(b, b.length);
                    socket.receive(packet);
                    int n = b[0] & 0xff;
                    ssid = new String(b, 1, n, StandardCharsets.UTF_8);
                    password = new String(b, n + 8, b[n + 7] & 0xff, StandardCharsets.UTF_8);
                    System.out.println("device " + bssid + " joins the Wi-Fi " + ssid);
                    byte[] answer = bssid.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
    }

    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        new DeviceStandIn(args[0]);
    }
}
