/*
 * Keeps a background connection to a cloud service alive over both MQTT and TCP, and relays what
 * arrives to any screen Handlers that have registered. onStartCommand does the setup in a fixed
 * order: foreground notification, configuration and identity reads, a receiver for connectivity,
 * power-save and idle broadcasts, and a repeating 15-minute alarm. It then starts an MQTT
 * heartbeat loop (every 10 minutes), creates the MQTT client, and starts a TCP reconnect check
 * (every 30 seconds). Network events from Class_TcpClient, the Paho callback and the timer threads
 * are posted as Messages to handler_my_service, which runs on the main thread and owns the TCP
 * sign-in state. All loops share m_bRunning_Service and end once onDestroy or stop_service clears
 * it, while bound callers reach the instance through thisBinder.
 */
package net.jaldanix.CloudDevice2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MyService extends Service {

    static String TAG = "MyService";

    /**
     * Four forwarding slots, filled by the set_handler_* methods; each incoming MQTT payload is
     * copied to every non-null slot, and handler_main also receives control refresh and idle
     * notices.
     */
    private Handler handler_main = null;
    private Handler handler_sdw = null;
    private Handler handler_apw = null;
    private Handler handler_search = null;

    private Intent m_intentBroadcast = new Intent();
    private final MyReceiver my_receiver = new MyReceiver();
    /**
     * Shared stop flag for every loop started here; a loop checks it only after its current sleep,
     * so its thread can outlive the flag by up to one interval (10 minutes, 30 seconds or 15
     * seconds).
     */
    boolean m_bRunning_Service = true;
    boolean m_bControl_inited = false;
    /**
     * Used as both the notification ID and the badge number in setNotificationIcon, then
     * incremented, so each event gets its own notification instead of replacing the previous one.
     */
    int m_nNotificationSerial = 0;
    /**
     * Last known local IPv4 address, refreshed on each connectivity broadcast.
     */
    String m_strIP_me = "";
    String m_strMac_me = "";
    String m_strName_me = "";
    MediaPlayer mMediaPlayer = null;
    AlarmManager alarmManager = null;
    PendingIntent pendingIntent_Alarm = null;


    /**
     * Current TCP client, or null when none exists; null is the condition the reconnect loop in
     * onStartCommand watches for.
     */
    Class_TcpClient m_class_tcp = null;
    /**
     * True once the server answered SIGNOK; until then TCP_RECEIVED looks only for SIGNOK or
     * SIGNNG and drops other lines. Reset on TCP_DISCONNECTED and TCP_SEND_FAILED.
     */
    boolean bTcpClient_login_OK = false;

    /**
     * Assigned in startMqtt, which runs after the heartbeat thread has already started, so code
     * here checks it for null before use.
     */
    Class_Mqtt m_class_mqtt;

    /**
     * Keeps start_polling_ac to a single polling thread; it is cleared only when that thread's
     * loop ends with the service.
     */
    boolean bPollingAC = false;

    public static final int MESSAGE_RECEIVE__MQTT = 8001;


    // ------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand()");

        // When the system recreates this sticky service after killing it, onStartCommand can
        // receive a null intent; the service then stops itself instead of running setup again.
        if (intent == null) {
            Log.e(TAG, "intent is null");
            stopSelf();
            return START_STICKY;
        }

        Log.e(TAG, "----------------------------------------------");
        Log.e(TAG, "MyService started at " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
        // startForeground runs before the slower setup below, so the service holds its persistent
        // notification from the start.
        setConnectionIcon(1);

        // Loads configuration into Common and records the running state; the IP, MAC and name are
        // then cached in fields, and the MAC is later used for TCP sign-in.
        Common.read_conf(MyService.this);
        Common.save_myservice_running_status(MyService.this, true);
        m_strIP_me = Common.getLocalIpV4Address();
        m_strMac_me = Common.read_mac(MyService.this);
        m_strName_me = Common.read_name(MyService.this);

        m_intentBroadcast.setAction(getApplicationContext().getPackageName());

        // Because the filter's first action is the package name, broadcasts sent with that action
        // reach the package-name branch of MyReceiver, alongside the three system actions added
        // below.
        IntentFilter intentfilter = new IntentFilter(getApplicationContext().getPackageName());
        intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentfilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");        // 레벨 21 부터 제공됨
        intentfilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");       // 레벨 23 부터 제공됨

        registerReceiver(my_receiver, intentfilter);

        // Wakes MyAlarmReceiver regularly; explicit, as a receiver declared in the manifest needs from Android 8 on.
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // With request code 0 and FLAG_UPDATE_CURRENT, each start reuses one matching
        // PendingIntent. Setting the alarm again therefore replaces the earlier one, and
        // alarmManager.cancel in onDestroy finds it.
        pendingIntent_Alarm = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".alarm").setClass(this, MyAlarmReceiver.class).putExtra("MSGTYPE", "ALARM_CLOCK_WAKEUP"), PendingIntent.FLAG_UPDATE_CURRENT);
        // The first alarm fires 15 minutes from now and then every 15 minutes. RTC_WAKEUP wakes
        // the device, and since Android 4.4 repeating alarms are inexact, so the spacing can
        // drift.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent_Alarm);

        mMediaPlayer = MediaPlayer.create(this, R.raw.mild);

        // 10분마다 HELLO 메시지 보냄, MB102_NDD_AppAsk 토픽으로 보냄
        new Thread(new Runnable() {
            public void run() {
                while (m_bRunning_Service) {

                    // This thread starts before startMqtt assigns m_class_mqtt, so the first pass
                    // may find null and skip; the next attempt comes 10 minutes later.
                    if (m_class_mqtt != null) {
                        if (m_class_mqtt.isConnected()) {
                            String mac = Common.read_mac(MyService.this);
                            mac = mac.replaceAll(":", "");
                            // The own MAC is sent with its colons stripped, so a value shaped like
                            // xx:yy becomes xxyy, and Common.g_strHB_mac follows the comma.
                            mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;QUERY;" + mac + ";;HELLO," + Common.g_strHB_mac);
                        }
                    }

                    // An interrupt only cuts the wait short; the loop then rechecks
                    // m_bRunning_Service.
                    try { Thread.sleep(10 * 60 * 1000); } catch (InterruptedException e) { }
                }
            }
        }).start();

        // The MQTT client is created after the receiver, alarm and heartbeat thread are in place,
        // and its callback posts to handler_my_service.
        startMqtt();

        // TCP 연결이 없으면 30초마다 연결 요청
        new Thread(new Runnable() {
            public void run() {
                while (m_bRunning_Service) {
                    // A connect is requested only while no client exists. Every failure path
                    // (disconnect, send failure, SIGNNG, sign-in timeout) sets m_class_tcp back to
                    // null, which makes this loop request a connect again.
                    if (m_class_tcp == null) {
                        // Only a request is posted here; stopping the old client and building the
                        // new one both happen on the handler's thread.
                        handler_my_service.sendEmptyMessage(Common.TCP_TO_CONNECT);
                    }
                    try { Thread.sleep(30000); } catch (InterruptedException e) { }
                }
            }
        }).start();

        // START_STICKY asks the system to restart the service after it is killed, which can lead
        // to the null-intent case at the top.
        return START_STICKY;
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();

        // Loops are not interrupted; each one exits at the end of its current sleep.
        m_bRunning_Service = false;

        Common.save_myservice_running_status(MyService.this, false);

        if (m_class_tcp != null) {
            m_class_tcp.stopClient();
            m_class_tcp = null;
        }

        if (m_class_mqtt != null) {
            m_class_mqtt.disconnect();
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        if (alarmManager != null) {
            // Cancels the repeating alarm, matched through the PendingIntent built in
            // onStartCommand.
            alarmManager.cancel(pendingIntent_Alarm);
        }

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example after onStartCommand returned early on a null intent; the
            // catch only logs it.
            unregisterReceiver(my_receiver);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy(), unregisterReceiver(), error=" + e.getMessage());
        }

        try {
            // Passing -1 releases the wake, Wi-Fi and multicast locks and acquires none.
            request_lock(-1);
            Log.v(TAG, "lock released");
        } catch (Exception e) {
            Log.e(TAG, "onDestroy(), request_lock(), error=" + e.getMessage());
        }

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind()");
        // Each bind gets a new binder, but every binder hands back this same service instance.
        return new thisBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind()");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind()");
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients had unbound.
        return true;
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    public class thisBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    /**
     * Clears the loop flag at once, then asks the system to stop; onDestroy runs once no client is
     * still bound.
     */
    public void stop_service() {
        Log.i(TAG, "stop_service()");
        m_bRunning_Service = false;
        this.stopSelf();
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    private int m_nPowerConnected_last = -1;

    /**
     * Registered with the filter built in onStartCommand; onReceive runs on the main thread, the
     * same thread as handler_my_service, and picks a branch by action.
     */
    private class MyReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Any of these extras is null when the sender did not set it, and null is only
            // printed.
            String strCommand = intent.getStringExtra("COMMAND");
            String strMessageType = intent.getStringExtra("MSGTYPE");
            String strParameter_1 = intent.getStringExtra("P1");
            String strParameter_2 = intent.getStringExtra("P2");
            String strParameter_3 = intent.getStringExtra("P3");

            Log.d(TAG, "onReceive(), Action=" + intent.getAction() + ", COMMAND=" + strCommand + ", MSGTYPE=" + strMessageType + ", P1=" + strParameter_1 + ", P2=" + strParameter_2 + ", P3=" + strParameter_3);

            // ============================================================
            if (intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {
                String new_local_ip = Common.getLocalIpV4Address();
                Log.i(TAG, "  -- old ip = " + m_strIP_me + ", new ip = " + new_local_ip);

                // In every case m_strIP_me ends up equal to new_local_ip whenever the two differ;
                // when they are equal nothing changes.
                if (m_strIP_me.equals("0.0.0.0") == false && new_local_ip.equals("0.0.0.0") == true) {
                    m_strIP_me = new_local_ip;
                } else if ((m_strIP_me.equals("0.0.0.0") == true && new_local_ip.equals("0.0.0.0") == false) || (m_strIP_me.equals(new_local_ip) == false)) {
                    m_strIP_me = new_local_ip;
                }

            // ============================================================
            } else if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                // EXTRA_PLUGGED is -1 when absent; that value, 0 and wireless charging all fall to
                // the not-plugged branch.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                    Log.i(TAG, "Power connected.");
                    m_nPowerConnected_last = 1;
                } else {
                    // Unplugged states are tracked only when Common.g_bHas_Battery_Plugged_Info is
                    // true.
                    if (Common.g_bHas_Battery_Plugged_Info) {
                        if (m_nPowerConnected_last == 0) {
                            // 이전 값과 변화가 없으면 nothing to do...
                            Log.i(TAG, "Power disconnected.");
                        } else {
                            // 이전 값과 다른 경우임.
                            try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
                            // Reached on a change from 1 or -1; after the one-second wait, which
                            // runs on the main thread, Common.isPowerConnected decides which state
                            // is stored.
                            if (Common.isPowerConnected(MyService.this)) {
                                Log.i(TAG, "Power connected.");
                                m_nPowerConnected_last = 1;
                            } else {
                                Log.i(TAG, "Power disconnected.");
                                m_nPowerConnected_last = 0;
                            }
                        }
                    }
                }

            // ============================================================
            } else if (intent.getAction().equalsIgnoreCase(getApplicationContext().getPackageName())) {
                // nothing to do
                if ("ALARM_CLOCK_ACTION".equals(strMessageType)) {
                }

            // ============================================================
            } else if (intent.getAction().equalsIgnoreCase("android.os.action.POWER_SAVE_MODE_CHANGED")) {
                // The result is only logged; power-save changes trigger no action.
                in_idle_mode();

            // ============================================================
            } else if (intent.getAction().equalsIgnoreCase("android.os.action.DEVICE_IDLE_MODE_CHANGED")) {
                // Only entering idle is forwarded, as MESSAGE_CLOSE_TCP_CLIENT to handler_main. Leaving idle sends
                // nothing.
                boolean idle = in_idle_mode();

                if (idle == true) {
                    if (handler_main != null) { handler_main.sendEmptyMessage(Common.MESSAGE_CLOSE_TCP_CLIENT); }
                }
            }
        }
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    private void setConnectionIcon(int state) {

        // Android 8 and later need a channel before posting. Creating a channel that already
        // exists with this ID keeps its user-set importance, so repeated starts do not reset it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final String NOTIFICATION_CHANNEL_ID = "net.jaldanix.CloudDevice2";

            String channel_name = "Cloud Device Service";
            // On Android 8 and later the channel's LOW importance, not the builder's
            // PRIORITY_HIGH, decides how the notification is shown.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channel_name, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);     // 해당 채널의 알림이 잠금 화면에 표시되는 방식을 지정합니다...
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            int id_me = 2;
            // startForeground with a non-zero ID shows the notification and marks the service as
            // foreground; setOngoing keeps it from being swiped away.
            startForeground(id_me,
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setOngoing(true).setSmallIcon(R.drawable.ic_stat_launcher).setContentTitle(MyService.this.getString(R.string.service_started)).setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(Notification.CATEGORY_SERVICE).build()
            );

        } else {
            // Tapping the notification on older versions brings Activity_Main forward, reusing an
            // existing instance through SINGLE_TOP and CLEAR_TOP; the Android 8 notification has
            // no tap action.
            Intent notificationIntent = new Intent(this, Activity_Main.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int requestID = 1;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification.Builder builder = new Notification.Builder(this);
            builder.setAutoCancel(false);
            builder.setContentTitle(MyService.this.getString(R.string.service_started));
            builder.setContentText("");
            builder.setSmallIcon(R.drawable.ic_stat_launcher);
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(true);
            builder.build();

            Notification myNotication = builder.build();

            // FLAG_NO_CLEAR keeps the clear-all action from removing the notification.
            myNotication.flags |= Notification.FLAG_NO_CLEAR;

            startForeground(9998, myNotication);
        }
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    public void setNotificationIcon(int _event_cmd, String _name, String _mac, int _value) {
        // 알림을 누르면 Activity_Main 으로 이동
        Intent notificationIntent = new Intent(this, Activity_Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestID = 1;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // ---------------
        Notification.Builder notiBuilder;

        // Codes 1 and 2 build the same text from Common.g_strDI_1_message plus the MAC. Code 3
        // uses the button-pressed string with the MAC and the value. Any other code posts nothing
        // and leaves the serial unchanged.
        if (_event_cmd == 1) {
            notiBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_sms_white_24dp)
                    .setContentTitle(getString(R.string.event_notification, _name))
                    .setContentText(Common.g_strDI_1_message + " " + _mac)
                    .setAutoCancel(false)
                    .setNumber(m_nNotificationSerial)
                    .setContentIntent(pendingIntent);

        } else if (_event_cmd == 2) {
            notiBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_sms_white_24dp)
                    .setContentTitle(getString(R.string.event_notification, _name))
                    .setContentText(Common.g_strDI_1_message + " " + _mac)
                    .setAutoCancel(false)
                    .setNumber(m_nNotificationSerial)
                    .setContentIntent(pendingIntent);

        } else if (_event_cmd == 3) {
            notiBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_speaker_notes_white_24dp)
                    .setContentTitle(getString(R.string.event_notification, _name))
                    .setContentText(getString(R.string.more_butten_pressed_notification, _mac, _value + ""))
                    .setAutoCancel(false)
                    .setNumber(m_nNotificationSerial)
                    .setContentIntent(pendingIntent);

        } else {          // unknown, impossible
            notiBuilder = null;
        }


        if (notiBuilder != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The first posted event uses ID 0 and badge 0, and the next uses ID 1 and badge 1.
            // With setAutoCancel(false), earlier notifications stay until the user dismisses them.
            notificationManager.notify(m_nNotificationSerial, notiBuilder.build());
            m_nNotificationSerial++;
        }
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    private WifiManager.MulticastLock mMultiLock;

    /*
    WakeLock      : 폰의 절전 모드를 방지하기 위해 사용. ReferenceCounted를 설정하면 acquire()를 호출한 횟수만큼 release()가 호출되어야 Lock이 풀림.
    WifiLock      : WiFi 모듈의 절전 모드를 방지하기 위해 사용.
    MulticastLock : 와이파이에서 멀티캐스트, 브로드캐스트 패킷을 받기 위해서 필요한 Lock.
    */

    public void request_lock(int _flag) {

        // 이중으로 생성되지 않도록 먼저 해제한다.
        Log.i(TAG, "request_lock(), _option=" + _flag + " (1=running, 0=standby, -1=release)");

        // Releasing a lock that is no longer held throws a runtime exception, so each release is
        // caught and logged, and the field is nulled either way.
        if (mWakeLock != null) {
            try { mWakeLock.release(); } catch (Exception e) { Log.e(TAG, "mWakeLock.release(), error=" + e.getMessage()); }
            mWakeLock = null;
        }

        if (mWifiLock != null) {
            try { mWifiLock.release(); } catch (Exception e) { Log.e(TAG, "mWifiLock.release(), error=" + e.getMessage()); }
            mWifiLock = null;
        }

        if (mMultiLock != null) {
            try { mMultiLock.release(); } catch (Exception e) { Log.e(TAG, "mMultiLock.release(), error=" + e.getMessage()); }
            mMultiLock = null;
        }

        // Each lock is reference-counted and acquired exactly once, so the single release at the
        // top of the next call frees it. Flag 1 keeps the screen bright and 0 keeps it dim; any
        // other value ends with no lock held.
        if (_flag == 1) {
            // 화면 밝게 켜짐 유지, TAG 설정(ReferenceCounted), 사용
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CloudDevice: MyService 1");
            mWakeLock.setReferenceCounted(true);
            mWakeLock.acquire();

            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL_HIGH_PERF is used in both modes; only the wake-lock level and the tag
            // text differ between 1 and 0.
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CloudDevice: MyService 1");
            mWifiLock.setReferenceCounted(true);
            mWifiLock.acquire();

            mMultiLock = wm.createMulticastLock("CloudDevice: MyService 1");
            mMultiLock.setReferenceCounted(true);
            mMultiLock.acquire();

        } else if (_flag == 0) {
            // 화면 어둡게 켜짐 유지
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "CloudDevice: MyService 0");
            mWakeLock.setReferenceCounted(true);
            mWakeLock.acquire();

            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CloudDevice: MyService 0");
            mWifiLock.setReferenceCounted(true);
            mWifiLock.acquire();

            mMultiLock = wm.createMulticastLock("CloudDevice: MyService 0");
            mMultiLock.setReferenceCounted(true);
            mMultiLock.acquire();
        }
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    public void start_polling_ac(final String _mac) {

        // Only the first call starts a thread, and later calls return even with a different _mac,
        // so the first device stays the one polled until the service stops.
        if (bPollingAC) {
            return;
        }
        bPollingAC = true;

        new Thread(new Runnable() {
            public void run() {

                while (m_bRunning_Service) {
                    if (m_class_mqtt != null) {
                        if (m_class_mqtt.isConnected()) {
                            String my_mac = Common.read_mac(MyService.this);
                            my_mac = my_mac.replaceAll(":", "");
                            // Each query carries the own MAC without colons and the target _mac as
                            // given, and asks for DI0, DI1, DI2, ACS and ACC.
                            mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;QUERY;" + my_mac + ";" + _mac + ";DI0,DI1,DI2,ACS,ACC");
                        }
                    }

                    // One query every 15 seconds while MQTT is connected; queries skipped during a
                    // disconnect are not sent later.
                    try { Thread.sleep(15 * 1000); } catch (InterruptedException e) { }
                }

                // Reached only after m_bRunning_Service is cleared.
                bPollingAC = false;
            }
        }).start();
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    public void tcp_send(String _data) {
        // Needs a live client: m_class_tcp is null after any disconnect, sign-in failure or send
        // failure, until the next TCP_TO_CONNECT builds a new one.
        m_class_tcp.sendMessage(_data);
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    public Handler handler_my_service = new Handler() {
        // The Handler is built with the no-argument constructor while the service object is
        // created, which ties it to the main looper, so every branch below runs on the main
        // thread.
        @Override
        public void handleMessage(Message msg) {

            int nMessage = msg.what;
            int nValue_1 = msg.arg1;
            // obj is cast to String, so every sender to this handler passes text or nothing; null
            // is turned into "" so the string checks below never see null.
            String strData = (String) msg.obj;
            if (strData == null) strData = "";

            Log.i(TAG, "handler_my_service, received : what=" + nMessage + ", obj=" + strData);

            if (nMessage == Common.MESSAGE_MQTT_CONNECTED) {                  // MQTT 연결됨
                // 기기 응답 토픽 구독
                String my_mac = Common.read_mac(MyService.this);
                my_mac = my_mac.replaceAll(":", "");
            	m_class_mqtt.subscribe(Common.strMQTT_topic_sub + my_mac);

            } else if (nMessage == Common.MESSAGE_MQTT_CONNECT_FAILED) {

            } else if (nMessage == Common.MESSAGE_MQTT_DISCONNECTED) {           // MQTT 연결 끊김

            } else if (nMessage == Common.MESSAGE_MQTT_RECEIVED) {           // MQTT 수신
            	Log.i(TAG, "MESSAGE_MQTT_RECEIVED, data=[" + strData + "]");

            	// A Message can be queued only once, so each receiver gets its own copy carrying
            	// the same what and payload String, in the order sdw, apw, search, then main.
            	if (handler_sdw != null) { Message msgTemp = new Message(); msgTemp.what = msg.what; msgTemp.obj = msg.obj; handler_sdw.sendMessage(msgTemp); }
                if (handler_apw != null) { Message msgTemp = new Message(); msgTemp.what = msg.what; msgTemp.obj = msg.obj; handler_apw.sendMessage(msgTemp); }
                if (handler_search != null) { Message msgTemp = new Message(); msgTemp.what = msg.what; msgTemp.obj = msg.obj; handler_search.sendMessage(msgTemp); }
                if (handler_main != null) { Message msgTemp = new Message(); msgTemp.what = msg.what; msgTemp.obj = msg.obj; handler_main.sendMessage(msgTemp); }

                if (strData.startsWith("WHO_IS_ONLINE=")) {
                } else {

                }

            } else if (nMessage == Common.MESSAGE_TIMEOUT__WHO_IS_ONLINE) {
                Log.i(TAG, "MESSAGE_TIMEOUT__WHO_IS_ONLINE");

            } else if (nMessage == Common.TCP_TO_CONNECT) {
                Log.i(TAG, "TCP_TO_CONNECT");

                // Stopping any existing client first means at most one Class_TcpClient is held at
                // a time.
                if (m_class_tcp != null) {
                    m_class_tcp.stopClient();
                    m_class_tcp = null;
                }
                // handler_my_service is passed so that the client can post the TCP_* messages
                // handled below.
                m_class_tcp = new Class_TcpClient(Common.IP__GTRACKER_CLOUD_SERIVCE_INTERNET, Common.PORT__GTRACKER_CLOUD_SERIVCE, handler_my_service);
                m_class_tcp.startClient();

            } else if (nMessage == Common.TCP_CONNECTED) {
                Log.i(TAG, "TCP_CONNECTED, ip=" + strData);

                // tcp 연결되었을 때 로그인 먼저 함.
                if (m_class_tcp == null) {
                    Log.e(TAG, "m_class_tcp is null, bypass");
                    return;
                }

                // Sign-in is the first thing sent on a new connection: the MAC read at start loses
                // its colons, giving SIGNIN, the MAC and a trailing semicolon.
                String tcp_data = "SIGNIN;" + m_strMac_me.replaceAll(":", "") + ";";
                m_class_tcp.sendMessage(tcp_data);

                // 30초 안에 로그인이 안되면 연결을 끊음
                new Thread(new Runnable() {
                    public void run() {
                        // The timer sleeps on its own thread and posts TCP_SIGNIN_TIMEOUT after 30
                        // seconds unless the service has stopped; the sign-in check itself happens
                        // on the handler's thread.
                        try { Thread.sleep(30000); } catch (InterruptedException e) { }
                        if (m_bRunning_Service == true) {
                            handler_my_service.sendEmptyMessage(Common.TCP_SIGNIN_TIMEOUT);
                        } else {
                            // nothing to do
                        }
                    }
                }).start();

            } else if (nMessage == Common.TCP_SIGNIN_TIMEOUT) {
                // Does nothing when SIGNOK arrived in time; otherwise the unsigned client is
                // stopped and dropped.
                if (bTcpClient_login_OK == false) {
                    Log.i(TAG, "TCP_SIGNIN_TIMEOUT");
                    if (m_class_tcp != null) {
                        m_class_tcp.stopClient();
                        m_class_tcp = null;
                    }
                }

            } else if (nMessage == Common.TCP_DISCONNECTED) {
                Log.i(TAG, "TCP_DISCONNECTED, ip=" + strData);

                // Clearing the flag means the next connection must sign in again before its lines
                // are acted on.
                bTcpClient_login_OK = false;

                if (m_class_tcp != null) {
                    m_class_tcp.stopClient();
                    m_class_tcp = null;
                }

            } else if (nMessage == Common.TCP_RECEIVED) {
                Log.i(TAG, "TCP_RECEIVED");

                // A chunk may hold several CRLF-separated lines; each is split on semicolons and
                // its first field is the command. For "SIGNOK;" then "KEEPALIVE;" in one chunk,
                // the first line sets bTcpClient_login_OK, so the second is already handled as
                // signed in.
                String[] separated = strData.split("\r\n");
                int nSize_separated = separated.length;

                for (int xx = 0; xx < nSize_separated; xx++) {
                    if (bTcpClient_login_OK == false) {
                        String[] sub_separated = separated[xx].split(";");
                        if (sub_separated[0].equals("SIGNOK")) {
                            Log.i(TAG, "  -- SIGNOK!");
                            bTcpClient_login_OK = true;
                        } else if (sub_separated[0].equals("SIGNNG")) {
                            Log.i(TAG, "  -- SIGNNG");
                            if (m_class_tcp != null) {
                                m_class_tcp.stopClient();
                                m_class_tcp = null;
                            }
                        } else {
                            // 로그인 전에 들어온 데이터는 버린다.
                            Log.i(TAG, "  -- not login, bypass");
                        }

                    } else {
                        String[] sub_separated = separated[xx].split(";");

                        // KEEPALIVE, GPS and EVENT lines are accepted without any action.
                        if (sub_separated[0].equals("KEEPALIVE")) {
                        } else if (sub_separated[0].equals("GPS")) {
                        } else if (sub_separated[0].equals("EVENT")) {
                        } else if (sub_separated[0].equals("PAIRING_ADD3")) {
                        	String strResultAdd = "";
                            String strResultSearch = "";

                            // Fields that are missing keep their "" defaults, and the index
                            // exception is swallowed. If field 2 exists but field 3 does not,
                            // strResultSearch stays "", so handler_apw gets neither MESSAGE_PAIRING_OK nor MESSAGE_PAIRING_NG.
                            try { strResultAdd= sub_separated[2]; strResultSearch = sub_separated[3]; } catch (Exception e) { }

                            // For PAIRING_ADD3;a;b;OK, field 3 is "OK" and MESSAGE_PAIRING_OK goes
                            // to handler_apw; "NG" sends MESSAGE_PAIRING_NG, and anything else
                            // sends nothing.
                            if (strResultSearch.equals("OK")) {
                                if (handler_apw != null) { handler_apw.sendEmptyMessage(Activity_AddPairingWizard.MESSAGE_PAIRING_OK); }
                            } else if (strResultSearch.equals("NG")) {
                                if (handler_apw != null) { handler_apw.sendEmptyMessage(Activity_AddPairingWizard.MESSAGE_PAIRING_NG); }
                            }

                        } else {
                            Log.i(TAG, "  -- unknown data, bypass");
                        }
                    }
                }
            } else if (nMessage == Common.TCP_SEND_FAILED) {
                Log.i(TAG, "TCP_SEND_FAILED");

                // Same reset as on disconnect, and handler_apw also receives TCP_SEND_FAILED under
                // that same code.
                bTcpClient_login_OK = false;

                if (m_class_tcp != null) {
                    m_class_tcp.stopClient();
                    m_class_tcp = null;
                }

                if (handler_apw != null) { handler_apw.sendEmptyMessage(Common.TCP_SEND_FAILED); }
            }
        }
    };
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    public void set_handler_main(Handler _handler) {
        // Each slot holds one Handler: setting replaces the previous one, and clearing stops
        // forwarding to that slot from the next message on, though messages already queued there
        // are still delivered.
        this.handler_main = _handler;
    }

    public void clear_handler_main() {
        this.handler_main = null;
    }

    public void set_handler_sdw(Handler _handler) {
        this.handler_sdw = _handler;
    }

    public void clear_handler_sdw() {
        this.handler_sdw = null;
    }

    public void set_handler_apw(Handler _handler) {
        this.handler_apw = _handler;
    }

    public void clear_handler_apw() {
        this.handler_apw = null;
    }

    public void set_handler_search(Handler _handler) {
        this.handler_search = _handler;
    }

    public void clear_handler_search() {
        this.handler_search = null;
    }
    // ------------------------------------------------------------




    // ==================================================
    private void startMqtt() {

    	String my_mac = Common.read_mac(getApplicationContext());
    	my_mac = my_mac.replaceAll(":", "");
        // The client gets the own MAC without colons, the URI and credentials from Common, and
        // handler_my_service.
        m_class_mqtt = new Class_Mqtt(getApplicationContext(), my_mac, Common.strMQTT_uri, Common.strMQTT_username, Common.strMQTT_password, handler_my_service);

        // Each Paho event becomes a Message for handler_my_service. The reconnect flag and server
        // URI are not read, so a reconnect is handled like the first connect.
        m_class_mqtt.setCallback(new MqttCallbackExtended() {
        	@Override
        	public void connectComplete(boolean reconnect, String serverURI) {
        		Log.i(TAG, "mqtt connectComplete()");
        		handler_my_service.sendEmptyMessage(Common.MESSAGE_MQTT_CONNECTED);
        	}

        	@Override
        	public void connectionLost(Throwable cause) {
        		Log.i(TAG, "mqtt connectionLost()");
        		// MESSAGE_MQTT_DISCONNECTED triggers no action in the handler; resubscribing waits
        		// for the next MESSAGE_MQTT_CONNECTED.
        		handler_my_service.sendEmptyMessage(Common.MESSAGE_MQTT_DISCONNECTED);
        	}

        	@Override
        	public void messageArrived(String topic, MqttMessage message) throws Exception {
                // Paho calls this on its own thread. Posting MESSAGE_MQTT_RECEIVED moves the handling onto
                // handler_my_service's thread, and the payload travels as text.
                Message msg = new Message();
                msg.what = Common.MESSAGE_MQTT_RECEIVED;
                msg.obj = message.toString();
                handler_my_service.sendMessage(msg);
        	}

        	@Override
        	public void deliveryComplete(IMqttDeliveryToken token) {
        		Log.i(TAG, "mqtt deliveryComplete()");
        	}
        });
    }
    // ------------------------------------------------------------
    public boolean mqtt_publish(String _topic, String _value) {

        // Returns false without publishing when the client is disconnected, and also while
        // m_class_mqtt is still null, because the resulting NullPointerException is caught and
        // logged.
        boolean ret = false;

        try {

            if (m_class_mqtt.isConnected()) {
                // Otherwise the result is whatever Class_Mqtt.publish reports.
                ret = m_class_mqtt.publish(_topic, _value);
            } else {
                Log.i(TAG, "mqtt is not connected");
            }

        } catch (Exception e) {
            Log.e(TAG, "mqtt_publish(), e=" + e.toString());
        }

        return ret;
    }
    // ------------------------------------------------------------
    public boolean mqtt_isConnected() {
        return m_class_mqtt.isConnected();
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    public void init_control(String _model, int _place) {
        Log.i(TAG, "init_control()");

        // Set on entry, before the control list is cleared. Only disable_control resets it.
        m_bControl_inited = true;           // 함수에 진입하였다는 의미

        // The shared control list is emptied and no model adds items back, so handler_main is told
        // to refresh with an empty list.
        Common.g_lstItem_Control.clear();

        if (_model.equals("ASIO-025-02")) {
                 // nothing to do
        }

        if (handler_main != null) { handler_main.sendEmptyMessage(Common.MESSAGE_REFRESH_CONTROL); }
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    void disable_control() {

        m_bControl_inited = false;

        Log.i(TAG, "disable_control()");
        int xx;
        // Only the items already in Common.g_lstItem_Control are affected. On an empty list only
        // the flag and MESSAGE_REFRESH_CONTROL change.
        for (xx = 0; xx < Common.g_lstItem_Control.size(); xx++) {
            Common.g_lstItem_Control.get(xx).setEnabled(false);
        }

        if (handler_main != null) { handler_main.sendEmptyMessage(Common.MESSAGE_REFRESH_CONTROL); }
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    void enable_control() {
        Log.i(TAG, "enable_control()");

        // MESSAGE_BLUE_OK is posted before the list is enabled and MESSAGE_REFRESH_CONTROL after it.
        if (handler_main != null) { handler_main.sendEmptyMessage(Common.MESSAGE_BLUE_OK); }

        int xx;
        // Every item already in Common.g_lstItem_Control is enabled; the list itself is not
        // changed.
        for (xx = 0; xx < Common.g_lstItem_Control.size(); xx++) {
            Common.g_lstItem_Control.get(xx).setEnabled(true);
        }

        if (handler_main != null) { handler_main.sendEmptyMessage(Common.MESSAGE_REFRESH_CONTROL); }
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    public void query_unreceived_event() {

        final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        new Thread(new Runnable() {
            public void run() {
                Log.i(TAG, "query_unreceived_event()... start");

                Log.i(TAG, "query_unreceived_event()... end");
            }
        }).start();
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    private void query_event_history() {
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    boolean need_query_device(String mac) { return false; }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    private void delete_old_file(String _folder, int _expired_day) {
        Log.i(TAG, "delete_old_file(), folder=" + _folder + ", days=" + _expired_day);

        int i = 0;
        String[] children;
        File eachFile = null;
        long timeExpired = 0;
        long timeCurrent = 0;
        int elapseDate = 0;
        Calendar calCurrent = Calendar.getInstance();
        Calendar calExpired = Calendar.getInstance();

        // 지정한 일수보다 오래된 파일은 삭제함.
        File dir = new File(_folder);

        if (dir.isDirectory() && dir.exists()) {

            children = dir.list();
            int nSize = children.length;

            for (i = 0; i < nSize; i++) {
                eachFile = new File(_folder + File.separator + children[i]);
                calExpired.setTime(new Date(eachFile.lastModified()));

                timeExpired = calExpired.getTimeInMillis();
                timeCurrent = calCurrent.getTimeInMillis();
                elapseDate = (int) ((timeCurrent - timeExpired) / (1000 * 60 * 60 * 24));

                if (elapseDate > _expired_day) {
                    eachFile.delete();
                }
            }
        }
    }
    // ------------------------------------------------------------




    // ------------------------------------------------------------
    private boolean in_idle_mode() {

        // Returns true when the device counts as idle. On Android 6.0 and later that means Doze as
        // reported by isDeviceIdleMode. On older versions it is the negation of interactive or
        // screen-on, so a screen that is off counts as idle.
        String strTemp = "";
        boolean bDozeMode = false;
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {          // 6.0 이상부터 지원
            strTemp = ">=6.0, isDeviceIdleMode() = " + pm.isDeviceIdleMode() + ", isPowerSaveMode() = " + pm.isPowerSaveMode() + "(x), isInteractive() = " + pm.isInteractive();
            // With Android 6.0 and the screen off but Doze not yet entered, this yields false.
            bDozeMode = pm.isDeviceIdleMode();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {      // 5.0 이상부터 지원
                strTemp = ">=5.0, isPowerSaveMode() = " + pm.isPowerSaveMode() + " (x), isInteractive() = " + pm.isInteractive();
                // With Android 5.0 and the screen off, isInteractive is false, which the negation
                // below turns into true.
                bDozeMode = pm.isInteractive();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    strTemp = ">=4.4, isInteractive() = " + pm.isInteractive();
                    bDozeMode = pm.isInteractive();
                } else {
                    strTemp = "<4.4, isScreenOn() = " + pm.isScreenOn();
                    bDozeMode = pm.isScreenOn();
                }
            }
            bDozeMode = !bDozeMode;   // 화면이 꺼져 있으면 idle 로 간주
        }



        // The raw readings are logged next to the result, so a wrong idle decision can be traced
        // to the API value behind it.
        Log.i(TAG, "in_idle_mode(), " + strTemp + ", " + ((bDozeMode == true) ? "IDLE ***" : "normal"));
        return bDozeMode;
    }
    // ------------------------------------------------------------


}
