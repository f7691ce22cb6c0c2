/*
 * Gives the Wi-Fi scan two access points through WifiManager's shadow and broadcasts
 * SCAN_RESULTS_AVAILABLE so the search screen rebuilds its list. Only the access point named
 * UniSAS-0009 is expected as a row, showing its SSID and then its BSSID, while the WPA2 HomeWiFi
 * entry is left out.
 */
package net.jaldanix.CloudDevice2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void wifiScanListsDeviceSetUpAccessPointsOnly() throws Exception {
        try (Host host = new Host().launchApp()) {
            host.waitFor("the search screen", () -> host.top() instanceof Activity_Search);
            WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi).setScanResults(Arrays.asList(
                    ShadowScanResult.newInstance("HomeWiFi", "00:11:22:33:44:55", "[WPA2]", -40, 2412),
                    ShadowScanResult.newInstance("UniSAS-0009", "5c:cf:7f:00:00:09", "[ESS]", -50, 2437)));
            host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            ListView list = host.top().findViewById(R.id.lvServer);
            // The test waits for any row, then asserts exactly one, which fails if HomeWiFi was
            // listed too.
            host.waitFor("the access point's row", () -> list.getChildCount() > 0);
            assertEquals(1, list.getChildCount());
            View row = list.getChildAt(0);
            assertEquals("UniSAS-0009", ((TextView) row.findViewById(R.id.txtText1)).getText().toString());
            assertEquals("5c:cf:7f:00:00:09", ((TextView) row.findViewById(R.id.txtText2)).getText().toString());
            // an interrupted permission request answers with no results
            host.top().onRequestPermissionsResult(0, new String[0], new int[0]);
        }
    }
}
