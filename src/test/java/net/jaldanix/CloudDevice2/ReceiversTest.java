/*
 * Checks the broadcast paths that start MyService, reading the started services from the
 * application's shadow. bootStarts stores the running status, sends BOOT_COMPLETED, idles the main
 * looper so the receiver runs, and returns the next started-service intent or null. The alarm test
 * lets the service schedule its alarm inside a Host and closes the Host. It then clears the record
 * of started services, fires the alarm's PendingIntent, and expects a new start of MyService.
 */
package net.jaldanix.CloudDevice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    final Application app = RuntimeEnvironment.getApplication();

    Intent bootStarts(boolean running) {
        Common.save_running_status(app, running);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceOnlyWhenItWasRunning() {
        assertEquals(MyService.class.getName(), bootStarts(true).getComponent().getClassName());
        // With the status saved as not running, the receiver starts nothing, so
        // getNextStartedService returns null.
        assertNull(bootStarts(false));
    }

    @Test
    public void wakeUpAlarmStartsTheServiceWhenItIsNotRunning() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        try (Host host = new Host()) {
            app.startService(new Intent(app, MyService.class));
            host.run(100);
            // The alarm is captured while the service runs but is fired only after the Host has
            // closed.
            alarm = alarms.peekNextScheduledAlarm();
            app.sendBroadcast(new Intent(app.getPackageName())); // no message type: the running service ignores it
            host.run(100);
        }
        // Clearing drops the earlier startService record, so the check below sees only the start
        // made by the alarm.
        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
