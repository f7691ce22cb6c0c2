/*
 * Launching the app first creates Activity_Main, which moves on to Activity_Search while no device
 * is chosen, and starts and binds MyService. The test checks that the last entry in
 * host.activities is an Activity_Main and that Common.g_my_service is the host's service. It also
 * checks that the channel of the service's foreground notification has an importance other than
 * IMPORTANCE_NONE.
 */
package net.jaldanix.CloudDevice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsServiceAndOpensSearchWhileNoDeviceIsChosen() throws Exception {
        try (Host host = new Host().launchApp()) {
            host.waitFor("the search screen", () -> host.top() instanceof Activity_Search);
            assertEquals(Activity_Main.class, host.activities.getLast().get().getClass());
            host.waitFor("the service bound", () -> Common.g_my_service != null);
            assertSame(host.service(), Common.g_my_service);
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            String channel = shadowOf(host.service()).getLastForegroundNotification().getChannelId();
            assertNotEquals(NotificationManager.IMPORTANCE_NONE, notifications.getNotificationChannel(channel).getImportance());
        }
    }
}
