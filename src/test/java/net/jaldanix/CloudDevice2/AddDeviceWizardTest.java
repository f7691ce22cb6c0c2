/*
 * Drives the add-device wizard under Robolectric, from the search list's add button to its result
 * page. toPasswordPage walks every page up to the Wi-Fi password page with the Taichung marker
 * chosen, and each test then presses Next once more and waits for the result message that
 * message() reads. The three tests differ only in what surrounds that last step: a DeviceStandIn
 * opened at a MAC, Common.g_my_service set to null, or no device at all with the esptouch.timeout
 * property cut to 1000 ms. The resources in try-with-resources close in reverse order once the
 * checks are done.
 */
package net.jaldanix.CloudDevice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;
import standin.DeviceStandIn;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceWizardTest {
    /** From the search screen's add button to the Wi-Fi password page, picking the Taichung station. */
    static Activity toPasswordPage(Host host) throws Exception {
        // Only the wait matters here: the add button is pressed after the cloud has filled the
        // list, and the returned row is not used.
        MainTest.row(host, R.id.lvServer, 0); // the cloud's answer on the search screen
        host.top().findViewById(R.id.btnAdd).performClick();
        host.waitFor("the wizard", () -> host.top() instanceof Activity_SettingsDeviceWizard);
        Activity wizard = host.top();
        ViewGroup map = markers(wizard);
        // markers() holds the camera row plus one row per marker, so five children means four
        // station markers have been placed.
        host.waitFor("the stations' markers", () -> map.getChildCount() == 5);
        wizard.findViewById(R.id.btn_Next).performClick();
        wizard.findViewById(R.id.btn_Next).performClick();
        // After the two Next presses the wizard is on the station page, where Next stays disabled
        // until a station is picked.
        assertFalse(wizard.findViewById(R.id.btn_Next).isEnabled());
        // Index 2 is the second marker, because index 0 is the camera row.
        TextView taichung = (TextView) map.getChildAt(2);
        assertEquals("Taichung", taichung.getText().toString());
        taichung.performClick();
        wizard.findViewById(R.id.btn_Next).performClick();
        return wizard;
    }

    /** The rows of the map stand-in: its camera, then one a marker. */
    static ViewGroup markers(Activity wizard) {
        // The map fragment's view has the row container as its first child, and the tests read the
        // marker rows from that container.
        return (ViewGroup) ((ViewGroup) ((MapFragment) wizard.getFragmentManager().findFragmentById(R.id.map)).getView()).getChildAt(0);
    }

    /**
     * The tests poll this status text to tell which result page the wizard ended on.
     */
    static String message(Activity wizard) {
        return ((TextView) wizard.findViewById(R.id.textMessage)).getText().toString();
    }

    @Test
    public void smartConfigAddsTheDeviceAtThePickedStation() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn("stubs/cloud.txt");
             DeviceStandIn device = new DeviceStandIn("5C:CF:7F:00:00:05");
             Host host = new Host().launchApp()) {
            Activity wizard = toPasswordPage(host);
            ((EditText) wizard.findViewById(R.id.editWiFiPassword)).setText("secret");
            // This Next press sends the password through smart config, and the wait ends only when
            // the message equals RESULT_DONE.
            wizard.findViewById(R.id.btn_Next).performClick();
            host.waitFor("the done page", () -> message(wizard).equals(wizard.getString(R.string.RESULT_DONE)));
            // the cloud's who_is_online names the added device a NEX-201, which has no More settings
            host.waitFor("the done page without More", () -> wizard.findViewById(R.id.btn_Other).getVisibility() != View.VISIBLE);
            // The DeviceStandIn opened at that MAC records the password the wizard sent in its
            // packet.
            assertEquals("secret", device.password);
            CloudStandIn.Device added = cloud.devices.get("A0B1C2000005");
            assertTrue(added.online);
            // The cloud stores the device's position as strings equal to the Taichung station's
            // coordinates, 24.1477 and 120.6736.
            assertEquals("24.1477", added.state.get("lat"));
            assertEquals("120.6736", added.state.get("lng"));
        }
    }

    @Test
    public void smartConfigWithNoServiceLeftEndsOnCannotConnectCloud() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn("stubs/cloud.txt");
             DeviceStandIn device = new DeviceStandIn("5C:CF:7F:00:00:05");
             Host host = new Host().launchApp()) {
            Activity wizard = toPasswordPage(host);
            Common.g_my_service = null; // the service's connection was lost
            // A device is still present here, so the expected failure page is the one for the lost
            // cloud connection, not the smart-config one.
            wizard.findViewById(R.id.btn_Next).performClick();
            host.waitFor("the failure page", () -> message(wizard).equals(wizard.getString(R.string.RESULT_CANNOT_CONNECT_CLOUD__DISCONNECTED)));
            // The cloud's record of the device is still not online after the failure.
            assertFalse(cloud.devices.get("A0B1C2000005").online);
        }
    }

    @Test
    public void noDeviceAnsweringEndsOnCannotSmartConfig() throws Exception {
        // The smart-config task reads this with Integer.getInteger and falls back to 30000 ms.
        // With no device answering, 1000 ms makes its wait end quickly. The property is JVM-wide,
        // so finally clears it for later tests.
        System.setProperty("esptouch.timeout", "1000");
        // No DeviceStandIn is opened in this test, so nothing answers the smart-config packet.
        try (CloudStandIn cloud = new CloudStandIn("stubs/cloud.txt"); Host host = new Host().launchApp()) {
            Activity wizard = toPasswordPage(host);
            wizard.findViewById(R.id.btn_Next).performClick();
            host.waitFor("the failure page", () -> message(wizard).equals(wizard.getString(R.string.RESULT_CANNOT_SMART_CONFIG)));
            assertFalse(cloud.devices.get("A0B1C2000005").online);
        } finally {
            System.clearProperty("esptouch.timeout");
        }
    }
}
