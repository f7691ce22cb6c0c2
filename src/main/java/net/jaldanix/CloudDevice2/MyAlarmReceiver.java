/*
 * Handles the app's alarm broadcast. On a wake-up message it holds a wake lock, a Wi-Fi lock and a
 * multicast lock while it does one of two things: it starts MyService, or, when Common reports the
 * service is already running, it sends a broadcast whose action is the package name. The locks are
 * kept in fields so that request_lock() can release them. Each call to request_lock() first frees
 * whatever is held and then takes a new set or none, so the wake-up path ends with
 * request_lock(context, -1) and nothing held.
 */
package net.jaldanix.CloudDevice2;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class MyAlarmReceiver extends WakefulBroadcastReceiver
{
    final String TAG = "MyAlarmReceiver";

    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    private WifiManager.MulticastLock mMultiLock;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The action and each extra default to "" when absent, so the comparisons below never meet
        // null.
        String strAction = intent.getAction();
        if (strAction == null) strAction = "";

        String strCOMMAND = intent.getStringExtra("COMMAND");
        if (strCOMMAND == null) strCOMMAND = "";

        String s_MsgType = intent.getStringExtra("MSGTYPE");
        if (s_MsgType == null) s_MsgType = "";

        String strP1 = intent.getStringExtra("P1");
        if (strP1 == null) strP1 = "";

        String strP2 = intent.getStringExtra("P2");
        if (strP2 == null) strP2 = "";

        String strP3 = intent.getStringExtra("P3");
        if (strP3 == null) strP3 = "";

        Log.d(TAG, "onReceive(), Action=" + intent.getAction() + ", COMMAND=" + strCOMMAND + ", MSGTYPE=" + s_MsgType
                + ", P1=" + strP1 + ", P2=" + strP2 + ", P3=" + strP3);

        // The action must match "<package>.alarm", ignoring case; any other action, or any other
        // MSGTYPE, is ignored.
        if (strAction.equalsIgnoreCase(context.getPackageName() + ".alarm"))
        {
            if (s_MsgType.equals("ALARM_CLOCK_WAKEUP"))
            {
                // Option 0 takes the dim-screen set of locks before the service check and the
                // start or broadcast.
                request_lock(context, 0);

                if (Common.isServiceRunning(context, Common.SERVICE_NAME) == false)
                {
                    Intent startServiceIntent = new Intent(context, MyService.class);
                    context.startService(startServiceIntent);
                }
                else
                {
                    Intent i = new Intent();
                    i.setAction(context.getPackageName());
                    i.putExtra("MSGTYPE", "ALARM_CLOCK_ACTION");
                    context.sendBroadcast(i);
                }

                request_lock(context, -1);
            }
        }
    }

    /**
     * _option 1 acquires a bright-screen wake lock and 0 a dim-screen one, each together with a
     * high-performance Wi-Fi lock and a multicast lock; any other value, such as -1, only
     * releases.
     */
    public void request_lock(final Context context, int _option)
    {
        Log.i(TAG, "request_lock(), _option=" + _option + " (1=running, 0=standby, -1=release)");

        // Releasing first means a repeated call never stacks locks, and nulling the fields means a
        // later call never releases the same lock twice.
        if (mWakeLock != null)
        {
            mWakeLock.release();
            mWakeLock = null;
        }

        if (mWifiLock != null)
        {
            mWifiLock.release();
            mWifiLock = null;
        }

        if (mMultiLock != null)
        {
            mMultiLock.release();
            mMultiLock = null;
        }

        if (_option == 1)
        {
            PowerManager powerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CloudDevice: MyAlarmReceiver 1");
            // Each new lock is acquired exactly once, so even with reference counting on, the
            // single release at the top of this method frees it.
            mWakeLock.setReferenceCounted(true);
            mWakeLock.acquire();

            WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CloudDevice: MyAlarmReceiver 1");
            mWifiLock.setReferenceCounted(true);
            mWifiLock.acquire();

            mMultiLock = wifiMgr.createMulticastLock("CloudDevice MyAlarmReceiver 1");
            mMultiLock.setReferenceCounted(true);
            mMultiLock.acquire();
        }
        else if (_option == 0)
        {
            PowerManager powerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "CloudDevice: MyAlarmReceiver 0");
            mWakeLock.setReferenceCounted(true);
            mWakeLock.acquire();

            WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CloudDevice: MyAlarmReceiver 0");
            mWifiLock.setReferenceCounted(true);
            mWifiLock.acquire();

            mMultiLock = wifiMgr.createMulticastLock("CloudDevice: MyAlarmReceiver 0");
            mMultiLock.setReferenceCounted(true);
            mMultiLock.acquire();
        }
    }
}
