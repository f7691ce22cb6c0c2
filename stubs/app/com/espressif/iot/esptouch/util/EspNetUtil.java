// Replacement for ESP-Touch's EspNetUtil.
package com.espressif.iot.esptouch.util;

public class EspNetUtil {
    /** "aa:bb:cc:dd:ee:ff" to its six bytes; no BSSID (no Wi-Fi) gives six zeros. */
    public static byte[] parseBssid2bytes(String bssid) {
        byte[] bytes = new byte[6];
        String[] parts = bssid == null ? new String[0] : bssid.split(":");
        for (int i = 0; i < parts.length && i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
