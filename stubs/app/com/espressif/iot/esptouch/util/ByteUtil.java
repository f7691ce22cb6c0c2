// Replacement for ESP-Touch's ByteUtil.
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {
    public static byte[] getBytesByString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }
}
