/*
 * Covers the search screen's popup menu and what it opens: the SIM-card pairing wizard, the about
 * dialog with its debug-mode taps, and the event-message setting. It also checks how the pairing
 * wizard treats a station list that arrives before its map is ready, and whether the service keeps
 * running when the device screen closes before binding. menu opens the popup through btnMenu and
 * looks an item up by id. choose passes the item straight to the popup's click listener through
 * Robolectric's shadow, which also reaches items that are hidden. pair drives the wizard page by
 * page and returns the text of its result page.
 */
package net.jaldanix.CloudDevice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Message;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /** Opens the search screen's menu and returns its item with that id. */
    static MenuItem menu(Host host, int id) {
        host.top().findViewById(R.id.btnMenu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
    }

    static void choose(MenuItem item) {
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    static String pair(Host host, String ccid) throws Exception {
        MenuItem addSim = menu(host, R.id.menu_add_sim_card);
        // The add-SIM item is visible only in debug mode, so callers store DebugMode before
        // launching.
        assertTrue(addSim.isVisible());
        choose(addSim);
        host.waitFor("the pairing wizard", () -> host.top() instanceof Activity_AddPairingWizard);
        Activity wizard = host.top();
        ViewGroup map = AddDeviceWizardTest.markers(wizard);
        host.waitFor("the stations' markers", () -> map.getChildCount() == 5);
        wizard.findViewById(R.id.btn_Next).performClick();
        // Child 1 is the first station's marker, since child 0 is the camera row.
        map.getChildAt(1).performClick();
        wizard.findViewById(R.id.btn_Next).performClick();
        // Next on the CCID page with an empty number stays there and shows the
        // ap_CCID_cannot_be_blank toast.
        wizard.findViewById(R.id.btn_Next).performClick();
        assertEquals(wizard.getString(R.string.ap_CCID_cannot_be_blank), ShadowToast.getTextOfLatestToast());
        ((EditText) wizard.findViewById(R.id.editAP_Enter_Number)).setText(ccid);
        wizard.findViewById(R.id.btn_Next).performClick();
        wizard.findViewById(R.id.btn_Next).performClick();
        TextView result = wizard.findViewById(R.id.texAP_Press_Button);
        // The result text replaces the press_pairing_button prompt whether the cloud accepts the
        // number or not.
        host.waitFor("the result page", () -> !result.getText().toString().equals(wizard.getString(R.string.press_pairing_button)));
        // The final Next returns to the search screen, so pair can be called again right away.
        wizard.findViewById(R.id.btn_Next).performClick();
        host.waitFor("the search screen", () -> host.top() instanceof Activity_Search);
        return result.getText().toString();
    }

    @Test
    public void pairingWizardAddsOnlyASimCardTheCloudKnows() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn("stubs/cloud.txt"); Host host = new Host()) {
            // DebugMode is committed before launchApp so that the add-SIM item is visible.
            host.app.getSharedPreferences(Common.SETTING_PREF, 0).edit().putBoolean("DebugMode", true).commit();
            host.launchApp();
            MainTest.row(host, R.id.lvServer, 0); // the cloud's answer on the search screen
            // Pairing goes through the TCP login, so the test waits for it as well as for the
            // search list.
            host.waitFor("TCP signed in", () -> host.service().bTcpClient_login_OK);
            // CCID 1234 ends on ap_Done and 4321 ends on ap_Can_not_add, so the same wizard run
            // gives both outcomes.
            assertEquals(host.app.getString(R.string.ap_Done), pair(host, "1234"));
            assertEquals(host.app.getString(R.string.ap_Can_not_add), pair(host, "4321"));
        }
    }

    @Test
    public void pairingWizardMarksTheNearestStationOfAListAnsweredTwiceBeforeTheMapWasReady() throws Exception {
        // The last known network location, 24.2 and 120.7, is about 0.05 and 0.03 from Taichung
        // (24.1477, 120.6736) but about 0.84 and 0.86 from Taipei (25.0375, 121.5637), so Taichung
        // is the nearest station.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(24.2);
        here.setLongitude(120.7);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        try (Host host = new Host()) {
            ActivityController<Activity_AddPairingWizard> controller = Robolectric.buildActivity(Activity_AddPairingWizard.class).create();
            String list = "MB102_NDD1;DATA;wslist=Taipei~25.0375~121.5637,Taichung~24.1477~120.6736";
            // The same two-station list is handled twice while the activity is only created,
            // before any map exists.
            controller.get().handler_general.handleMessage(Message.obtain(null, 114, list));
            controller.get().handler_general.handleMessage(Message.obtain(null, 114, list));
            Activity_AddPairingWizard wizard = controller.start().resume().visible().get();
            host.run(100); // the map gets ready
            ViewGroup map = AddDeviceWizardTest.markers(wizard);
            // Three rows means the camera plus one marker for each station, so handling the list
            // twice did not place duplicates.
            assertEquals(3, map.getChildCount());
            wizard.findViewById(R.id.btn_Next).performClick();
            // After Next, the Taichung marker's text carries its coordinates.
            assertEquals("Taichung (24.1477, 120.6736)", ((TextView) map.getChildAt(2)).getText().toString());
        }
    }

    @Test
    public void alwaysReceiveEventKeepsTheServiceWhenTheAppClosesBeforeItIsBound() throws Exception {
        Common.g_bAlwaysReceiveEvent = true; // chosen from the menu earlier in this process
        try (Host host = new Host()) {
            // closed before it is shown, so before its binding connects
            Robolectric.buildActivity(Activity_Main.class).create().start().postCreate(null).resume().pause().stop().destroy();
            // No binding connected before destroy, so Common.g_my_service is still null.
            assertNull(Common.g_my_service);
            host.run(100); // the service it started runs on
            // The service started by the activity has not stopped itself after that activity was
            // destroyed.
            assertFalse(shadowOf(host.service()).isStoppedBySelf());
        } finally {
            // The flag is static, so finally resets it for the tests that run after this one.
            Common.g_bAlwaysReceiveEvent = false;
        }
    }

    @Test
    public void aboutShowsTheVersionAndThreeTapsTurnOnDebugMode() throws Exception {
        try (Host host = new Host().launchApp()) {
            host.waitFor("the search screen", () -> host.top() instanceof Activity_Search);
            assertFalse(menu(host, R.id.menu_add_sim_card).isVisible());
            choose(menu(host, R.id.menu_about));
            // The about dialog's custom view is a TextView whose text starts with the version
            // line.
            TextView about = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            assertTrue(about.getText().toString().startsWith("Version: 3.0.1 (build 51)"));
            // Three taps on the version text set Common.g_bDebugMode and append the
            // Now_in_debug_mode text.
            about.performClick();
            about.performClick();
            about.performClick();
            assertTrue(Common.g_bDebugMode);
            assertTrue(about.getText().toString().endsWith(host.app.getString(R.string.Now_in_debug_mode)));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertTrue(menu(host, R.id.menu_add_sim_card).isVisible());

            MenuItem changeMessage = menu(host, R.id.menu_change_event_message);
            // The change-message item stays hidden even in debug mode. choose still reaches it,
            // and the confirmed text is saved under g_strDI_1_message.
            assertFalse(changeMessage.isVisible());
            choose(changeMessage);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("Door bell");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run(100);
            assertEquals("Door bell", host.app.getSharedPreferences(Common.SETTING_PREF, 0).getString("g_strDI_1_message", ""));
        }
    }
}
