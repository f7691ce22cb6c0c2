/*
 * Exercises the device screen, Activity_Main, against the cloud from stubs/cloud.txt: its
 * controls, the tri-state status driven by input events, schedules, ASIO settings and the
 * debug-mode melody. Tests reach the screen either by selecting a search row or through
 * launchChosen, which writes the preferences an earlier choice would have left so the app opens on
 * that device. The helpers share one pattern. row waits until a list in the current top activity
 * has enough children, and dialog and ok fill and confirm the latest AlertDialog and then run the
 * host 100 ms. The tests check both Common's static lists and the state the cloud holds for the
 * device.
 */
package net.jaldanix.CloudDevice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.CloudStandIn;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * These are keys into cloud.devices for the two devices these tests drive.
     */
    static final String SAS = "A0B1C2000001", ASIO_WIFI = "A0B1C2000002";

    /** The app as it starts once the device was chosen before (the keys save_conf writes). */
    static Host launchChosen(String mac, String model, boolean debugMode) throws Exception {
        // The preferences are committed before launchApp so the app reads them on its first start.
        // Common.ACTIVITY_MAIN under g_nActivity, with a MAC and model, makes it start on the
        // device screen.
        Host host = new Host();
        host.app.getSharedPreferences(Common.SETTING_PREF, 0).edit().putString("g_strHB_mac", mac)
                .putString("g_strHB_model", model).putInt("g_nActivity", Common.ACTIVITY_MAIN)
                .putBoolean("DebugMode", debugMode).commit();
        host.launchApp();
        // The helper returns only once the first control is enabled, which the tests use as the
        // sign that the device's data has arrived.
        host.waitFor("the device's data", () -> Common.g_lstItem_Control.size() > 0 && Common.g_lstItem_Control.get(0).getEnabled());
        return host;
    }

    static View row(Host host, int list, int position) throws Exception {
        // The list is looked up again on each poll because the top activity can change during the
        // wait. The list must exist and have a child past the asked position.
        host.waitFor("row " + position, () -> host.top().findViewById(list) != null
                && ((ListView) host.top().findViewById(list)).getChildCount() > position);
        return ((ListView) host.top().findViewById(list)).getChildAt(position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A row's bind changes no data, so the list's adapter gives the same row when it asks again. */
    static void bindsTheSameRowAgain(Host host, int list) {
        ListView view = host.top().findViewById(list);
        // The adapter is asked twice for position 0 with no convertView, and assertSame passes
        // only if it hands back the same row view both times.
        assertSame(view.getAdapter().getView(0, null, view), view.getAdapter().getView(0, null, view));
    }

    static void dialog(Host host, int id, String text) throws Exception {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).setText(text);
        ok(host);
    }

    static void ok(Host host) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the host 100 ms lets the dialog's click handler and whatever it posts finish
        // before the caller checks results.
        host.run(100);
    }

    @Test
    public void choosingSasShowsItsFourControlsWithTheDevicesValues() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn("stubs/cloud.txt"); Host host = new Host().launchApp()) {
            View sas = row(host, R.id.lvServer, 0);
            assertEquals("SAS-0001", text(sas, R.id.txtText1));
            sas.findViewById(R.id.btnSelect).performClick();
            // The wait covers both the activity switch and the four controls, since the list fills
            // after Activity_Main is already on top.
            host.waitFor("the controls", () -> host.top() instanceof Activity_Main && Common.g_lstItem_Control.size() == 4);
            host.waitFor("the device's data", () -> Common.g_lstItem_Control.get(0).getEnabled());
            Activity main = host.top();
            assertEquals("SAS-0001", ((TextView) main.findViewById(R.id.lblAppName)).getText().toString());
            // Robolectric's shadow exposes the resource id the status drawable was created from.
            assertEquals(R.drawable.ic_blue_ok, shadowOf(((ImageView) main.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId());
            String[] names = {"AC switch", "AC status", "Schedule", "AC current"};
            for (int i = 0; i < 4; i++) {
                assertEquals(names[i], text(row(host, R.id.lv_Control, i), R.id.txtName));
            }
            // Before any switching, the AC status row shows ic_grey_cycle.
            assertEquals(R.drawable.ic_grey_cycle, shadowOf(((ImageView) row(host, R.id.lv_Control, 1).findViewById(R.id.imgDIDO)).getDrawable()).getCreatedFromResId());
            // The AC current row shows the device's value with its unit, as 120 mA.
            assertEquals("120 mA", text(row(host, R.id.lv_Control, 3), R.id.txtInput));
            bindsTheSameRowAgain(host, R.id.lv_Control);
        }
    }

    @Test
    public void acSwitchReachesTheDeviceAndDiEventsMoveTheTriState() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn("stubs/cloud.txt"); Host host = launchChosen(SAS, "SAS", false)) {
            Map<String, String> device = cloud.devices.get(SAS).state;
            // Clicking ON makes the first control report DO 1, and the cloud's state for the
            // device then holds ACS as "1". OFF later brings both back to 0.
            row(host, R.id.lv_Control, 0).findViewById(R.id.btnON).performClick();
            host.waitFor("AC on", () -> Common.g_lstItem_Control.get(0).getDO() == 1);
            assertEquals("1", device.get("ACS"));
            // With AC on, the status row's icon changes to ic_lens_dred_24dp while the current
            // reading stays 120 mA.
            assertEquals(R.drawable.ic_lens_dred_24dp, shadowOf(((ImageView) row(host, R.id.lv_Control, 1).findViewById(R.id.imgDIDO)).getDrawable()).getCreatedFromResId());
            assertEquals("120 mA", text(row(host, R.id.lv_Control, 3), R.id.txtInput));
            row(host, R.id.lv_Control, 0).findViewById(R.id.btnOFF).performClick();
            host.waitFor("AC off", () -> Common.g_lstItem_Control.get(0).getDO() == 0);
            assertEquals("0", device.get("ACS"));

            // The tri-state starts at II. The event ("2","0") moves it to O and disables ON,
            // ("1","1") moves it to I, and ("1","0") followed by ("2","1") returns it to II and
            // enables ON again.
            assertEquals(Item_Control.TRISTATE_STATUS_II, Common.g_lstItem_Control.get(1).getTriState());
            cloud.event(SAS, "2", "0");
            host.waitFor("tri-state O", () -> Common.g_lstItem_Control.get(1).getTriState() == Item_Control.TRISTATE_STATUS_O);
            assertFalse(row(host, R.id.lv_Control, 0).findViewById(R.id.btnON).isEnabled());
            cloud.event(SAS, "1", "1");
            host.waitFor("tri-state I", () -> Common.g_lstItem_Control.get(1).getTriState() == Item_Control.TRISTATE_STATUS_I);
            cloud.event(SAS, "1", "0");
            cloud.event(SAS, "2", "1");
            host.waitFor("tri-state II", () -> Common.g_lstItem_Control.get(1).getTriState() == Item_Control.TRISTATE_STATUS_II);
            assertTrue(row(host, R.id.lv_Control, 0).findViewById(R.id.btnON).isEnabled());
        }
    }

    @Test
    public void schedulesComeFromTheDeviceAndEachChangeReachesIt() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn("stubs/cloud.txt"); Host host = new Host().launchApp()) {
            // The cloud's schedules for the SAS device are keyed by slot number. Their strings
            // begin with the time without its colon, so 06:45 is stored as 0645.
            Map<Integer, String> schedules = cloud.devices.get(SAS).schedules;
            host.run(6000); // the user reads the list past the service connection's first 5 s wait
            row(host, R.id.lvServer, 0).findViewById(R.id.btnSelect).performClick();
            // Two schedules must be loaded before the third control's Select opens the schedule
            // list.
            host.waitFor("the schedules", () -> host.top() instanceof Activity_Main && Common.g_lstItem_Schedule.size() == 2);
            row(host, R.id.lv_Control, 2).findViewById(R.id.btnSelect).performClick();
            host.run(100);
            assertEquals("07:30", text(row(host, R.id.lv_Schedule, 0), R.id.txtSchedule));
            bindsTheSameRowAgain(host, R.id.lv_Schedule);

            // Add opens a dialog; with Monday ticked and 06:45 entered, the new schedule lands in
            // slot 3 as 0645,1,PLAY=1.
            host.top().findViewById(R.id.btnAdd).performClick();
            ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.chkMon)).setChecked(true);
            dialog(host, R.id.textTime, "06:45");
            host.waitFor("the added schedule", () -> "0645,1,PLAY=1".equals(schedules.get(3)));

            row(host, R.id.lv_Schedule, 0).findViewById(R.id.btnEdit).performClick();
            // 25:00 is rejected with the IncorrectTimeFormat toast, so the edit dialog is opened
            // again for a valid time.
            dialog(host, R.id.textTime, "25:00");
            assertEquals(host.app.getString(R.string.IncorrectTimeFormat), ShadowToast.getTextOfLatestToast());
            row(host, R.id.lv_Schedule, 0).findViewById(R.id.btnEdit).performClick();
            ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.chkSun)).setChecked(true);
            // Row 0 now edits the schedule in slot 3. Adding Sunday and entering 07:05 turns the
            // slot into 0705,01,PLAY=1.
            dialog(host, R.id.textTime, "07:05");
            host.waitFor("the changed time", () -> "0705,01,PLAY=1".equals(schedules.get(3)));

            row(host, R.id.lv_Schedule, 0).findViewById(R.id.btnEditEvent).performClick();
            // Choosing the All On event replaces PLAY=1 with DO2=ON in the same slot.
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rbAllOn).performClick();
            ok(host);
            host.waitFor("the changed event", () -> "0705,01,DO2=ON".equals(schedules.get(3)));

            // Deleting row 2 removes slot 2 from the device, leaving two of its three schedules.
            row(host, R.id.lv_Schedule, 2).findViewById(R.id.btnDelete).performClick();
            ok(host);
            host.waitFor("the deleted schedule", () -> !schedules.containsKey(2));
            assertEquals(2, schedules.size());
        }
    }

    @Test
    public void asioSettingsThenDifferentWifiReachTheDevice() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn("stubs/cloud.txt"); Host host = launchChosen(ASIO_WIFI, "ASIO-025", false)) {
            Map<String, String> device = cloud.devices.get(ASIO_WIFI).state;
            Activity main = host.top();
            // For an ASIO-025 device outside debug mode, the first control is Settings.
            assertEquals("Settings", text(row(host, R.id.lv_Control, 0), R.id.txtName));
            row(host, R.id.lv_Control, 0).findViewById(R.id.btnSelect).performClick();
            host.run(100);
            // One Next press moves to the Wi-Fi page. By then, the cloud's state for the device
            // holds hour as "24".
            main.findViewById(R.id.btn_Next).performClick();
            host.waitFor("the Wi-Fi page", () -> main.findViewById(R.id.layoutWiFi).getVisibility() == View.VISIBLE);
            assertEquals("24", device.get("hour"));
            ((CheckBox) main.findViewById(R.id.chkWiFiDifferent)).setChecked(true);
            // With a different Wi-Fi ticked and the SSID left empty, Next stays on the page and
            // shows the blank-SSID toast.
            main.findViewById(R.id.btn_Next).performClick();
            assertEquals(main.getString(R.string.WiFi_ssid_cant_not_be_blank), ShadowToast.getTextOfLatestToast());
            ((EditText) main.findViewById(R.id.editWiFiSSID_different)).setText("Home2");
            ((EditText) main.findViewById(R.id.editWiFiPassword_different)).setText("pw2");
            main.findViewById(R.id.btn_Next).performClick();
            // With both fields filled, Next returns to the control list, and the cloud then holds
            // the values under wifissid and wifipwd.
            host.waitFor("the status page", () -> main.findViewById(R.id.lv_Control).getVisibility() == View.VISIBLE);
            assertEquals("Home2", device.get("wifissid"));
            assertEquals("pw2", device.get("wifipwd"));
        }
    }

    @Test
    public void debugModePlaysAMelodyOnAsio() throws Exception {
        // With debug mode on, the same ASIO device's first control is Play melody instead of
        // Settings. The number sent appears under PLAY in the device's state.
        try (CloudStandIn cloud = new CloudStandIn("stubs/cloud.txt"); Host host = launchChosen(ASIO_WIFI, "ASIO-025", true)) {
            View melody = row(host, R.id.lv_Control, 0);
            assertEquals("Play melody", text(melody, R.id.txtName));
            ((EditText) melody.findViewById(R.id.editOutput)).setText("3");
            melody.findViewById(R.id.btnSend).performClick();
            host.waitFor("the melody at the device", () -> "3".equals(cloud.devices.get(ASIO_WIFI).state.get("PLAY")));
        }
    }
}
