/*
 * Restarts MyService after the device boots if the saved running status says the service was
 * running; of the actions it checks, only the boot action leads to any work.
 */
package net.jaldanix.CloudDevice2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null action or extra becomes "", so the logging and the comparisons below are free of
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

        Log.d("BRcvr", "onReceive(), Action=" + intent.getAction() + ", COMMAND=" + strCOMMAND + ", MSGTYPE="
                + s_MsgType + ", P1=" + strP1 + ", P2=" + strP2 + ", P3=" + strP3);

        if (strAction.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED"))
        {
            Log.d("BRcvr", "BootCompleted onReceive");
            // The saved flag is copied into the shared Common.g_bRunningService before the check,
            // so code that reads that field after boot sees the stored value.
            Common.g_bRunningService = Common.read_running_status(context);
            
            if (Common.g_bRunningService == true)
            {
                Intent startServiceIntent = new Intent(context, MyService.class);
                context.startService(startServiceIntent);
            }
        }
        else if (strAction.equalsIgnoreCase("android.hardware.usb.action.USB_DEVICE_DETACHED"))
        {

        }
        else if (strAction.equalsIgnoreCase(context.getPackageName()))
        {

        }
    }
}
