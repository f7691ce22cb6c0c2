// Replacement for ESP-Touch's result: the BSSID a device answered with.
package com.espressif.iot.esptouch;

public interface IEsptouchResult {
    String getBssid();
}
