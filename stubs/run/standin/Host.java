// Stand-in for Android's part around the app that Robolectric leaves out; see the class comment.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.jaldanix.CloudDevice2.Common;
import net.jaldanix.CloudDevice2.MyService;
import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stands in for Android's part around the app, which Robolectric leaves out: it creates and starts
 * the services the app starts (MyService, paho's MqttService), hands their binders to the app's
 * bindService calls, reports MyService as running, launches the app's activities that the app
 * starts, returns to the one below when one finishes, grants the location permissions the app asks
 * for, and runs the main looper in step with the clock.
 */
public class Host implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    final ServiceController<MyService> myService = Robolectric.buildService(MyService.class);
    final ServiceController<MqttService> mqttService = Robolectric.buildService(MqttService.class);
    boolean myServiceRunning, myServiceDestroyed;
    int startId;
    long clock = System.currentTimeMillis();
    final Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

    public Host() {
        // a new process: the app's static state starts over
        Common.g_my_service = null;
        Common.g_bRunningAPP = true;
        Common.g_lstItem_Control.clear();
        Common.g_lstItem_Schedule.clear();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        bindable(MyService.class, myService.create().get());
        bindable(MqttService.class, mqttService.create().get());
    }

    /** Hands the service's binder to bindService calls with an intent for that class. */
    void bindable(Class<?> type, Service service) {
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Opens the manifest's launcher activity. */
    public Host launchApp() {
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return (T) activities.peek().get();
    }

    public MyService service() {
        return myService.get();
    }

    void launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = activities.peek();
            if (below != null) {
                below.pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
            startServices(); // as on Android, a service the activity starts is started before its binding connects
            activities.push(c.visible());
            if (below != null) {
                below.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    void pump() {
        startServices();
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(i);
            }
        }
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.peek().restart().resume();
                startServices();
            }
        }
        if (myServiceRunning && shadowOf(myService.get()).isStoppedBySelf()) {
            myService.destroy();
            myServiceDestroyed = true;
            running(false);
        }
    }

    void startServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (name.equals(MyService.class.getName()) && !myServiceRunning) {
                myService.withIntent(i).startCommand(0, ++startId);
                running(true);
            } else if (name.equals(MqttService.class.getName())) {
                mqttService.withIntent(i).startCommand(0, ++startId);
            }
        }
    }

    void running(boolean running) {
        myServiceRunning = running;
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MyService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** Runs the app for ms milliseconds. */
    public void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            pump();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until the condition holds; fails after 20 s. */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (pump(); !condition.getAsBoolean(); pump()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public void close() {
        for (boolean top = true; !activities.isEmpty(); top = false) {
            ActivityController<? extends Activity> c = activities.pop();
            (top ? c.pause().stop() : c).destroy();
        }
        pump();
        if (!myServiceDestroyed) {
            myService.destroy();
            running(false);
        }
        mqttService.destroy();
        // the app's process ends: its threads still waiting wake to no service and stop, and the
        // MQTT disconnect that MqttService started goes out before the cloud can go away
        Common.g_my_service = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread) && Arrays.toString(thread.getStackTrace()).contains("net.jaldanix.CloudDevice2.")) {
                thread.interrupt();
            }
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // ends as it is
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
