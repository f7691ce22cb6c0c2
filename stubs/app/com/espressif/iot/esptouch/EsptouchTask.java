// Replacement for ESP-Touch's smart config (the library is served nowhere here): sends the Wi-Fi's
// SSID, BSSID and password in one UDP packet to a device on this machine (loopback, PORT) and
// waits up to the timeout (ms, property esptouch.timeout) for devices to answer with their BSSID.
// Packet: SSID length, SSID, the six BSSID bytes, password length, password.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    public static final int PORT = 7001;

    private final byte[] packet;
    private IEsptouchListener listener;
    private volatile DatagramSocket socket;
    private volatile boolean interrupted;

    /** encryption: settings to encrypt the packet with; the wizard passes null, and nothing is encrypted here. */
    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Object encryption, Context context) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(apSsid.length);
        out.write(apSsid, 0, apSsid.length);
        out.write(apBssid, 0, 6);
        out.write(apPassword.length);
        out.write(apPassword, 0, apPassword.length);
        packet = out.toByteArray();
    }

    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        long end = System.currentTimeMillis() + Integer.getInteger("esptouch.timeout", 30000);
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            s.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), PORT));
            byte[] buffer = new byte[64];
            while (results.size() < expectTaskResultCount && !interrupted && System.currentTimeMillis() < end) {
                s.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                s.receive(answer);
                final String bssid = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
                IEsptouchResult result = new IEsptouchResult() {
                    public String getBssid() {
                        return bssid;
                    }
                };
                results.add(result);
                if (listener != null) {
                    listener.onEsptouchResultAdded(result);
                }
            }
        } catch (IOException e) {
            // the timeout, or interrupt() closing the socket, ends the wait
        }
        return results;
    }

    public void interrupt() {
        interrupted = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }
}
