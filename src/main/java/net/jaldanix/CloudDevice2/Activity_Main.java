/*
 * Runs the app's main screen for the selected remote unit. The screen holds a control list, a
 * schedule list and a two-step settings form, and switch_page swaps between them in place.
 * onCreate wires the views. onResume reloads stored configuration, starts or binds MyService and,
 * once its MQTT client is connected, publishes a who_is_online query. Replies and user actions
 * both arrive in handler_general, which rebuilds the shared Common.g_lstItem_Control and
 * Common.g_lstItem_Schedule lists, publishes CONTROL, QUERY and CONFIG messages and sets the
 * status icon. Publish paths call Common.g_my_service directly, so they need the service bound
 * first.
 */
package net.jaldanix.CloudDevice2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.TimeZone;

public class Activity_Main extends Activity {
    /**
     * Positions, not ids, of items in the R.menu.main popup. The btnMenu branch passes them to
     * getMenu().getItem, so they must follow the item order in that menu resource.
     */
    public static final int MENU_ADD_DEVICE = 0;
    public static final int MENU_ADD_SIM_CARD = 1;
    public static final int MENU_TEST1 = 2;
    public static final int MENU_CHANGE_EVENT_MESSAGE = 3;
    public static final int MENU_ALWAYS_RECEIVE_EVENT = 4;
    public static final int MENU_ABOUT = 5;

    /**
     * Pages of the one screen. switch_page shows the matching views and stores the value in
     * m_nPage, which the back icon, btn_Back, btn_Next and the status-icon messages read.
     */
    private static final int PAGE_STATUS = 0;
    private static final int PAGE_SCHEDULE = 1;
    private static final int PAGE_SETTINGS_NDDMORE = 2;
    private static final int PAGE_SETTINGS_WIFI = 3;
    private static String TAG = "Main";
    /**
     * Device numbers that tag control items. Handler branches either compare them with msg.arg1
     * directly or pass them to Common.find_Item_Control to get a list position.
     */
    private static final int DEVNUM_SAS_TRISTATE = 0;
    private static final int DEVNUM_SAS_ACSWITCH = 1;
    private static final int DEVNUM_SAS_ACCURRENT = 0;
    private static final int DEVNUM_SAS_BUTTON = 3;
    private static final int DEVNUM_SAS_SCHEDULE = 4;
    private static final int DEVNUM_SAS_ACM = 5;
    private static final int DEVNUM_ASIO025_SONG = 6;
    private static final int DEVNUM_ASIO025_SHOW = 7;
    private static final int DEVNUM_ASIO025_SETTING = 8;
    private static final int DEVNUM_ASIO025_DO = 9;
    /**
     * Codes used only by the back-icon flow. The first clears the grey press highlight and the
     * second returns to PAGE_STATUS; both are handled by handler_general.
     */
    public static final int MESSAGE_RESET_BACK_BUTTON = 9001;
    public static final int MESSAGE_CHANGE_PAGE_TO_CONTROL = 9002;
    /**
     * Current page, starting at PAGE_STATUS. It survives pause and resume of the same instance
     * because onResume calls switch_page(m_nPage).
     */
    int m_nPage = 0;

    /**
     * Registered for the package-name action in start_service or in onResume's bind path, and
     * unregistered in onDestroy or stop_service.
     */
    private final MyReceiver my_receiver = new MyReceiver();

    int screenWidth;

    TextView lblAppName;
    TextView lblNameServer;
    ImageView ivStatus;
    ProgressBar pgRunning;
    ImageButton btnMenu;
    ImageButton btnAdd;
    LinearLayout linearBack;
    ImageView ivBack;
    ImageView ivIcon;

    private Adapter_Control m_adapterControl;
    private ListView m_lv_Control;

    private Adapter_Schedule m_adapterSchedule;
    private ListView m_lv_Schedule;

    WifiManager wifiManager;

    /**
     * Container shared by both settings pages. switch_page swaps layoutNddMore and layoutWiFi
     * inside it and relabels btn_Back and btn_Next.
     */
    private RelativeLayout m_rl_NddMore;
    private LinearLayout layoutNddMore;
    private TextView textCountry;
    private TextView textHourFormat;
    private TextView textTempIdx;
    private TextView textAirIdx;
    private TextView textUVIdx;
    private Spinner spinnerCountry;
    private Spinner spinnerTimeZone;
    private CheckBox chkHourFormat12;
    private CheckBox chkHourFormat24;
    private CheckBox chkTempIdxC;
    private CheckBox chkTempIdxF;
    private CheckBox chkAirIdxAQI;
    private CheckBox chkAirIdxPM25;
    private CheckBox chkAirIdxAQHI;
    private CheckBox chkUVIdxUV;
    private LinearLayout layoutWiFi;
    private CheckBox chkWiFiDifferent;
    private TextView textWiFiSSID_different;
    private EditText editWiFiSSID_different;
    private TextView textWiFiPassword_different;
    private EditText editWiFiPassword_different;
    private TextView textDifferentWiFi_reminder;
    private Button btn_Back;
    private Button btn_Next;
    private Button btn_Other;
    private LinearLayout llDevideLine1;
    private LinearLayout llDevideLine2;

    private float m_fx0;
    /**
     * Set to a fifth of the screen width in onResume; a screen 1080 px wide gives 216.
     */
    int thredshold_W = 80;
    int nACM = -1;
    /**
     * Filled once in onCreate from XML resources by buildCountryList and buildTimeZoneList. The
     * spinner adapters wrap these lists themselves.
     */
    ArrayList<String> listCountry = new ArrayList<>();
    ArrayList<String> listTZ = new ArrayList<>();
    /**
     * Country code from the device locale. It picks the initial country spinner entry and which
     * air-index checkboxes show for TW or HK.
     */
    String m_strOSCountryCode = "";
    PopupMenu m_menu;

    /**
     * True from publishing a settings CONFIG message until MB102_NDD1;CONFIG;OK arrives. Only
     * while it is set does that reply move the settings pages forward. btn_Next is disabled at the
     * same moment and is re-enabled by the switch_page call that follows the reply.
     */
    boolean bWaiting_CONFIG_OK = false;

    // ---------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        setContentView(R.layout.activity_main);
        // If the locale has no country, the TW and HK branches below do not apply.
        m_strOSCountryCode = getResources().getConfiguration().locale.getCountry();

        lblAppName = (TextView) findViewById(R.id.lblAppName);
        lblNameServer = (TextView) findViewById(R.id.lblNameServer);
        // The name label and btnAdd start hidden; switch_page decides btnAdd's visibility from
        // then on.
        lblNameServer.setVisibility(View.GONE);
        ivStatus = (ImageView) findViewById(R.id.ivStatus);
        pgRunning = (ProgressBar) findViewById(R.id.pgRunning);
        btnMenu = (ImageButton) findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(btnClickListener);
        btnAdd = (ImageButton) findViewById(R.id.btnAdd);
        btnAdd.setVisibility(View.GONE);
        btnAdd.setOnClickListener(btnClickListener);

        linearBack = (LinearLayout) findViewById(R.id.linearBack);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivIcon = (ImageView) findViewById(R.id.ivIcon);
        ivBack.setOnClickListener(btnClickListener);
        ivIcon.setOnClickListener(btnClickListener);

        lblNameServer.setText(Common.read_name(Activity_Main.this));

        pgRunning.setVisibility(View.GONE);

        m_lv_Control = (ListView) findViewById(R.id.lv_Control);
        // Both adapters wrap the shared Common lists, not copies made here, and are handed
        // handler_general. Every later change to those lists in this class is followed by
        // notifyDataSetChanged on the matching adapter.
        m_adapterControl = new Adapter_Control(Activity_Main.this, R.layout.item_control, Common.g_lstItem_Control, handler_general);
        m_lv_Control.setAdapter(m_adapterControl);

        m_lv_Schedule = (ListView) findViewById(R.id.lv_Schedule);
        m_adapterSchedule = new Adapter_Schedule(Activity_Main.this, R.layout.item_schedule, Common.g_lstItem_Schedule, handler_general);
        m_lv_Schedule.setAdapter(m_adapterSchedule);
        // The schedule list and settings layout start INVISIBLE; switch_page later toggles the
        // three page views between VISIBLE and INVISIBLE.
        m_lv_Schedule.setVisibility(View.INVISIBLE);

        m_rl_NddMore = (RelativeLayout) findViewById(R.id.layout_nddmore);
        m_rl_NddMore.setVisibility(View.INVISIBLE);
        layoutNddMore = (LinearLayout) findViewById(R.id.layoutNddMore);
        layoutNddMore.setVisibility(View.VISIBLE);
        layoutWiFi = (LinearLayout) findViewById(R.id.layoutWiFi);
        layoutWiFi.setVisibility(View.GONE);

        btn_Back = (Button) findViewById(R.id.btn_Back);
        btn_Back.setOnClickListener(btnClickListener);
        btn_Next = (Button) findViewById(R.id.btn_Next);
        btn_Next.setOnClickListener(btnClickListener);
        btn_Other = (Button) findViewById(R.id.btn_Other);
        btn_Other.setVisibility(View.GONE);
        btn_Other.setOnClickListener(btnClickListener);

        llDevideLine1 = (LinearLayout) findViewById(R.id.llDevideLine1);
        llDevideLine1.setVisibility(View.GONE);
        llDevideLine2 = (LinearLayout) findViewById(R.id.llDevideLine2);

        // Replaces the btnClickListener set a few lines above. A tap on btnAdd therefore opens the
        // add-schedule dialog and never reaches the btnAdd branch of btnClickListener.
        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LayoutInflater inflater = LayoutInflater.from(Activity_Main.this);
                // Inflated with a null parent; AlertDialog.setView attaches it.
                final View dialogView = inflater.inflate(R.layout.dialog_schedule, null);
                final EditText textTime = (EditText) dialogView.findViewById(R.id.textTime);
                textTime.setText("00:00");
                final CheckBox chkSun = (CheckBox) dialogView.findViewById(R.id.chkSun);
                final CheckBox chkMon = (CheckBox) dialogView.findViewById(R.id.chkMon);
                final CheckBox chkTue = (CheckBox) dialogView.findViewById(R.id.chkTue);
                final CheckBox chkWed = (CheckBox) dialogView.findViewById(R.id.chkWed);
                final CheckBox chkThu = (CheckBox) dialogView.findViewById(R.id.chkThu);
                final CheckBox chkFri = (CheckBox) dialogView.findViewById(R.id.chkFri);
                final CheckBox chkSat = (CheckBox) dialogView.findViewById(R.id.chkSat);

