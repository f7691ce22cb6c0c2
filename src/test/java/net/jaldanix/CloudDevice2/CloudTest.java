/*
 * Checks the app's start against the cloud described in stubs/cloud.txt. It waits in turn for the
 * MQTT connection of Common.g_my_service, the TCP login flag on the host's service, and a search
 * list with three rows. It then compares the rows' first text fields. Pressing back on the search
 * screen must afterwards remove the app's client from the broker, leaving one connected client.
 */
package net.jaldanix.CloudDevice2;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    @Test
    public void appConnectsSignsInAndListsTheOnlineDevices() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn("stubs/cloud.txt"); Host host = new Host().launchApp()) {
            host.waitFor("MQTT connected", () -> Common.g_my_service != null && Common.g_my_service.mqtt_isConnected());
            host.waitFor("TCP signed in", () -> host.service().bTcpClient_login_OK);
            host.waitFor("the search list", () -> host.top() instanceof Activity_Search
                    && ((ListView) host.top().findViewById(R.id.lvServer)).getChildCount() == 3);
            ListView list = host.top().findViewById(R.id.lvServer);
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.append(((TextView) list.getChildAt(i).findViewById(R.id.txtText1)).getText()).append(' ');
            }
            // Each row's text is appended with a following space, hence the trailing space in the
            // expected string.
            assertEquals("SAS-0001 ASIO-025-0002 ASIO-025-0003 ", rows.toString());

            // back on the search screen closes the app: the service stops and leaves the broker
            host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            host.waitFor("the app's MQTT client gone", () -> cloud.broker.listConnectedClients().size() == 1);
        }
    }
}