                AlertDialog.Builder build = new AlertDialog.Builder(Activity_Main.this);
                build.setTitle(getString(R.string.AddSchedule))
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Days become a string of digits in checkbox order, Sunday 0 to
                                // Saturday 6; Monday, Wednesday and Friday checked gives 135. With
                                // no box checked the string is empty and is still sent.
                                String strDays = "";
                                strDays += (chkSun.isChecked() ? "0" : "");
                                strDays += (chkMon.isChecked() ? "1" : "");
                                strDays += (chkTue.isChecked() ? "2" : "");
                                strDays += (chkWed.isChecked() ? "3" : "");
                                strDays += (chkThu.isChecked() ? "4" : "");
                                strDays += (chkFri.isChecked() ? "5" : "");
                                strDays += (chkSat.isChecked() ? "6" : "");
                                Message newMsg = new Message();
                                newMsg.what = Common.MSG_ADD_SCHEDULE;
                                // Payload is time;days, for example 07:30;135. The
                                // MSG_ADD_SCHEDULE branch of handler_general parses it, and the
                                // time text is only checked there.
                                newMsg.obj = textTime.getText().toString() + ";" + strDays;
                                handler_general.sendMessage(newMsg);

                                // Both dialog buttons hide the soft keyboard through the dialog
                                // view's window token when the dialog closes.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
                            }
                        })
                        .show();
            }
        });

        Common.strWiFI_pwd_lastKnown = "";

        // For settings
        textCountry = (TextView) findViewById(R.id.textCountry);
        textHourFormat = (TextView) findViewById(R.id.textHourFormat);
        textTempIdx = (TextView) findViewById(R.id.textTempIdx);
        textAirIdx = (TextView) findViewById(R.id.textAirIdx);
        textUVIdx = (TextView) findViewById(R.id.textUVIdx);
        chkHourFormat12 = (CheckBox) findViewById(R.id.chkHourFormat12);
        chkHourFormat12.setOnCheckedChangeListener(chkChangedListener);
        chkHourFormat24 = (CheckBox) findViewById(R.id.chkHourFormat24);
        chkHourFormat24.setOnCheckedChangeListener(chkChangedListener);
        chkTempIdxC = (CheckBox) findViewById(R.id.chkTempIdxC);
        chkTempIdxC.setOnCheckedChangeListener(chkChangedListener);
        chkTempIdxF = (CheckBox) findViewById(R.id.chkTempIdxF);
        chkTempIdxF.setOnCheckedChangeListener(chkChangedListener);
        chkAirIdxAQI = (CheckBox) findViewById(R.id.chkAirIdxAQI);
        chkAirIdxAQI.setOnCheckedChangeListener(chkChangedListener);
        chkAirIdxPM25 = (CheckBox) findViewById(R.id.chkAirIdxPM25);
        chkAirIdxPM25.setOnCheckedChangeListener(chkChangedListener);
        chkAirIdxAQHI = (CheckBox) findViewById(R.id.chkAirIdxAQHI);
        chkAirIdxAQHI.setOnCheckedChangeListener(chkChangedListener);
        chkUVIdxUV = (CheckBox) findViewById(R.id.chkUVIdxUV);
        chkUVIdxUV.setOnCheckedChangeListener(chkChangedListener);

        // Defaults are applied after the listeners are attached, so chkChangedListener runs for
        // each one. Its exclusion rules leave 24-hour, Celsius, PM2.5, AQHI and UV checked.
        chkHourFormat12.setChecked(false);
        chkHourFormat24.setChecked(true);
        chkTempIdxC.setChecked(true);
        chkTempIdxF.setChecked(false);
        chkAirIdxAQI.setChecked(false);
        chkAirIdxPM25.setChecked(true);
        chkAirIdxAQHI.setChecked(true);
        chkUVIdxUV.setChecked(true);

        // TW shows PM2.5 and AQI. HK shows only AQHI and disables the UV box. Any other locale
        // keeps the layout's own visibility. The same rule is repeated in the spinner listener and
        // in switch_page.
        if (m_strOSCountryCode.equals("TW")) {
            chkAirIdxPM25.setVisibility(View.VISIBLE);
            chkAirIdxAQI.setVisibility(View.VISIBLE);
            chkAirIdxAQHI.setVisibility(View.GONE);
        } else if (m_strOSCountryCode.equals("HK")) {
            chkAirIdxPM25.setVisibility(View.GONE);
            chkAirIdxAQI.setVisibility(View.GONE);
            chkAirIdxAQHI.setVisibility(View.VISIBLE);

            chkUVIdxUV.setEnabled(false);
        }

        buildCountryList();
        spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
        ArrayAdapter<String> adapter_country = new ArrayAdapter<String>(Activity_Main.this, android.R.layout.simple_spinner_dropdown_item, listCountry);
        adapter_country.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(adapter_country);
        // Choosing a country re-applies the TW and HK checkbox visibility, using the code that
        // getCountry pulls from the entry's parentheses. Other countries leave visibility as it
        // was.
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = parent.getItemAtPosition(position).toString();
                Log.i(TAG, "selected=" + selected);

                String title = getCountry(selected);
                Log.i(TAG, "selected=" + title);
                if (title.equals("TW")) {
                    chkAirIdxPM25.setVisibility(View.VISIBLE);
                    chkAirIdxAQI.setVisibility(View.VISIBLE);
                    chkAirIdxAQHI.setVisibility(View.GONE);
                } else if (title.equals("HK")) {
                    chkAirIdxPM25.setVisibility(View.GONE);
                    chkAirIdxAQI.setVisibility(View.GONE);
                    chkAirIdxAQHI.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Preselects the first entry whose text contains the locale code in parentheses, such as
        // (TW). With no match the spinner stays on its first entry.
        for (int i = 0; i < listCountry.size(); i++) {
            if (listCountry.get(i).contains("(" + m_strOSCountryCode + ")")) {
                spinnerCountry.setSelection(i);
                break;
            }
        }

        buildTimeZoneList();
        spinnerTimeZone = (Spinner) findViewById(R.id.spinnerTimeZone);
        ArrayAdapter<String> adapter_timezone = new ArrayAdapter<String>(Activity_Main.this, android.R.layout.simple_spinner_dropdown_item, listTZ);
        adapter_timezone.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTimeZone.setAdapter(adapter_timezone);

        // Preselects the first entry that starts with the default zone id. Entries follow the "id,
        // name (offset)" form built by buildTimeZoneList.
        TimeZone tz = TimeZone.getDefault();
        for (int i = 0; i < listTZ.size(); i++) {
            if (listTZ.get(i).startsWith(tz.getID())) {
                spinnerTimeZone.setSelection(i);
                break;
            }
        }

        chkWiFiDifferent = (CheckBox) findViewById(R.id.chkWiFiDifferent);
        chkWiFiDifferent.setOnCheckedChangeListener(chkChangedListener);

        textWiFiSSID_different = (TextView) findViewById(R.id.textWiFiSSID_different);
        editWiFiSSID_different = (EditText) findViewById(R.id.editWiFiSSID_different);
        textWiFiPassword_different = (TextView) findViewById(R.id.textWiFiPassword_different);
        editWiFiPassword_different = (EditText) findViewById(R.id.editWiFiPassword_different);
        textDifferentWiFi_reminder = (TextView) findViewById(R.id.textDifferentWiFi_reminder);

        // The alternate Wi-Fi fields start hidden and disabled; chkChangedListener toggles them
        // together with chkWiFiDifferent.
        chkWiFiDifferent.setChecked(false);
        editWiFiSSID_different.setEnabled(false);
        editWiFiPassword_different.setEnabled(false);

        textWiFiSSID_different.setVisibility(View.GONE);
        textWiFiPassword_different.setVisibility(View.GONE);
        editWiFiSSID_different.setVisibility(View.GONE);
        editWiFiPassword_different.setVisibility(View.GONE);
        textDifferentWiFi_reminder.setVisibility(View.GONE);
    }

    // ---------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    // ---------------------------------------------------
    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart()");
    }

    // ---------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // When Common.g_bRunningAPP is false, it is set to true and the activity finishes at once,
        // before reading configuration or touching the service.
        if (!Common.g_bRunningAPP) {
            Common.g_bRunningAPP = true;
            finish();
            return;
        }

        // Reloads the selected unit's model, MAC and attribute into Common on every resume.
        // switch_page and every publish below read those values.
        Common.read_conf(Activity_Main.this);
        Log.i(TAG, "g_strHB_model=" + Common.g_strHB_model + ", mac=" + Common.g_strHB_mac + ", attr=" + Common.g_strHB_attribute);

        // Outside debug mode the UV row is hidden. switch_page applies its own per-page rule when
        // the settings page opens.
        show_debug_ui(Common.g_bDebugMode);
        if (Common.g_bDebugMode) {
            textUVIdx.setVisibility(View.VISIBLE);
            chkUVIdxUV.setVisibility(View.VISIBLE);
        } else {
            textUVIdx.setVisibility(View.GONE);
            chkUVIdxUV.setVisibility(View.GONE);
        }

        // Uses the application context for the Wi-Fi service; MyReceiver reads the connected SSID
        // through it.
        wifiManager = (WifiManager) Activity_Main.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        thredshold_W = screenWidth / 5;

        Common.g_bRunningService = true;

        // When the check by service name says MyService is not running, start_service starts it,
        // binds it and registers the receiver.
        if (!Common.isServiceRunning(this, Common.SERVICE_NAME)) {
            start_service();
        } else {
            if (!Common.g_bRunningService) {
                if (Common.isServiceRunning(this, Common.SERVICE_NAME)) {
                    Common.g_bRunningService = true;
                    Common.save_running_status(this, Common.g_bRunningService);
                }
            }
        }

        // Greys the status icon and disables every control item until the unit answers. The DATA
        // branch of handler_general later re-enables them and turns the icon blue.
        if (Common.g_bRunningService) {
            handler_general.sendEmptyMessage(Common.MESSAGE_GREY_WAITING);
            disable_control();
            // With no service reference yet, binding delivers one to serviceConnection_mine, which
            // sends the first queries. Otherwise the existing service gets this activity's handler
            // again.
            if (Common.g_my_service == null) {
                Intent intent = new Intent(Activity_Main.this, MyService.class);
                Log.i(TAG, "bindService()");
                bindService(intent, serviceConnection_mine, Context.BIND_AUTO_CREATE);

                IntentFilter filter_self = new IntentFilter(getApplicationContext().getPackageName());
                registerReceiver(my_receiver, filter_self);
            } else {
                Common.g_my_service.set_handler_main(handler_general);

                if (Common.g_nActivity == Common.ACTIVITY_MAIN) {
                    // Polls every 5 seconds on a background thread until the MQTT client is
                    // connected, then publishes who_is_online once. It also stops when the
                    // activity is destroyed, so it outlives the screen by at most one sleep.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                            while (!isDestroyed()) {
                                if (Common.g_my_service != null && Common.g_my_service.mqtt_isConnected()) {
                                    // The target field is empty. The answer returns as
                                    // MESSAGE_MQTT_RECEIVED text starting with
                                    // MB102_NDD1;DATA;;WHO_IS_ONLINE=.
                                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "QUERY;" + _strMB102_SN + ";" + ";who_is_online");
                                    break;
                                }
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                }
                            }

                            Log.i(TAG, "(mqtt is connected, sent who_is_online and exit runnable)");
                        }
                    }).start();
                }
            }
        } else {
            ivStatus.setVisibility(View.GONE);
        }

        // Re-applies the stored page, which also refreshes the title from the configuration just
        // read.
        switch_page(m_nPage);

        // With no stored unit MAC, this overrides whatever title switch_page chose.
        if (Common.g_strHB_mac.equals("")) {
            lblAppName.setText(getString(R.string.app_name));
        }

        // If the saved state marks the search screen as current, it is opened again on top of this
        // one.
        if (Common.g_nActivity == Common.ACTIVITY_SEARCH) {
            Intent intent = new Intent();
            intent.setClass(Activity_Main.this, Activity_Search.class);
            startActivity(intent);
        }
    }

    // ---------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // Persists Common's configuration on every pause, matching the read_conf call in onResume.
        Common.save_conf(Activity_Main.this);
    }

    // ---------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    // ---------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        // With always-receive-event on, MyService keeps running: the activity only unbinds,
        // unregisters and detaches its handler. Otherwise the service is stopped. Each call is
        // wrapped because unbinding or unregistering something not bound or registered throws
        // IllegalArgumentException.
        if (Common.g_bAlwaysReceiveEvent) {
            try {
                Activity_Main.this.unbindService(serviceConnection_mine);
            } catch (Exception e) {
                Log.e(TAG, "onDestroy() -1, e=" + e.getMessage());
            }

            try {
                Activity_Main.this.unregisterReceiver(my_receiver);
            } catch (Exception e) {
                Log.e(TAG, "onDestroy() -2, e=" + e.getMessage());
            }

            if (Common.g_my_service != null) {
                // Detaches handler_general from the service, the counterpart of the
                // set_handler_main calls made on bind and on resume.
                Common.g_my_service.clear_handler_main();
            }
        } else {
            stop_service();
        }
    }

    /**
     * Shows one page by toggling the control list, schedule list and settings layout. It also sets
     * the title and header buttons and records the page in m_nPage. A number that matches no page
     * changes nothing.
     */
    void switch_page(int page) {
        if (page == PAGE_STATUS) {
            Log.i(TAG, "page - change to status");
            m_nPage = PAGE_STATUS;
            if (Common.g_strHB_model.equals("")) {
                lblAppName.setText(getString(R.string.app_name));
            } else {
                // Title is the model plus Common.g_strHB_mac from index 8 onward. A stored value
                // shorter than eight characters would throw StringIndexOutOfBoundsException here.
                lblAppName.setText(Common.g_strHB_model + (!Common.g_strHB_mac.equals("") ? "-" + Common.g_strHB_mac.substring(8) : ""));
            }
            ivStatus.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.GONE);
            btnMenu.setVisibility(View.VISIBLE);
            m_lv_Control.setVisibility(View.VISIBLE);
            m_lv_Schedule.setVisibility(View.INVISIBLE);
            m_rl_NddMore.setVisibility(View.INVISIBLE);
        } else if (page == PAGE_SCHEDULE) {
            Log.i(TAG, "page - change to schedule");
            m_nPage = PAGE_SCHEDULE;
            lblAppName.setText(getString(R.string.Schedule));
            ivStatus.setVisibility(View.GONE);
            btnAdd.setVisibility(View.VISIBLE);
            btnMenu.setVisibility(View.GONE);
            m_lv_Control.setVisibility(View.INVISIBLE);
            m_lv_Schedule.setVisibility(View.VISIBLE);
            m_rl_NddMore.setVisibility(View.INVISIBLE);
        } else if (page == PAGE_SETTINGS_NDDMORE) {
            Log.i(TAG, "page - change to setting/nddmore");
            m_nPage = PAGE_SETTINGS_NDDMORE;
            lblAppName.setText(getString(R.string.Settings));
            ivStatus.setVisibility(View.GONE);
            btnAdd.setVisibility(View.GONE);
            btnMenu.setVisibility(View.GONE);
            m_lv_Control.setVisibility(View.INVISIBLE);
            m_lv_Schedule.setVisibility(View.INVISIBLE);
            m_rl_NddMore.setVisibility(View.VISIBLE);
            layoutNddMore.setVisibility(View.VISIBLE);
            layoutWiFi.setVisibility(View.GONE);
            btn_Back.setText(R.string.Cancel);
            btn_Back.setEnabled(true);
            // For WiFi units btn_Next leads on to the Wi-Fi page after the CONFIG reply; for NBIoT
            // it is the final OK. Any other attribute keeps the label from the previous call.
            if (Common.g_strHB_attribute.equals("WiFi")) {
                btn_Next.setText(R.string.Next);
            } else if (Common.g_strHB_attribute.equals("NBIoT")) {
                btn_Next.setText(R.string.OK);
            }
            btn_Next.setEnabled(true);

            // Debug mode shows every setting row, with the air-index boxes following the TW and HK
            // rule. Normal mode shows only the hour format.
            if (Common.g_bDebugMode) {
                textCountry.setVisibility(View.VISIBLE);
                spinnerCountry.setVisibility(View.VISIBLE);
                textHourFormat.setVisibility(View.VISIBLE);
                chkHourFormat12.setVisibility(View.VISIBLE);
                chkHourFormat24.setVisibility(View.VISIBLE);
                textTempIdx.setVisibility(View.VISIBLE);
                chkTempIdxC.setVisibility(View.VISIBLE);
                chkTempIdxF.setVisibility(View.VISIBLE);
                textAirIdx.setVisibility(View.VISIBLE);
                textUVIdx.setVisibility(View.VISIBLE);
                chkUVIdxUV.setVisibility(View.VISIBLE);
                if (m_strOSCountryCode.equals("TW")) {
                    chkAirIdxPM25.setVisibility(View.VISIBLE);
                    chkAirIdxAQI.setVisibility(View.VISIBLE);
                    chkAirIdxAQHI.setVisibility(View.GONE);
                } else if (m_strOSCountryCode.equals("HK")) {
                    chkAirIdxPM25.setVisibility(View.GONE);
                    chkAirIdxAQI.setVisibility(View.GONE);
                    chkAirIdxAQHI.setVisibility(View.VISIBLE);

                    chkUVIdxUV.setEnabled(false);
                }
            } else {
                textCountry.setVisibility(View.GONE);
                spinnerCountry.setVisibility(View.GONE);
                textHourFormat.setVisibility(View.VISIBLE);
                chkHourFormat12.setVisibility(View.VISIBLE);
                chkHourFormat24.setVisibility(View.VISIBLE);
                textTempIdx.setVisibility(View.GONE);
                chkTempIdxC.setVisibility(View.GONE);
                chkTempIdxF.setVisibility(View.GONE);
                textAirIdx.setVisibility(View.GONE);
                chkAirIdxAQI.setVisibility(View.GONE);
                chkAirIdxPM25.setVisibility(View.GONE);
                chkAirIdxAQHI.setVisibility(View.GONE);
                textUVIdx.setVisibility(View.GONE);
                chkUVIdxUV.setVisibility(View.GONE);
            }
        } else if (page == PAGE_SETTINGS_WIFI) {
            Log.i(TAG, "page - change to setting/wifi");
            m_nPage = PAGE_SETTINGS_WIFI;
            lblAppName.setText(getString(R.string.Settings));
            ivStatus.setVisibility(View.GONE);
            btnAdd.setVisibility(View.GONE);
            btnMenu.setVisibility(View.GONE);
            m_lv_Control.setVisibility(View.INVISIBLE);
            m_lv_Schedule.setVisibility(View.INVISIBLE);
            m_rl_NddMore.setVisibility(View.VISIBLE);
            layoutNddMore.setVisibility(View.GONE);
            layoutWiFi.setVisibility(View.VISIBLE);
            // From the Wi-Fi page, btn_Back returns to the first settings page, not to the status
            // page.
            btn_Back.setText(R.string.Back);
            btn_Back.setEnabled(true);
            btn_Next.setText(R.string.OK);
            btn_Next.setEnabled(true);
        }
    }

    /**
     * Uses reflection to reach PopupMenu's private mPopup helper and call its
     * setForceShowIcon(true), so menu items draw their icons. Any failure along the way is caught
     * and logged, and the menu then shows without icons.
     */
    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "error=" + e.getMessage());
        }
    }

    /**
     * One listener for the header icons, the menu button and the settings buttons. The branch
     * depends on which view was clicked and, for btn_Back and btn_Next, on m_nPage.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {

        public void onClick(final View v) {

            if (v == ivBack || v == ivIcon) {
                // Shows a grey press highlight on the back area, then acts 500 ms later on the
                // main thread. Each page's branch posts MESSAGE_RESET_BACK_BUTTON to clear it.
                linearBack.setBackgroundColor(Color.LTGRAY);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // On the status page the back icon opens Activity_Search; on any other
                            // page it returns to the status page.
                            if (m_nPage == PAGE_STATUS) {
                                Intent intent = new Intent();
                                intent.setClass(Activity_Main.this, Activity_Search.class);
                                startActivity(intent);

                                handler_general.sendEmptyMessage(MESSAGE_RESET_BACK_BUTTON);
                            } else if (m_nPage == PAGE_SCHEDULE) {
                                handler_general.sendEmptyMessage(MESSAGE_RESET_BACK_BUTTON);
                                handler_general.sendEmptyMessage(MESSAGE_CHANGE_PAGE_TO_CONTROL);
                            } else if (m_nPage == PAGE_SETTINGS_NDDMORE || m_nPage == PAGE_SETTINGS_WIFI) {
                                handler_general.sendEmptyMessage(MESSAGE_RESET_BACK_BUTTON);
                                handler_general.sendEmptyMessage(MESSAGE_CHANGE_PAGE_TO_CONTROL);
                            }
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                }, 500);
            } else if (v == btnAdd) {
                Log.i(TAG, "Add");
            } else if (v == btnMenu) {
                m_menu = new PopupMenu(Activity_Main.this, v);
                m_menu.getMenuInflater().inflate(R.menu.main, m_menu.getMenu());
                // Hides menu positions 0 to 4, leaving the item at MENU_ABOUT as the one visible
                // entry when the menu follows that order.
                m_menu.getMenu().getItem(MENU_ADD_DEVICE).setVisible(false);
                m_menu.getMenu().getItem(MENU_ADD_SIM_CARD).setVisible(false);
                m_menu.getMenu().getItem(MENU_TEST1).setVisible(false);
                m_menu.getMenu().getItem(MENU_ALWAYS_RECEIVE_EVENT).setVisible(false);
                m_menu.getMenu().getItem(MENU_CHANGE_EVENT_MESSAGE).setVisible(false);
                setForceShowIcon(m_menu);
                m_menu.setOnMenuItemClickListener(listener_menu);
                m_menu.show();
            } else if (v == btn_Back && m_nPage == PAGE_SETTINGS_NDDMORE) {
                switch_page(PAGE_STATUS);
            } else if (v == btn_Back && m_nPage == PAGE_SETTINGS_WIFI) {
                switch_page(PAGE_SETTINGS_NDDMORE);
            } else if (v == btn_Other) {
            } else if (v == btn_Next && m_nPage == PAGE_SETTINGS_NDDMORE) {
                // Builds one CONFIG message from the form. The zone offset is the number inside
                // the entry's parentheses: (+8) gives 8 and (-5) gives -5. An entry without '('
                // makes substring throw.
                Log.i(TAG, "selected=" + spinnerTimeZone.getSelectedItem());
                String tz_selected = spinnerTimeZone.getSelectedItem().toString();
                String tmp = tz_selected.substring(TextUtils.indexOf(tz_selected, "("), tz_selected.length());
                int nZoneTiming = Integer.parseInt(tmp.replace("(", "").replace(")", "").replace("+", ""));

                String country = getCountry(spinnerCountry.getSelectedItem().toString());

                // Hour stays -1 when both hour boxes are clear. The temperature and UV values fall
                // back to off when neither box is checked.
                int nHr = -1;
                String strTempIdx = "";
                String strAirIdx = "";
                String strUVIdx = "";

                if (chkHourFormat12.isChecked()) {
                    nHr = 12;
                } else if (chkHourFormat24.isChecked()) {
                    nHr = 24;
                }

                if (chkTempIdxC.isChecked()) {
                    strTempIdx = "C";
                } else if (chkTempIdxF.isChecked()) {
                    strTempIdx = "F";
                } else {
                    strTempIdx = "off";
                }

                // The air index depends on the chosen country. TW sends aqi if that box is
                // checked, else pm25, else off. HK sends aqhi or off. Any other country sends an
                // empty airidx value.
                if (country.equals("TW")) {
                    if (chkAirIdxAQI.isChecked()) {
                        strAirIdx = "aqi";
                    } else if (chkAirIdxPM25.isChecked()) {
                        strAirIdx = "pm25";
                    } else {
                        strAirIdx = "off";
                    }
                } else if (country.equals("HK")) {
                    if (chkAirIdxAQHI.isChecked()) {
                        strAirIdx = "aqhi";
                    } else {
                        strAirIdx = "off";
                    }
                }

                if (chkUVIdxUV.isChecked()) {
                    strUVIdx = "uv";
                } else {
                    strUVIdx = "off";
                }

                Log.i(TAG, "hour=" + nHr + ",tempidx=" + strTempIdx + ",airidx=" + strAirIdx + ",uvidx=" + strUVIdx + ",tzone=" + nZoneTiming + ",country=" + country);

                String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                // Example payload: MB102_NDD1;CONFIG;<id>;<Common.g_strHB_mac upper-cased, colons
                // removed>;hour=24,tempidx=C,airidx=pm25,uvidx=uv,tzone=8,country=TW.
                // Common.g_my_service must already be set.
                Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONFIG;" + _strMB102_SN + ";" + Common.g_strHB_mac.replaceAll(":", "").toUpperCase()
                        + ";hour=" + nHr + ",tempidx=" + strTempIdx + ",airidx=" + strAirIdx + ",uvidx=" + strUVIdx + ",tzone=" + nZoneTiming + ",country=" + country);
                // The page stays put and btn_Next stays disabled until handler_general sees
                // MB102_NDD1;CONFIG;OK while bWaiting_CONFIG_OK is set.
                btn_Next.setEnabled(false);
                bWaiting_CONFIG_OK = true;
            } else if (v == btn_Next && m_nPage == PAGE_SETTINGS_WIFI) {
                Log.i(TAG, "wifi_diff=" + (chkWiFiDifferent.isChecked() ? "yes" : "no") + ", ssid=" + editWiFiSSID_different.getText().toString() + ", pwd=***");

                // A message is sent only when a different network is requested. A blank SSID shows
                // a toast and stays on the page. Leaving the box unchecked returns to the status
                // page without publishing.
                if (chkWiFiDifferent.isChecked()) {
                    if (editWiFiSSID_different.getText().toString().equals("")) {
                        Toast.makeText(Activity_Main.this, getString(R.string.WiFi_ssid_cant_not_be_blank), Toast.LENGTH_LONG).show();
                    } else {
                        String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                        // SSID and password are sent as typed, and the password may be empty.
                        Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONFIG;" + _strMB102_SN + ";" + Common.g_strHB_mac.replaceAll(":", "").toUpperCase()
                                + ";wifissid=" + editWiFiSSID_different.getText().toString() + ",wifipwd=" + editWiFiPassword_different.getText().toString()
                        );
                        btn_Next.setEnabled(false);
                        bWaiting_CONFIG_OK = true;
                    }
                } else {
                    switch_page(PAGE_STATUS);
                }
            }
        }
    };

    /**
     * About opens show_info. The always-receive-event item flips the global flag, shows it as a
     * check mark and saves it; onDestroy reads that flag to decide whether to stop the service.
     * Returning true marks every click as handled.
     */
    private PopupMenu.OnMenuItemClickListener listener_menu = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            if (item.getItemId() == R.id.menu_about) {
                show_info();
            } else if (item.getItemId() == R.id.menu_always_receive_event) {
                Common.g_bAlwaysReceiveEvent = !Common.g_bAlwaysReceiveEvent;
                item.setChecked(Common.g_bAlwaysReceiveEvent);
                Common.save_alwaysReceiveEvent(Activity_Main.this, Common.g_bAlwaysReceiveEvent);
            }
            return true;
        }
    };

    /**
     * Times of the last three taps on the About text, oldest first, shifted along on each tap.
     */
    private long m_lClick1 = 0, m_lClick2 = 0, m_lClick3 = 0;
    private void show_info() {
        int versionCode = 0;
        String versionName = "";
        String strMessageNormal, strMessageDebug;
        try {
            PackageInfo info = Activity_Main.this.getPackageManager().getPackageInfo(Activity_Main.this.getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
            strMessageNormal = getString(R.string.lblVersion) + ": " + versionName + " (build " + versionCode + ")\n\n" + getString(R.string.lblCopyright);
        } catch (Exception e) {
            strMessageNormal = getString(R.string.lblCopyright);
        }
        strMessageDebug = strMessageNormal + "\n\n" + getString(R.string.Now_in_debug_mode);
        // Converts the dimension back to dp and truncates it, then applies it as sp; 48 px at
        // density 3.0 gives 16.
        String strSize = "" + (int) (getResources().getDimension(R.dimen.AboutFontSize) / getResources().getDisplayMetrics().density);
        final TextView txtAbout = new TextView(Activity_Main.this);
        txtAbout.setText(Common.g_bDebugMode ? strMessageDebug : strMessageNormal);
        txtAbout.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(strSize));
        final String strMessageNormal2 = strMessageNormal;
        // three taps within two seconds toggle debug mode
        txtAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap shifts the window along. When the newest tap is under 2000 ms after the
                // one two taps earlier, debug mode flips. A fourth quick tap flips it again, since
                // the window keeps sliding.
                m_lClick1 = m_lClick2;
                m_lClick2 = m_lClick3;
                m_lClick3 = System.currentTimeMillis();
                if (m_lClick3 - m_lClick1 < 2000) {
                    if (Common.g_bDebugMode) {
                        Common.g_bDebugMode = false;
                        show_debug_ui(false);
                    } else {
                        Common.g_bDebugMode = true;
                        show_debug_ui(true);
                    }
                    txtAbout.setText(Common.g_bDebugMode ? strMessageDebug : strMessageNormal2);
                    txtAbout.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(strSize));
                }
            }
        });
        final AlertDialog.Builder aboutDialog = new AlertDialog.Builder(Activity_Main.this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getString(R.string.app_name))
                .setView(txtAbout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        aboutDialog.show();

        // Margins are set after show() because the TextView only has layout parameters once the
        // dialog has added it to its layout. The values are 15 dp left and right and 10 dp bottom.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) txtAbout.getLayoutParams();
        lp.setMargins(Common.convert_dp_to_pixel(Activity_Main.this, 15), Common.convert_dp_to_pixel(Activity_Main.this, 0), Common.convert_dp_to_pixel(Activity_Main.this, 15), Common.convert_dp_to_pixel(Activity_Main.this, 10));
    }

    /**
     * Receives the MyService binder requested in start_service or onResume and publishes it
     * through Common.g_my_service, which every publish path uses.
     */
    private ServiceConnection serviceConnection_mine = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected() ");
            Common.g_my_service = ((MyService.thisBinder) service).getService();
            Common.g_my_service.set_handler_main(handler_general);
            // Control items stay disabled until the first DATA reply reaches handler_general.
            Common.g_my_service.disable_control();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                    while (!isDestroyed()) {
                        if (Common.g_my_service != null && Common.g_my_service.mqtt_isConnected()) {
                            Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "QUERY;" + _strMB102_SN + ";" + ";who_is_online");
                            // For SAS units the schedule list is cleared before asking for SCH,
                            // because each SCH reply only adds an entry whose id is not already
                            // listed.
                            if (Common.g_strHB_model.equals("SAS")) {
                                Common.g_lstItem_Schedule.clear();
                                Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "QUERY;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";SCH");
                            }
                            break;
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                        }
                    }
                    Log.i(TAG, "(mqtt is connected, sent who_is_online and exit runnable)");
                }
            }).start();
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected()");

            // Cleared so that onResume binds again the next time it runs.
            Common.g_my_service = null;
        }
    };

    /**
     * Single dispatcher, created with the looper of the thread that builds the activity, for local
     * UI events and for MQTT text passed on by the service. msg.obj is cast to String, and null
     * becomes an empty string.
     */
    public Handler handler_general = new Handler() {
        public void handleMessage(Message msg) {
            int nWhat = msg.what;
            String strMessage = (String) msg.obj;
            if (strMessage == null) {
                strMessage = "";
            }

            Log.i(TAG, "handler_general, received : what=" + nWhat + ", obj=" + strMessage);

            // Checked on its own, before the else-if chain below.
            if (nWhat == MESSAGE_RESET_BACK_BUTTON) {
                Log.i(TAG, "MESSAGE_RESET_BACK_BUTTON");
                linearBack.setBackgroundColor(Color.TRANSPARENT);
            }

            if (nWhat == MESSAGE_CHANGE_PAGE_TO_CONTROL) {
                Log.i(TAG, "MESSAGE_CHANGE_PAGE_TO_CONTROL");
                switch_page(PAGE_STATUS);
            } else if (nWhat == Common.MESSAGE_REFRESH_CONTROL) {
                Log.i(TAG, "MESSAGE_REFRESH_CONTROL");
                m_adapterControl.notifyDataSetChanged();
            } else if (nWhat == Common.MESSAGE_GREY_WAITING) {
                Log.i(TAG, "MESSAGE_GREY_WAITING");
                ivStatus.setImageResource(R.drawable.ic_grey_waiting);
                if (m_nPage == PAGE_STATUS) {
                    ivStatus.setVisibility(View.VISIBLE);
                    pgRunning.setVisibility(View.GONE);
                }
            } else if (nWhat == Common.MESSAGE_BLUE_OK) {
                Log.i(TAG, "MESSAGE_BLUE_OK");
                ivStatus.setImageResource(R.drawable.ic_blue_ok);
                if (m_nPage == PAGE_STATUS) {
                    ivStatus.setVisibility(View.VISIBLE);
                    pgRunning.setVisibility(View.GONE);
                }
            } else if (nWhat == Common.MESSAGE_RED_QUESTION) {
                Log.i(TAG, "MESSAGE_RED_QUESTION");
                ivStatus.setImageResource(R.drawable.ic_red_question);
                if (m_nPage == PAGE_STATUS) {
                    ivStatus.setVisibility(View.VISIBLE);
                    pgRunning.setVisibility(View.GONE);
                }
            } else if (nWhat == Common.MESSAGE_GREY_NA) {
                Log.i(TAG, "MESSAGE_GREY_NA");
                ivStatus.setImageResource(R.drawable.ic_radio_button_unchecked_dgrey_24dp);
                if (m_nPage == PAGE_STATUS) {
                    ivStatus.setVisibility(View.VISIBLE);
                    pgRunning.setVisibility(View.GONE);
                }
            } else if (nWhat == Common.CONTROL_DO_ON) {
                Log.i(TAG, "CONTROL_DO_ON, arg1=" + msg.arg1);
                int idx = msg.arg1;
                if (Common.g_strHB_model.equals("SAS") && idx == DEVNUM_SAS_ACSWITCH) {
                    String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONTROL;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";AC=1");
                } else if (Common.g_strHB_model.equals("ASIO-025") && idx == DEVNUM_ASIO025_DO) {
                    String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONTROL;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";DO2=ON");
                }
            } else if (nWhat == Common.CONTROL_DO_OFF) {
                Log.i(TAG, "CONTROL_DO_OFF, arg1=" + msg.arg1);
                int idx = msg.arg1;
                if (Common.g_strHB_model.equals("SAS") && idx == DEVNUM_SAS_ACSWITCH) {
                    String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONTROL;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";AC=0");
                } else if (Common.g_strHB_model.equals("ASIO-025") && idx == DEVNUM_ASIO025_DO) {
                    String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONTROL;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";DO2=OFF");
                }
            } else if (nWhat == Common.CONTROL_TO_SEND) {
                Log.i(TAG, "CONTROL_TO_SEND, arg1=" + msg.arg1 + ", para=[" + strMessage + "]");
                // For CONTROL_TO_SEND and CONTROL_MORE, msg.arg1 is turned into a list position
                // and compared with the positions of known device numbers.
                int idx = Common.find_Item_Control(msg.arg1);
                Log.i(TAG, "idx=" + idx);

                int idx_song = Common.find_Item_Control(DEVNUM_ASIO025_SONG);
                int idx_show = Common.find_Item_Control(DEVNUM_ASIO025_SHOW);
                int idx_schedule = Common.find_Item_Control(DEVNUM_SAS_SCHEDULE);
                // For ASIO-025 the item's text is sent as PLAY=<text> exactly as typed.
                if (Common.g_strHB_model.equals("ASIO-025") && idx == idx_song) {
                    String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONTROL;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";PLAY=" + strMessage);
                } else if (Common.g_strHB_model.equals("ASIO-025") && idx == idx_show) {
                    // The text is split on '~' into show, play, repeat and interval. Fields
                    // missing at the end keep their defaults, because the assignments stop at the
                    // first out-of-range index. For example, 12~3 sends PLAY=3~1~-1,SHOW=12~-1.
                    // Nothing is sent unless both show and play are non-empty.
                    String play = "";
                    String show = "";
                    String repeat = "1";
                    String interval = "-1";
                    try {
                        String[] paras = strMessage.split("~");
                        show = paras[0];
                        play = paras[1];
                        repeat = paras[2];
                        interval = paras[3];

                    } catch (Exception e) {
                    }

                    if (!play.equals("") && !show.equals("")) {
                        String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                        Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONTROL;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";" + "PLAY=" + play + "~" + repeat + "~" + interval + ",SHOW=" + show + "~" + interval);
                    }
                } else if (Common.g_strHB_model.equals("SAS") && idx == idx_schedule) {
                    // The SAS schedule item keeps the text before it is published as PLAY=<text>.
                    Common.g_lstItem_Control.get(idx).setTO(strMessage);

                    String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONTROL;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";" + "PLAY=" + strMessage);
                }
            } else if (nWhat == Common.CONTROL_MORE) {
                Log.i(TAG, "CONTROL_MORE");
                int idx = Common.find_Item_Control(msg.arg1);
                Log.i(TAG, "idx=" + idx);

                int idx_schedule = Common.find_Item_Control(DEVNUM_SAS_SCHEDULE);
                int idx_show_setting = Common.find_Item_Control(DEVNUM_ASIO025_SETTING);
                // More on the schedule item opens the schedule page; More on the settings item
                // opens the first settings page.
                if (idx == idx_schedule) {
                    switch_page(PAGE_SCHEDULE);
                } else if (idx == idx_show_setting) {
                    switch_page(PAGE_SETTINGS_NDDMORE);
                }
            } else if (nWhat == Common.MSG_ADD_SCHEDULE) {
                Log.i(TAG, "MSG_ADD_SCHEDULE");

                String days = "";
                String todo = "PLAY=1";
                int value = -1;
                int ID = -1;

                // Parses HH:MM;days into the number HHMM, so 07:30;135 gives 730 and days 135. Any
                // parse failure leaves value at -1, which leads to the IncorrectTimeFormat toast.
                try {
                    String[] elements = strMessage.split(";");
                    String[] elements2 = elements[0].split(":");
                    value = Integer.parseInt(elements2[0]) * 100 + Integer.parseInt(elements2[1]);
                    days = elements[1];
                } catch (Exception e) {
                }

                if (value != -1) {
                    // first free schedule id in 1..10
                    for (int i = 1; i <= 10; i++) {
                        boolean bExist = false;
                        for (int j = 0; j < Common.g_lstItem_Schedule.size(); j++) {
                            if (Common.g_lstItem_Schedule.get(j).get_id() == i) {
                                bExist = true;
                                break;
                            }
                        }
                        if (bExist == false) {
                            ID = i;
                            break;
                        }
                    }

                    // All ten ids are in use: a toast is shown, and nothing is sent or added.
                    if (ID == -1) {
                        Toast.makeText(Activity_Main.this, "Too many schedule", Toast.LENGTH_LONG).show();
                        return;
                    }

                    String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                    // The unit is told first, and the local list is updated without waiting for a
                    // reply. %04d pads the time, so 730 is sent as 0730.
                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONFIG;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";SCH=" + ID + ",SET," + String.format("%04d", value) + "," + days + "," + todo);

                    // Keeps the list sorted by time. The new entry goes before the first entry
                    // with a later time and after any with the same time. With times 600, 900 and
                    // 1800, a new 730 lands at index 1; with no later time it is appended.
                    int insert = -1;
                    for (int i = 0; i < Common.g_lstItem_Schedule.size(); i++) {
                        if (Common.g_lstItem_Schedule.get(i).get_time() > value) {
                            insert = i;
                            break;
                        }
                    }
                    if (insert == -1) {
                        Common.g_lstItem_Schedule.add(new Item_Schedule(ID, value, days, todo));
                    } else {
                        Common.g_lstItem_Schedule.add(insert, new Item_Schedule(ID, value, days, todo));
                    }
                    m_adapterSchedule.notifyDataSetChanged();
                } else {
                    Toast.makeText(Activity_Main.this, R.string.IncorrectTimeFormat, Toast.LENGTH_LONG).show();
                }
            } else if (nWhat == Common.MSG_MODIFY_SCHEDULE) {
                Log.i(TAG, "MSG_MODIFY_SCHEDULE, arg1=" + msg.arg1);

                String days = "";
                int value = -1;

                try {
                    String[] elements = strMessage.split(";");
                    String[] elements2 = elements[0].split(":");
                    value = Integer.parseInt(elements2[0]) * 100 + Integer.parseInt(elements2[1]);
                    days = elements[1];
                } catch (Exception e) {
                }

                // A parse failure leaves value at -1, and the update is skipped without a message.
                if (value != -1) {
                    String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONFIG;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";SCH=" + Common.g_lstItem_Schedule.get(msg.arg1).get_id() + ",SET," + String.format("%04d", value) + "," + days + "," + Common.g_lstItem_Schedule.get(msg.arg1).get_todo());
                    Common.g_lstItem_Schedule.get(msg.arg1).set_time(value);
                    Common.g_lstItem_Schedule.get(msg.arg1).set_days(days);
                    m_adapterSchedule.notifyDataSetChanged();
                }
            } else if (nWhat == Common.MSG_DELETE_SCHEDULE) {
                Log.i(TAG, "MSG_DELETE_SCHEDULE, arg1=" + msg.arg1);

                // The id is read before removal because the ...SCH=<id>,DEL message needs it. arg1
                // is again a list position.
                int ID = Common.g_lstItem_Schedule.get(msg.arg1).get_id();
                String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONFIG;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";SCH=" + ID + ",DEL");

                Common.g_lstItem_Schedule.remove(msg.arg1);
                m_adapterSchedule.notifyDataSetChanged();
            } else if (nWhat == Common.MSG_MODIFY_SCHEDULE__EVENT) {
                Log.i(TAG, "MSG_MODIFY_SCHEDULE__EVENT, arg1=" + msg.arg1 + ", todo=" + strMessage);
                String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONFIG;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";SCH=" + Common.g_lstItem_Schedule.get(msg.arg1).get_id() + ",SET," + String.format("%04d", Common.g_lstItem_Schedule.get(msg.arg1).get_time()) + "," + Common.g_lstItem_Schedule.get(msg.arg1).get_days() + "," + strMessage);
                Common.g_lstItem_Schedule.get(msg.arg1).set_todo(strMessage);
                m_adapterSchedule.notifyDataSetChanged();
            } else if (nWhat == Common.MESSAGE_MQTT_RECEIVED) {
                Log.i(TAG, "MQTT_RECEIVED");

                // WHO_IS_ONLINE lists units separated by commas, each as
                // mac~model~attribute~version. Two model names are mapped to the names used
                // elsewhere. An entry with fewer than four fields throws inside the try and is
                // skipped.
                if (strMessage.startsWith("MB102_NDD1;DATA;;WHO_IS_ONLINE=")) {
                    Log.i(TAG, "  -- received WHO_IS_ONLINE");
                    strMessage = strMessage.replace("MB102_NDD1;DATA;;WHO_IS_ONLINE=", "");
                    String[] arrElements = strMessage.split(",");
                    for (int i = 0; i < arrElements.length; i++) {
                        try {
                            String[] nodes = arrElements[i].split("~");

                            String mac = nodes[0];
                            String _model = nodes[1];
                            String attr = nodes[2];
                            if (_model.equals("PRESENCE_DETECTOR")) _model = "PD";
                            if (_model.equals("NDD-1")) _model = "ASIO-025";

                            String version = nodes[3];

                            Log.i(TAG, "  -- mac=" + mac + ", _model=" + _model + ", attr=" + attr + ", version=" + version);

                            // Only the entry matching the stored Common.g_strHB_mac and model is
                            // acted on. Its attribute and version are stored, the control list is
                            // rebuilt for it, and follow-up CONNECT and QUERY messages are sent.
                            if (mac.equals(Common.g_strHB_mac) && _model.equals(Common.g_strHB_model)) {
                                Common.g_strHB_attribute = attr;
                                Common.g_strHB_version = version;
                                build_control(_model, attr, version);

                                // ASIO-025 and SAS both connect, ask for their inputs, then clear
                                // and re-request schedules. SAS also asks for ACS, ACC and ACM and
                                // starts AC polling in the service. ASIO-025 outside debug mode,
                                // and PD, turn the status blue at once; SAS waits for its DATA
                                // reply.
                                if (_model.equals("ASIO-025")) {
                                    String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONTROL;" + _strMB102_SN + ";" + mac + ";CONNECT");
                                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "QUERY;" + _strMB102_SN + ";" + mac + ";" + "DI0,DI1,DI2");
                                    Common.g_lstItem_Schedule.clear();
                                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "QUERY;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";SCH");
                                    if (!Common.g_bDebugMode) {
                                        handler_general.sendEmptyMessage(Common.MESSAGE_BLUE_OK);
                                    }
                                } else if (_model.equals("SAS")) {
                                    String _strMB102_SN = Common.read_mac(Activity_Main.this).replaceAll(":", "");
                                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "CONTROL;" + _strMB102_SN + ";" + mac + ";CONNECT");
                                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "QUERY;" + _strMB102_SN + ";" + mac + ";" + "DI0,DI1,DI2,ACS,ACC");
                                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "QUERY;" + _strMB102_SN + ";" + mac + ";" + "ACM");
                                    Common.g_lstItem_Schedule.clear();
                                    Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;" + "QUERY;" + _strMB102_SN + ";" + Common.g_strHB_mac + ";SCH");

                                    Common.g_my_service.start_polling_ac(mac);
                                } else if (_model.equals("PD")) {
                                    handler_general.sendEmptyMessage(Common.MESSAGE_BLUE_OK);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (strMessage.startsWith("MB102_NDD1;EVENT;" + Common.g_strHB_mac + ";DI,")) {
                    // After the prefix the event is n,v: input number, then value. For example,
                    // 2,1 means input 2 went to 1. Events that arrive while the control list is
                    // empty are ignored.
                    strMessage = strMessage.replace("MB102_NDD1;EVENT;" + Common.g_strHB_mac + ";DI,", "");
                    String[] arrElements = strMessage.split(",");
                    if (Common.g_lstItem_Control.size() == 0) {
                        return;
                    }

                    try {
                        int n = Integer.parseInt(arrElements[0]);
                        int v = Integer.parseInt(arrElements[1]);

                        Log.i(TAG, "n=" + arrElements[0] + ", v=" + arrElements[1]);

                        int p1v = -1;
                        int p2v = -1;
                        if (n == 1 || n == 2) {
                            int idx = Common.find_Item_Control(DEVNUM_SAS_TRISTATE);
                            if (Common.g_lstItem_Control.get(idx).getTriState() == Item_Control.TRISTATE_STATUS_I) {
                                p1v = 1;
                                p2v = 0;
                            } else if (Common.g_lstItem_Control.get(idx).getTriState() == Item_Control.TRISTATE_STATUS_O) {
                                p1v = 0;
                                p2v = 0;
                            } else if (Common.g_lstItem_Control.get(idx).getTriState() == Item_Control.TRISTATE_STATUS_II) {
                                p1v = 0;
                                p2v = 1;
                            }
                        }

                        // Input 0 drives the DI indicator of the DEVNUM_SAS_BUTTON item.
                        if (n == 0 && v == 1) {
                            int idx = Common.find_Item_Control(DEVNUM_SAS_BUTTON);
                            Log.i(TAG, "button=" + DEVNUM_SAS_BUTTON + ",idx=" + idx);
                            Common.g_lstItem_Control.get(idx).setDI(Item_Control.DIDO_STATUS_ON);
                        } else if (n == 0 && v == 0) {
                            int idx = Common.find_Item_Control(DEVNUM_SAS_BUTTON);
                            Log.i(TAG, "button=" + DEVNUM_SAS_BUTTON + ",idx=" + idx);
                            Common.g_lstItem_Control.get(idx).setDI(Item_Control.DIDO_STATUS_OFF);
                        } else if (n == 1 && v == 1) {
                            set_triState(1, p2v);
                        } else if (n == 1 && v == 0) {
                            set_triState(0, p2v);
                        } else if (n == 2 && v == 1) {
                            set_triState(p1v, 1);
                        } else if (n == 2 && v == 0) {
                            set_triState(p1v, 0);
                        }
                        // One refresh covers every branch. A malformed event throws inside the try
                        // and is dropped.
                        m_adapterControl.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                } else if (strMessage.startsWith("MB102_NDD1;DATA;" + Common.g_strHB_mac + ";")) {
                    // DATA replies for the stored unit carry comma-separated KEY=VALUE pairs. An
                    // element without '=' gets an empty value and matches no key below.
                    String[] arrElements = strMessage.replace("MB102_NDD1;DATA;" + Common.g_strHB_mac + ";", "").split(",");
                    if (Common.g_lstItem_Control.size() == 0) {
                        return;
                    }

                    // p1v carries DI1's value forward to the DI2 element of the same message. If
                    // DI2 comes first, p1v is still -1 and set_triState matches none of its cases.
                    int p1v = -1;
                    for (int i_elements = 0; i_elements < arrElements.length; i_elements++) {
                        String key = "";
                        String value = "";
                        try {
                            String[] nodes = arrElements[i_elements].split("=");
                            key = nodes[0];
                            value = nodes[1];
                        } catch (Exception e) {
                        }

                        if (key.equals("DI0")) {
                            if (value.equals("1")) {
                            } else if (value.equals("0")) {
                            }
                        } else if (key.equals("DI1")) {
                            if (value.equals("1")) {
                                p1v = 1;
                            } else if (value.equals("0")) {
                                p1v = 0;
                            }
                        } else if (key.equals("DI2") && Common.find_Item_Control(DEVNUM_SAS_TRISTATE) != -1) {
                            if (value.equals("1")) {
                                set_triState(p1v, 1);
                            } else if (value.equals("0")) {
                                set_triState(p1v, 0);
                            }
                        } else if (key.equals("ACS")) {
                            // ACS updates two items by fixed list position, 0 and 1, which in the
                            // SAS list from build_control are the AC switch and the AC status.
                            // Every ACS element also enables the switch's output.
                            int idx = 0;
                            Log.i(TAG, "ACS idx=" + idx + ", value=" + value);

                            if (value.equals("1")) {
                                Common.g_lstItem_Control.get(idx).setDO(Item_Control.DIDO_STATUS_ON);
                            } else if (value.equals("0")) {
                                Common.g_lstItem_Control.get(idx).setDO(Item_Control.DIDO_STATUS_OFF);
                            }
                            Common.g_lstItem_Control.get(idx).setEnabled_DO(true);

                            idx = 1;
                            if (value.equals("1")) {
                                Common.g_lstItem_Control.get(idx).setDI(Item_Control.DIDO_STATUS_ON);
                            } else if (value.equals("0")) {
                                Common.g_lstItem_Control.get(idx).setDI(Item_Control.DIDO_STATUS_OFF);
                            }
                            m_adapterControl.notifyDataSetChanged();
                        } else if (key.equals("ACC")) {
                            // ACC writes the value plus " mA" into position 3, the AC current item
                            // in the SAS list.
                            int idx = 3;
                            Common.g_lstItem_Control.get(idx).setTI(value + " mA");
                            Log.i(TAG, "ACC idx=" + idx + ", value=" + value);
                            try {
                                Integer.parseInt(value);
                            } catch (Exception e) {
                            }
                            m_adapterControl.notifyDataSetChanged();
                        } else if (key.equals("ACM")) {
                        } else if (key.equals("SCH")) {
                            String[] arr = strMessage.replace("MB102_NDD1;DATA;" + Common.g_strHB_mac + ";SCH=", "").split(",");
                            int id = -1;
                            int time = -1;
                            String days = "";
                            String todo = "";
                            try {
                                id = Integer.parseInt(arr[0]);
                                time = Integer.parseInt(arr[2]);
                                if (time / 100 > 23 && time / 100 < 0 || time % 100 > 59 && time % 100 < 0) {
                                    time = -1;
                                }
                                days = arr[3];
                                todo = arr[4];
                            } catch (Exception e) {
                            }

                            boolean bExist = false;
                            for (int j = 0; j < Common.g_lstItem_Schedule.size(); j++) {
                                if (Common.g_lstItem_Schedule.get(j).get_id() == id) {
                                    bExist = true;
                                    break;
                                }
                            }

                            if (bExist == false && id != -1 && time != -1 && !todo.equals("")) {
                                Log.i(TAG, "new time=" + time);
                                // Same sorted insertion as in MSG_ADD_SCHEDULE: before the first
                                // later time, otherwise appended.
                                int insert = -1;
                                for (int i = 0; i < Common.g_lstItem_Schedule.size(); i++) {
                                    Log.i(TAG, "  " + i + ", time=" + Common.g_lstItem_Schedule.get(i).get_time());
                                    if (Common.g_lstItem_Schedule.get(i).get_time() > time) {
                                        insert = i;
                                        break;
                                    }
                                }

                                if (insert == -1) {
                                    Common.g_lstItem_Schedule.add(new Item_Schedule(id, time, days, todo));
                                } else {
                                    Common.g_lstItem_Schedule.add(insert, new Item_Schedule(id, time, days, todo));
                                }
                                Log.i(TAG, "Schedule added, id=" + id + ", time=" + time + ", days=" + days + ", todo=" + todo);
                            } else {
                                Log.i(TAG, "bypassed, id=" + id + ", time=" + time + ", days=" + days + ", todo=" + todo);
                            }
                            m_adapterSchedule.notifyDataSetChanged();
                        }
                    }

                    // Any DATA reply for the unit, whatever keys it holds, re-enables every
                    // control item and turns the status blue.
                    enable_control();

                    handler_general.sendEmptyMessage(Common.MESSAGE_BLUE_OK);
                } else if (strMessage.startsWith("MB102_NDD1;CONFIG;OK") && bWaiting_CONFIG_OK) {
                    if (m_nPage == PAGE_SETTINGS_NDDMORE) {
                        if (Common.g_strHB_attribute.equals("WiFi")) {
                            switch_page(PAGE_SETTINGS_WIFI);
                        } else {
                            switch_page(PAGE_STATUS);
                        }
                        bWaiting_CONFIG_OK = false;
                    } else if (m_nPage == PAGE_SETTINGS_WIFI) {
                        switch_page(PAGE_STATUS);
                        bWaiting_CONFIG_OK = false;
                    }
                }
            }
        }
    };

    /**
     * Disables every control item and refreshes the list; enable_control below does the reverse.
     */
    void disable_control() {
        Log.i(TAG, "disable_control()");
        for (int i = 0; i < Common.g_lstItem_Control.size(); i++) {
            Common.g_lstItem_Control.get(i).setEnabled(false);
        }
        m_adapterControl.notifyDataSetChanged();
    }

    void enable_control() {
        Log.i(TAG, "enable_control()");
        for (int i = 0; i < Common.g_lstItem_Control.size(); i++) {
            Common.g_lstItem_Control.get(i).setEnabled(true);
        }
        m_adapterControl.notifyDataSetChanged();
    }

    /**
     * Hides the soft keyboard for the focused view, and does nothing when no view has focus.
     */
    void dismiss_soft_keyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Replaces Common.g_lstItem_Control with the item set for a model, notifying the adapter after
     * clearing and again after adding. ASIO-025 and NDD are matched by prefix, SAS and PD exactly.
     * An unmatched model leaves the list untouched, and PD gets an empty list.
     */
    private void build_control(String model, String attribute, String version) {
        if (model.startsWith("ASIO-025")) {
            Common.g_lstItem_Control.clear();
            m_adapterControl.notifyDataSetChanged();
            // ASIO-025 rows depend on debug mode and the attribute. Debug mode adds the melody
            // row. NBIoT in debug mode adds the number row. WiFi adds a schedule row in debug mode
            // plus the settings row, which opens PAGE_SETTINGS_NDDMORE through CONTROL_MORE.
            if (Common.g_bDebugMode) {
                Common.g_lstItem_Control.add(new Item_Control(getString(R.string.PlayMelody), "", Item_Control.DEVICE_TYPE_TO, DEVNUM_ASIO025_SONG, 0, "", ""));
                int idx = Common.find_Item_Control(DEVNUM_ASIO025_SONG);
                Common.g_lstItem_Control.get(idx).setShowInfo(true);
                Common.g_lstItem_Control.get(idx).setInfo(getString(R.string.PlayMelody_Format));
            }

            if (attribute.equals("NBIoT") && Common.g_bDebugMode) {
                Common.g_lstItem_Control.add(new Item_Control(getString(R.string.ShowNumber), "", Item_Control.DEVICE_TYPE_TO, DEVNUM_ASIO025_SHOW, 0, "", ""));
                int idx = Common.find_Item_Control(DEVNUM_ASIO025_SHOW);
                Common.g_lstItem_Control.get(idx).setShowInfo(true);
                Common.g_lstItem_Control.get(idx).setInfo(getString(R.string.ShowNumber_Format));
            }

            if (attribute.equals("WiFi")) {
                if (Common.g_bDebugMode) {
                    Common.g_lstItem_Control.add(new Item_Control(getString(R.string.Schedule), "", Item_Control.DEVICE_TYPE_SCH, DEVNUM_SAS_SCHEDULE, -1, "", ""));
                    int idx = Common.find_Item_Control(DEVNUM_SAS_SCHEDULE);
                    Common.g_lstItem_Control.get(idx).setScheduleOn(true);
                }

                Common.g_lstItem_Control.add(new Item_Control(getString(R.string.Settings), "", Item_Control.DEVICE_TYPE_MORE, DEVNUM_ASIO025_SETTING, -1, "", ""));
            }
            m_adapterControl.notifyDataSetChanged();
        } else if (model.startsWith("NDD")) {
            Common.g_lstItem_Control.clear();
            m_adapterControl.notifyDataSetChanged();
            Common.g_lstItem_Control.add(new Item_Control("DI-0", "", Item_Control.DEVICE_TYPE_DI, 0, -1, "", ""));
            Common.g_lstItem_Control.add(new Item_Control("DI-1", "", Item_Control.DEVICE_TYPE_DI, 1, -1, "", ""));
            Common.g_lstItem_Control.add(new Item_Control("Analog Input", "", Item_Control.DEVICE_TYPE_TI, 3, 0, "", ""));
            Common.g_lstItem_Control.add(new Item_Control("Sound", "", Item_Control.DEVICE_TYPE_TO, 6, 0, "", ""));
            Common.g_lstItem_Control.add(new Item_Control("Hour Format", "", Item_Control.DEVICE_TYPE_TO, 7, 0, "", ""));
            m_adapterControl.notifyDataSetChanged();
        } else if (model.equals("SAS")) {
            Common.g_lstItem_Control.clear();
            m_adapterControl.notifyDataSetChanged();
            // Order matters here: the ACS and ACC branches of handler_general address positions 0,
            // 1 and 3 directly.
            Common.g_lstItem_Control.add(new Item_Control(getString(R.string.ACSwitch), "", Item_Control.DEVICE_TYPE_DO, DEVNUM_SAS_ACSWITCH, -1, "", ""));
            Common.g_lstItem_Control.add(new Item_Control(getString(R.string.ACStatus), "", Item_Control.DEVICE_TYPE_DI, 0, -1, "", ""));
            Common.g_lstItem_Control.add(new Item_Control(getString(R.string.Schedule), "", Item_Control.DEVICE_TYPE_SCH, DEVNUM_SAS_SCHEDULE, -1, "", ""));
            Common.g_lstItem_Control.add(new Item_Control(getString(R.string.ACCurrent), "", Item_Control.DEVICE_TYPE_TI, 3, -1, "", ""));

            m_adapterControl.notifyDataSetChanged();
        } else if (model.equals("PD")) {
            Common.g_lstItem_Control.clear();
            m_adapterControl.notifyDataSetChanged();
        }
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strCmd = intent.getStringExtra("COMMAND");
            if (strCmd == null) strCmd = "";

            String strMsgType = intent.getStringExtra("MSGTYPE");
            if (strMsgType == null) strMsgType = "";

            String strP1 = intent.getStringExtra("P1");
            if (strP1 == null) strP1 = "";
            String strP2 = intent.getStringExtra("P2");
            if (strP2 == null) strP2 = "";
            String strP3 = intent.getStringExtra("P3");
            if (strP3 == null) strP3 = "";

            Log.d(TAG, "onReceive(), Action=" + intent.getAction() + ", COMMAND=" + strCmd + ", MSGTYPE=" + strMsgType + ", P1=" + strP1 + ", P2=" + strP2 + ", P3=" + strP3);

            if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                String _strIP = Common.getLocalIpV4Address();
                Log.i(TAG, "_strIP=" + _strIP);
                if (!_strIP.equals("0.0.0.0")) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info != null) {
                        if (ConnectivityManager.TYPE_WIFI == info.getType()) {
                            if (info.isConnected()) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if (wifiInfo != null) {
                                    String ssid = wifiInfo.getSSID();
                                    // getSSID wraps the name in double quotes, which are removed
                                    // here.
                                    ssid = ssid.replaceAll("\"", "");
                                    Log.i(TAG, "  -- Connected! New ssid=[" + ssid + "]");
                                }
                            } else {
                                Log.i(TAG, "  -- not connected");
                            }
                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase(Activity_Main.this.getApplicationContext().getPackageName())) {

            }
        }
    }

    /**
     * Packs a dotted version into one number as major*10000 + minor*100 + patch; missing or
     * non-numeric parts count as 0. For example, 1.2.3 gives 10203 and 2.10 gives 21000. Parts of
     * 100 or more spill into the next place, so 1.100.0 and 2.0.0 both give 20000.
     */
    long calc_version(String v) {
        Log.i(TAG, "calc_version(), v=" + v);
        String[] arr = v.split("\\.");
        int n1 = 0;
        int n2 = 0;
        int n3 = 0;
        try {
            n1 = Integer.parseInt(arr[0]);
        } catch (Exception e) {
        }

        try {
            n2 = Integer.parseInt(arr[1]);
        } catch (Exception e) {
        }

        try {
            n3 = Integer.parseInt(arr[2]);
        } catch (Exception e) {
        }

        long ans = n1 * 10000 + n2 * 100 + n3;
        Log.i(TAG, "  ans=" + ans);
        return ans;
    }

    /**
     * Maps two input levels to a tri-state on the DEVNUM_SAS_TRISTATE item: 1,0 is I, 0,0 is O and
     * 0,1 is II. Only II enables the AC switch output and turns the schedule on. Any other pair,
     * including 1,1 or one containing -1, changes nothing. The tri-state, AC switch and schedule
     * items must all be in the list.
     */
    void set_triState(int p1v, int p2v) {
        int idx = Common.find_Item_Control(DEVNUM_SAS_TRISTATE);
        int idx_ac_switch = Common.find_Item_Control(DEVNUM_SAS_ACSWITCH);
        int idx_schedule = Common.find_Item_Control(DEVNUM_SAS_SCHEDULE);
        if (p1v == 1 && p2v == 0) {
            Common.g_lstItem_Control.get(idx).setTriState(Item_Control.TRISTATE_STATUS_I);
            Common.g_lstItem_Control.get(idx_ac_switch).setEnabled_DO(false);
            Common.g_lstItem_Control.get(idx_schedule).setScheduleOn(false);
        } else if (p1v == 0 && p2v == 0) {
            Common.g_lstItem_Control.get(idx).setTriState(Item_Control.TRISTATE_STATUS_O);
            Common.g_lstItem_Control.get(idx_ac_switch).setEnabled_DO(false);
            Common.g_lstItem_Control.get(idx_schedule).setScheduleOn(false);
        } else if (p1v == 0 && p2v == 1) {
            Common.g_lstItem_Control.get(idx).setTriState(Item_Control.TRISTATE_STATUS_II);
            Common.g_lstItem_Control.get(idx_ac_switch).setEnabled_DO(true);
            Common.g_lstItem_Control.get(idx_schedule).setScheduleOn(true);
        }
    }

    /**
     * Keeps each checkbox pair exclusive: checking one unchecks its partner. That unchecking fires
     * this listener again with isChecked false, which changes nothing, so it does not loop.
     * Unchecking a box never checks its partner, so both can end up clear.
     */
    private CompoundButton.OnCheckedChangeListener chkChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == chkHourFormat12) {
                if (isChecked) {
                    chkHourFormat24.setChecked(false);
                }
            } else if (buttonView == chkHourFormat24) {
                if (isChecked) {
                    chkHourFormat12.setChecked(false);
                }
            } else if (buttonView == chkTempIdxC) {
                if (isChecked && chkTempIdxF.isChecked()) {
                    chkTempIdxF.setChecked(false);
                }
            } else if (buttonView == chkTempIdxF) {
                if (isChecked && chkTempIdxC.isChecked()) {
                    chkTempIdxC.setChecked(false);
                }
            } else if (buttonView == chkAirIdxAQI) {
                if (isChecked && chkAirIdxPM25.isChecked()) {
                    chkAirIdxPM25.setChecked(false);
                }
            } else if (buttonView == chkAirIdxPM25) {
                if (isChecked && chkAirIdxAQI.isChecked()) {
                    chkAirIdxAQI.setChecked(false);
                }
            } else if (buttonView == chkUVIdxUV) {

            } else if (buttonView == chkWiFiDifferent) {
                // The Wi-Fi box shows and enables the alternate SSID and password fields, or hides
                // and disables them. Their text is kept either way.
                if (isChecked) {
                    textWiFiSSID_different.setVisibility(View.VISIBLE);
                    textWiFiPassword_different.setVisibility(View.VISIBLE);
                    editWiFiSSID_different.setEnabled(true);
                    editWiFiSSID_different.setVisibility(View.VISIBLE);
                    editWiFiPassword_different.setEnabled(true);
                    editWiFiPassword_different.setVisibility(View.VISIBLE);
                    textDifferentWiFi_reminder.setVisibility(View.VISIBLE);
                } else {
                    textWiFiSSID_different.setVisibility(View.GONE);
                    textWiFiPassword_different.setVisibility(View.GONE);
                    editWiFiSSID_different.setEnabled(false);
                    editWiFiSSID_different.setVisibility(View.GONE);
                    editWiFiPassword_different.setEnabled(false);
                    editWiFiPassword_different.setVisibility(View.GONE);
                    textDifferentWiFi_reminder.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Appends the id attribute of every start tag in R.xml.country to listCountry, in document
     * order; tags without an id are skipped. A parse error is logged and keeps what was read so
     * far. The list is not cleared first, so a second call would add duplicates.
     */
    void buildCountryList() {
        XmlResourceParser parser = getResources().getXml(R.xml.country);
        try {
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.next() == XmlPullParser.START_TAG) {
                    String id = parser.getAttributeValue(null, "id");
                    if (id == null) {
                        continue;
                    }
                    listCountry.add(id);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "buildCountryList(), error=" + e.toString());
        } finally {
            parser.close();
        }
    }

    /**
     * Takes the text from the first '(' to the end and removes every parenthesis, so "X (TW)"
     * gives TW. Text without '(' makes substring throw.
     */
    String getCountry(String selected) {
        String c = selected.substring(TextUtils.indexOf(selected, "("), selected.length());
        c = c.replace("(", "").replace(")", "");
        return c;
    }

    /**
     * For each id in R.xml.timezones, finds the platform zone with that id and adds an entry of
     * the form "id, long name (±hours)"; ids the platform lacks are skipped. Two literal
     * substrings are removed from the long name. Hours come from the raw offset by integer
     * division toward zero, so +5:30 shows +5 and -3:30 shows -3, and daylight saving is ignored.
     * Every available id is scanned for each resource id.
     */
    void buildTimeZoneList() {
        String sTimeZones[] = TimeZone.getAvailableIDs();
        XmlResourceParser parser = getResources().getXml(R.xml.timezones);
        try {
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.next() == XmlPullParser.START_TAG) {
                    String id = parser.getAttributeValue(null, "id");
                    if (id == null) {
                        continue;
                    }

                    for (int i = 0; i < sTimeZones.length; i++) {
                        TimeZone tz = TimeZone.getTimeZone(sTimeZones[i]);
                        if (id.equals(tz.getID())) {
                            listTZ.add(tz.getID() + ", " + tz.getDisplayName(false, TimeZone.LONG).replace("標準時間", "").replace("時間", "") + " (" + (tz.getRawOffset() >= 0 ? "+" : "-") + Math.abs(tz.getRawOffset() / 3600000) + ")");
                            break;
                        }
                    }

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "buildTimeZoneList(), error=" + e.toString());
        } finally {
            parser.close();
        }
    }

    /**
     * Starts MyService and then binds to it, so the service keeps running after an unbind. It also
     * registers the receiver for the package-name action, saves the running flag in memory and
     * storage, and greys the status icon.
     */
    private void start_service() {
        Log.i(TAG, "start_service()");
        Intent intent = new Intent(Activity_Main.this, MyService.class);
        startService(intent);
        bindService(intent, serviceConnection_mine, Context.BIND_AUTO_CREATE);

        IntentFilter filter_self = new IntentFilter(getApplicationContext().getPackageName());
        registerReceiver(my_receiver, filter_self);
        Common.g_bRunningService = true;
        Common.save_running_status(this, Common.g_bRunningService);

        handler_general.sendEmptyMessage(Common.MESSAGE_GREY_WAITING);
    }

    /**
     * Asks the service to stop itself, unbinds, unregisters and records the service as stopped.
     * Each step has its own try, so a failure in one does not skip the rest. The status icon is
     * hidden at the end.
     */
    private void stop_service() {
        Log.i(TAG, "stop_service()");

        try {
            if (Common.g_my_service == null) {
                Log.e(TAG, "try to stop service, but g_my_service is null (why?)");
            } else {
                Common.g_my_service.stop_service();
            }
        } catch (Exception e) {
            Log.e(TAG, "stop_service() -1, e=" + e.toString());
        }

        try {
            Activity_Main.this.unbindService(serviceConnection_mine);
        } catch (Exception e) {
            Log.e(TAG, "stop_service() -2, e=" + e.getMessage());
        }

        try {
            Activity_Main.this.unregisterReceiver(my_receiver);
        } catch (Exception e) {
            Log.e(TAG, "stop_service() -3, e=" + e.getMessage());
        }

        Common.g_bRunningService = false;
        Common.save_running_status(this, Common.g_bRunningService);

        ivStatus.setVisibility(View.GONE);
    }

    private void show_debug_ui(boolean bDebugMode) {
    }
}
