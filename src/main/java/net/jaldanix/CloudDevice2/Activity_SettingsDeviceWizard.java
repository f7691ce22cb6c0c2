/*
 * Walks the user through pairing a device with Wi-Fi and then with the cloud, as a chain of pages
 * inside one activity. The pages are reminders, a station map, Wi-Fi password entry, EspTouch
 * smart config, an MQTT handshake and optional device settings. Button clicks, EspTouch callbacks,
 * connectivity broadcasts and MQTT replies all end up in handler_general, which reads the shared
 * page and state fields to choose the next show_page call. show_page lays out every page and sets
 * state for result outcomes. The station list, its markers and the phone position are shared by
 * the map callbacks, the handler and the nearest-station search.
 */
package net.jaldanix.CloudDevice2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.EspNetUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class Activity_SettingsDeviceWizard extends Activity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
	public static final String TAG="SettingsDeviceWizard";

	private static final boolean AES_ENABLE = false;
	private static final String AES_SECRET_KEY = "AES_KEY_16_BYTES"; // 16 bytes

	/**
	 * Codes for messages handled by handler_general; worker threads and the receiver post these
	 * instead of touching widgets, so every widget update runs on the thread that owns the
	 * handler.
	 */
	private final int MESSAGE_SHOW_PROGRESS_PERCENT=201;
	private final int MESSAGE_SHOW_PAGE_RESULT=202;
	private final int MESSAGE_UPDATE_PROGRESS_DONE=203;
	private final int MESSAGE_WIFI_CONNECTED = 206;
	private final int MESSAGE_WIFI_DISCONNECTED = 207;
	private final int MESSAGE_SMART_CONFIG__ONE_MORE_DOT=209;
	private final int MESSAGE_SMART_CONFIG__OK=210;
	private final int MESSAGE_SMART_CONFIG__END=211;
	private final int MESSAGE_AC_CALIBRATE__TIMEOUT=212;

	/**
	 * Wizard states. Asynchronous events are checked against state to decide whether they still
	 * apply: MESSAGE_SMART_CONFIG__END shows a failure only while state is STATE_DO_SMART_CONFIG,
	 * and each MQTT reply is routed by the current state.
	 */
	private final int STATE_NONE = 0;
	private final int STATE_DO_SMART_CONFIG = 1;
	private final int STATE_DO_CONNECT_CLOUD = 2;
	private final int STATE_DO_CONNECT_CLOUD__NO_POS = 3;
	private final int STATE_DO_CONNECT_CLOUD__DISCONNECTED = 4;
	private final int STATE_TIMEOUT__SMART_CONFIG = 11;
	private final int STATE_CANCELED__SMART_CONFIG = 12;
	private final int STATE_CANCELED__CONNECT_CLOUD = 13;
	private final int STATE_CANCELED__NEED_RESET = 14;
	private final int STATE_CONFIG_NDD_MORE = 20;
	private final int STATE_CONFIG_DIFFERENT_WIFI = 21;
	private final int STATE_AC_CALIBRATE = 26;
	private final int STATE_CANNOT_CALIBRATE = 27;
	private final int STATE_DONE__WITH_NDD_MORE = 90;
	private final int STATE_DONE = 100;

	/**
	 * Failure outcomes; show_page folds several different causes into STATE_FAILED__GENERAL and
	 * keeps the permission and GPS outcomes distinct.
	 */
	private final int STATE_FAILED__GENERAL = 30;
	private final int STATE_FAILED__ANDROID_6__NO_PERMISSION = 31;
	private final int STATE_FAILED__GPS = 32;
	/**
	 * Written by show_page, do_smart_config, cancel_smart_config and the handler, and also read by
	 * the who_is_online polling thread started in handler_general.
	 */
	private int state = STATE_NONE;
	
	/**
	 * Request code compared in onActivityResult.
	 */
	private final int RESULT__WRITE_SETTINGS_PERMISSION = 1001;

	boolean bActivityActive = true;

	private LinearLayout llDevideLine1;
	private LinearLayout llDevideLine2;

	private CheckBox chkHourFormat12;
	private CheckBox chkHourFormat24;
	private CheckBox chkTempIdxC;
	private CheckBox chkTempIdxF;
	private CheckBox chkAirIdxAQI;
	private CheckBox chkAirIdxPM25;
	private CheckBox chkAirIdxAQHI;
	private CheckBox chkUVIdxUV;
	private TextView textCountry;
	private TextView textHourFormat;
	private TextView textTempIdx;
	private TextView textAirIdx;
	private TextView textUVIdx;
	private Spinner spinnerCountry;
	private Spinner spinnerTimeZone;

	private ScrollView svNDDMore;

	private CheckBox chkWiFiDifferent;
	private ScrollView svDifferentWiFi;
	private EditText editWiFiSSID_different;
	private EditText editWiFiPassword_different;
	private TextView textDifferentWiFi_reminder;
	private TextView textWiFiSSID_different;
	private TextView textWiFiPassword_different;
	
	private ConnectivityManager connectivityManager;
	WifiManager m_WifiManager;
	
	/**
	 * Page identifiers passed to show_page and compared by the click listener and the switch in
	 * show_page. Only equality is tested, so the numbers just need to be distinct.
	 */
	private final int PAGE_0_SMART_CONFIG_REMINDER = 0;
	private final int PAGE_0b_BLUE_LIGHT = 1;
	private final int PAGE_0c_MAP = 2;
	private final int PAGE_1_WIFI_PASSWORD = 3;
	private final int PAGE_1b_PRESS_PAIRING_BUTTON = 4;
	private final int PAGE_2_WORKING = 5;
	private final int PAGE_3_CONNECTING_TO_CLOUD = 6;
	private final int PAGE_7_NDD_MORE_1 = 71;
	private final int PAGE_7b_DIFFERENT_WIFI = 73;
	private final int PAGE_7_AC_CALIBRATE_REMINDER = 77;
	private final int PAGE_7_AC_CALIBRATE_WORKING = 78;
	private final int PAGE_9_RESULT = 99;

	/**
	 * Set only by show_page, so the click listener always dispatches on the page that is on
	 * screen.
	 */
	private int page = PAGE_0_SMART_CONFIG_REMINDER;
	/**
	 * Reset to 0 on cancel and restart and set to 20 when the cloud step is cancelled;
	 * MESSAGE_SHOW_PROGRESS_PERCENT displays it clamped to 99.
	 */
	private int nProgress_Percent = 0;
	int nSession_smart_config = 0;

	private Button btn_Back;
	private Button btn_Next;
	private Button btn_Other;

	private ImageButton btnRefresh;
	private ImageButton btnClose;
	private ProgressBar pgRunning;
	private ProgressBar pgWorking;

	private ScrollView svWifiPassword;
	private ScrollView svWorking;
	private ScrollView svMessage;
	private EditText editWiFiPassword;
	private LinearLayout layoutBottom;
	private TextView textWiFiPassword;
	private TextView textWorking;
	private TextView textWorkingPercent;
	private TextView textMessage;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private final MyReceiver my_receiver = new MyReceiver();
	MapFragment mapFragment;
	/**
	 * Null until onMapReady. Stations, position and page changes can all come before the map, so
	 * each user of map checks it first.
	 */
	private GoogleMap map;
	private TextView textMessage_Map;
	private ImageView imgPressPButton;
		
	/**
	 * Request code for fine location; onRequestPermissionsResult only honours a grant carrying
	 * this code.
	 */
	private final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 0;
	private final int PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION = 1;
	/**
	 * Tri-state flag for whether location may be read: TBD at start, NO while a permission request
	 * is pending or location is off on API 23+, OK once granted, on older APIs, or after the user
	 * taps Yes in the settings dialog. getLocation and onResume act only on OK.
	 */
	private static final int STAT_WIFI_SCAN_AVAILABLE_NO = -1;
	private static final int STAT_WIFI_SCAN_AVAILABLE_TBD = 0;
	private static final int STAT_WIFI_SCAN_AVAILABLE_OK = 1;
	LocationManager m_LocationManager;
	String m_strGPSBestProvider = null;
	/**
	 * 200.1 marks "no position yet". Latitude lies within ±90 and longitude within ±180, so every
	 * check uses "< 200." on both values to mean a real position is known.
	 */
	double m_dblLat_me = 200.1;
	double m_dblLng_me = 200.1;
	int m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_TBD;
	
	/**
	 * SSID and BSSID of the network the phone is on, with SSID quotes stripped; they are what
	 * EspTouch hands to the device, and the SSID is compared with the last-known SSID to refill
	 * the password.
	 */
	String strSSID_original = "";
	String strBSSID_original = "";
	/**
	 * Last local IPv4 address seen by the receiver on a connectivity change.
	 */
	private String strIP_mine = "";

	/**
	 * Builds every widget once and then lays out page 0; all pages share these views, and
	 * show_page only toggles their visibility and labels. It also decides whether location can be
	 * read and records the phone's current Wi-Fi for the smart config step.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_device_wizard);

		// Colons removed, e.g. "AA:BB:CC" becomes "AABBCC"; this compact form is the sender field
		// of every MQTT message built here.
		m_strMyMac = Common.read_mac(this).replaceAll(":", "");
		// Two-letter locale country; TW and HK choose the map's start point, zoom and which air
		// index checkboxes are shown.
		m_strOSCountryCode = getResources().getConfiguration().locale.getCountry(); // TW, HK

		// A failed initialization is only logged; the map is still requested below.
		try {
			MapsInitializer.initialize(getApplicationContext());
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		// onMapReady is called later; until then map stays null.
		mapFragment.getMapAsync(this);

		layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);
		svWifiPassword = (ScrollView) findViewById(R.id.svWiFiPassword);
		svWorking = (ScrollView) findViewById(R.id.svWorking);
		svMessage = (ScrollView) findViewById(R.id.svMessage);
		svNDDMore = (ScrollView) findViewById(R.id.svNDDMore);
		svDifferentWiFi = (ScrollView) findViewById(R.id.svDifferentWiFi);

		textWiFiPassword = (TextView) findViewById(R.id.textWiFiPassword);
		editWiFiPassword = (EditText) findViewById(R.id.editWiFiPassword);
		textWorking = (TextView) findViewById(R.id.textWorking);
		textWorkingPercent = (TextView) findViewById(R.id.textWorkingPercent);
		textMessage = (TextView) findViewById(R.id.textMessage);
		textMessage_Map = (TextView) findViewById(R.id.textMessage_Map);
		imgPressPButton = (ImageView) findViewById(R.id.imgPressPButton);
		
		btn_Back = (Button) findViewById(R.id.btn_Back);
		btn_Back.setOnClickListener(bntClickListener);
		btn_Next = (Button) findViewById(R.id.btn_Next);
		btn_Next.setOnClickListener(bntClickListener);
		btn_Other = (Button) findViewById(R.id.btn_Other);
		btn_Other.setOnClickListener(bntClickListener);
		llDevideLine1 = (LinearLayout) findViewById(R.id.llDevideLine1);
		llDevideLine2 = (LinearLayout) findViewById(R.id.llDevideLine2);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnRefresh.setVisibility(View.INVISIBLE);
		btnClose = (ImageButton) findViewById(R.id.btnCancel);
		btnClose.setVisibility(View.INVISIBLE);
		pgRunning = (ProgressBar) findViewById(R.id.pgRunning);
		pgRunning.setVisibility(View.GONE);
		pgWorking = (ProgressBar) findViewById(R.id.pgWorking);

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

		// The list must be filled before the adapter is built, since the adapter wraps listCountry
		// itself.
		buildCountryList();
		spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, listCountry);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(adapter);
		spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Shows the air index options matching the selected country: PM2.5 and AQI for TW,
			// AQHI for HK; any other country leaves the checkboxes as they were.
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				String strSel = parent.getItemAtPosition(position).toString();
				Log.i(TAG, "selected=" + strSel);
				String strCountry = getCountry(strSel);
				Log.i(TAG, "selected=" + strCountry);
				if (strCountry.equals("TW")) {
					chkAirIdxPM25.setVisibility(View.VISIBLE);
					chkAirIdxAQI.setVisibility(View.VISIBLE);
					chkAirIdxAQHI.setVisibility(View.GONE);
				}
				else if (strCountry.equals("HK")) {
					chkAirIdxPM25.setVisibility(View.GONE);
					chkAirIdxAQI.setVisibility(View.GONE);
					chkAirIdxAQHI.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Preselects the entry containing "(CC)" for the locale country, e.g. "(TW)"; with no
		// match the spinner keeps its first entry.
		for (int i = 0; i < listCountry.size(); i++) {
			if (listCountry.get(i).contains("(" + m_strOSCountryCode + ")") ) {
				spinnerCountry.setSelection(i);
				break; 
			}
		}

		buildTimeZoneList();
		spinnerTimeZone = (Spinner) findViewById(R.id.spinnerTimeZone);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, listTZ);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTimeZone.setAdapter(adapter1);
		// Entries begin with the zone ID (see buildTimeZoneList), so startsWith with the default
		// zone ID finds the phone's own zone.
		TimeZone tz = TimeZone.getDefault();
		for (int i = 0; i < listTZ.size(); i++) {
			if (listTZ.get(i).startsWith(tz.getID()) ) {
				spinnerTimeZone.setSelection(i);
				break; 
			}
		}
		
		// Debug mode pre-checks sample values and shows every option. Otherwise all indexes start
		// unchecked and only hour format is shown, so the CONFIG message later sends "off" for
		// temperature and UV, and for air index "off" (TW/HK) or an empty value (other countries).
		if (Common.g_bDebugMode) {
			chkHourFormat12.setChecked(false);
			chkHourFormat24.setChecked(true);
			chkTempIdxC.setChecked(true);
			chkTempIdxF.setChecked(false);
			chkAirIdxAQI.setChecked(false);
			chkAirIdxPM25.setChecked(true);
			chkAirIdxAQHI.setChecked(true);
			chkUVIdxUV.setChecked(true);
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
			}
			else if (m_strOSCountryCode.equals("HK")) {
				chkAirIdxPM25.setVisibility(View.GONE);
				chkAirIdxAQI.setVisibility(View.GONE);
				chkAirIdxAQHI.setVisibility(View.VISIBLE);
				// For HK the debug layout also disables the UV checkbox.
				chkUVIdxUV.setEnabled(false);
			}
		}
		else {
			chkHourFormat12.setChecked(false);
			chkHourFormat24.setChecked(true);
			chkTempIdxC.setChecked(false);
			chkTempIdxF.setChecked(false);
			chkAirIdxAQI.setChecked(false);
			chkAirIdxPM25.setChecked(false);
			chkAirIdxAQHI.setChecked(false);
			chkUVIdxUV.setChecked(false);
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
			
		// The different-Wi-Fi fields start hidden and disabled; chkChangedListener reveals and
		// enables them together when the box is checked.
		chkWiFiDifferent = (CheckBox) findViewById(R.id.chkWiFiDifferent);
		chkWiFiDifferent.setOnCheckedChangeListener(chkChangedListener);
		textWiFiSSID_different = (TextView) findViewById(R.id.textWiFiSSID_different);
		editWiFiSSID_different = (EditText) findViewById(R.id.editWiFiSSID_different);
		textWiFiPassword_different = (TextView) findViewById(R.id.textWiFiPassword_different);
		editWiFiPassword_different = (EditText) findViewById(R.id.editWiFiPassword_different);
		textDifferentWiFi_reminder = (TextView) findViewById(R.id.textDifferentWiFi_reminder);
		chkWiFiDifferent.setChecked(false);
		editWiFiSSID_different.setEnabled(false);
		editWiFiPassword_different.setEnabled(false);
		textWiFiSSID_different.setVisibility(View.GONE);
		textWiFiPassword_different.setVisibility(View.GONE);
		editWiFiSSID_different.setVisibility(View.GONE);
		editWiFiPassword_different.setVisibility(View.GONE);
		textDifferentWiFi_reminder.setVisibility(View.GONE);
				
		connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		m_WifiManager  = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The filter matches both the package-name action and connectivity changes; MyReceiver
		// tells them apart by action.
		IntentFilter intentFilter = new IntentFilter(getApplicationContext().getPackageName());
		intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(my_receiver, intentFilter);
		
		// Page 0 is laid out before the location checks, so any permission prompt or settings
		// dialog appears over it.
		show_page(page, -1);
		
		m_LocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean isEnabled_passive, isEnabled_network, isEnabled_gps;
		// The passive provider state is only logged; the decision below uses the network and GPS
		// providers.
		isEnabled_passive = m_LocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
		isEnabled_network = m_LocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		isEnabled_gps = m_LocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Log.i(TAG, "GPS provider: Passive=" + isEnabled_passive + ", Network=" + isEnabled_network + ", GPS=" + isEnabled_gps);
		// Either provider on needs fine location permission on API 23+; with neither on, API 23+
		// asks the user to open location settings. Below API 23 there are no runtime permissions,
		// so location is usable at once.
		if (isEnabled_network == true) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION);
					// Stays NO until onRequestPermissionsResult reports a grant; the following
					// onResume then reads the position.
					m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_NO;
					Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE = NO");
				} else {
					m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
					Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE = OK");
				}
			} else {
				m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
				Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE = OK");
			}
		}
		else if (isEnabled_network == false && isEnabled_gps == true) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION);
					m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_NO;
					Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE = NO");
				} else {
					m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
					Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE = OK");
				}
			} else {
				m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
				Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE = OK");
			}
		}
		else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_NO;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.Enable_GPS)
					   .setCancelable(false)
					   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					          public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
					        	  // Yes marks location usable and opens the system location
					        	  // settings; on return onResume calls getLocation, which leaves
					        	  // the position at the sentinel if no provider has a cached fix.
					        	  m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
					        	  startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					          }
					      })
					   .setNegativeButton("No", new DialogInterface.OnClickListener() {
					          public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
					               // No leaves the flag at NO, so onResume skips getLocation and
					               // the map page asks the user to pick a station.
					               dialog.cancel();
					          }
					   });
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
				Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE = OK");
			}
		}

		// getSSID wraps UTF-8 names in double quotes, e.g. "\"Home\"" becomes Home; the bare name
		// is what the device must join and what the prompt shows.
		WifiInfo wifiInfo = m_WifiManager.getConnectionInfo();
		strSSID_original = wifiInfo.getSSID();
		strSSID_original = strSSID_original.replaceAll("\"", "");
		strBSSID_original = wifiInfo.getBSSID();
		Log.i(TAG, "strSSID_original=" + strSSID_original);
		
		// Only logged; nothing below depends on this check.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			Log.i(TAG, "NetworkInfo = null");
		} else {
			if (networkInfo.isConnected()) {
				Log.d(TAG, "WiFi SSID: " + networkInfo.getExtraInfo());
			} else {
				Log.i(TAG, "NetworkInfo : not connected");
			}
		}
	   
		// A space goes before the second part unless it already starts with an apostrophe, so a
		// possessive attaches directly to the SSID.
		textWiFiPassword.setText(getString(R.string.EnterWifiPassword_1) + " " + strSSID_original +
				(getString(R.string.EnterWifiPassword_2).startsWith("'") ? "" : " ") + getString(R.string.EnterWifiPassword_2));
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart()");
    }

    /**
     * Reads the position whenever location is usable, which also covers the return from the
     * settings screen or the permission dialog. It reattaches the handler so service messages
     * reach this activity. The station list is requested only while none is stored, and the
     * markers are cleared with it so lstMarker indices keep matching lstWS.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");        
        
        if (m_nWifiScan_Available == STAT_WIFI_SCAN_AVAILABLE_OK) {
        	getLocation(this);
        }
        
        if (Common.g_my_service != null) {
        	Common.g_my_service.set_handler_sdw(handler_general);
    		if (lstWS.size() == 0) {
    			lstMarker.clear();
    			// Fields are separated by ';': message type, own MAC, an empty field, then the
    			// item name; the reply starting "MB102_NDD1;DATA;wslist=" is parsed in the
    			// handler's last branch.
    			Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;QUERY;" + m_strMyMac + ";;" + "wslist");
    		}
    	}	
    }
    
    @Override
    public void onPause() {
    	Log.i(TAG, "onPause()");
        super.onPause(); 
    }
    
    /**
     * Detaches the handler so the service stops posting to a destroyed activity.
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * the call is wrapped and the error only logged.
     */
    @Override
    public void onDestroy() {
    	Log.i(TAG, "onDestroy()");
    	super.onDestroy();
    	bActivityActive = false;
    	if (Common.g_my_service != null) {
    		Common.g_my_service.set_handler_sdw(null);
    	}	
    	try {
    		unregisterReceiver(my_receiver);
		} catch (Exception e) {
			Log.e(TAG, "onDestroy(), e=" + e.getMessage());
		}
    }
        
    /**
     * The write-settings grant is checked only on API 23 exactly; a refusal there shows the
     * permission result page, and other API levels ignore the result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        Log.i(TAG, "onActivityResult(), requestCode=" + requestCode + ", resultCode=" + resultCode);
    	super.onActivityResult(requestCode, resultCode, resultIntent);
    	
    	if (requestCode == RESULT__WRITE_SETTINGS_PERMISSION) {
    		Log.i(TAG, "  -- RESULT__WRITE_SETTINGS_PERMISSION");
    		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
    			Log.i(TAG, "     not Android 6.0, bypass");
    		}
    		else {
        		if (Settings.System.canWrite(this) == true) {
        			Log.i(TAG, "     success!");
                }
                else {
                	Log.e(TAG, "     failed ***");
                	show_page(PAGE_9_RESULT, STATE_FAILED__ANDROID_6__NO_PERMISSION);
                }
    		}
    	}
    }

	/**
	 * Only a grant for the fine location request sets OK. An empty result array, as from a
	 * cancelled request, counts as a denial and leaves the flag at NO, so getLocation keeps
	 * returning early.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] sPermissions, int[] iResults) {
		if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION && iResults.length > 0 && iResults[0] == PackageManager.PERMISSION_GRANTED) {
			m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
			Log.i(TAG, "onRequestPermissionsResult(), STAT_WIFI_SCAN_AVAILABLE = OK");
	    } 
		else {
			Log.e(TAG, "onRequestPermissionsResult(), STAT_WIFI_SCAN_AVAILABLE = NG!");
		}
	}

	/**
	 * Hides the keyboard of the focused view; does nothing when no view has focus.
	 */
	void dismiss_soft_keyboard() {
		View vFocus = getCurrentFocus();
		if (vFocus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(vFocus.getWindowToken(), 0);
		}
	}
	
    /**
     * Dispatches first on the current page, then on which of the three buttons was pressed; each
     * page gives the buttons its own meaning (Other is "No" on the blue-light page and "Cancel"
     * during pairing). Page and button pairs with no branch do nothing.
     */
    private View.OnClickListener bntClickListener = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
            if (page == PAGE_0_SMART_CONFIG_REMINDER) {
                if (v == btn_Back) {
    				finish();
    			}
                else if (v == btn_Next) {
    				show_page(PAGE_0b_BLUE_LIGHT, -1);
                }
    		}
    		else if (page == PAGE_0b_BLUE_LIGHT) {
    			if (v == btn_Back) {
   					show_page(PAGE_0_SMART_CONFIG_REMINDER, -1);
                }
                else if (v == btn_Other) {
    				// "No" on the blue-light page ends on the result page with the retry
    				// suggestion.
    				show_page(PAGE_9_RESULT, STATE_CANCELED__NEED_RESET);
    			}
    			else if (v == btn_Next) {
    				// With a known position, the nearest station is highlighted and centred before
    				// the map is shown. This is skipped when no station is stored (index -1) or
    				// the map is not ready, and the map page then asks for a choice or a
    				// confirmation.
    				if (m_dblLat_me < 200. && m_dblLng_me < 200.) {
	    				nIdx_WS = find_nearest_weather(m_dblLat_me, m_dblLng_me);
	    				if (nIdx_WS >= 0 && map != null) {
	    					lstMarker.get(nIdx_WS).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.gps_red_32x32));
	    					lstMarker.get(nIdx_WS).showInfoWindow();
	    					// Zoom 8 for TW and other countries, 11 for HK.
	    					float fZoomLevel = 8;
	    					if (m_strOSCountryCode.equals("TW") == true) {
	    					}
	    					else if (m_strOSCountryCode.equals("HK") == true) {
	    						fZoomLevel = 11;
	    					}
		    				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lstWS.get(nIdx_WS).getLat(), 
		    	 			                                                            lstWS.get(nIdx_WS).getLng()) , fZoomLevel));
	    				}
    				}
    				show_page(PAGE_0c_MAP, -1);
    			}
    		}
    		else if (page == PAGE_0c_MAP) {
    			if (v == btn_Back) {
   					show_page(PAGE_0b_BLUE_LIGHT, -1);
                }
    			else if (v == btn_Next) {
    				show_page(PAGE_1_WIFI_PASSWORD, -1);
    			}
    		}
    		else if (page == PAGE_1_WIFI_PASSWORD) {
    			// The keyboard is hidden for any button on this page, since the password field may
    			// still have focus.
    			dismiss_soft_keyboard();
    			if (v == btn_Back) {
   					show_page(PAGE_0c_MAP, -1);
                }
                else if (v == btn_Other) {
    			}
    			else if (v == btn_Next) {
    				// The page is shown first, so show_page stores the last-known SSID and
    				// password before the worker thread starts reading the password field.
    				show_page(PAGE_1b_PRESS_PAIRING_BUTTON, -1);
        			do_smart_config();
    			}
    		}
    		else if (page == PAGE_1b_PRESS_PAIRING_BUTTON) {
    			if (v == btn_Back) {
   					show_page(PAGE_1_WIFI_PASSWORD, -1);
                }
    			else if (v == btn_Other) {
    				// cancel_smart_config changes state before interrupting, so the
    				// MESSAGE_SMART_CONFIG__END that follows the interrupt does not replace this
    				// result page.
    				nProgress_Percent = 0;
    				cancel_smart_config();
    				show_page(PAGE_9_RESULT, STATE_CANCELED__SMART_CONFIG);
    			}
    			else if (v == btn_Next) {
    			}
    		}
    		else if (page == PAGE_3_CONNECTING_TO_CLOUD) {
                if (v == btn_Other) {
                	// 20 is the value the connecting page starts its progress bar at.
                	nProgress_Percent = 20;
    				show_page(PAGE_9_RESULT, STATE_CANCELED__CONNECT_CLOUD);
    			}
    			else if (v == btn_Next) {
    			}
    		}
    		else if (page == PAGE_7_NDD_MORE_1) {
    			if (v == btn_Back) {
                }
    			else if (v == btn_Other) {
    				show_page(PAGE_9_RESULT, STATE_DONE);
    			}
    			else if (v == btn_Next) {
    	            // Builds the settings CONFIG message from the page. hourFormat is -1 and the
    	            // indexes are "off" when nothing is checked; the air index uses the TW or HK
    	            // options and is empty for any other country. A "MB102_NDD1;CONFIG;OK" reply
    	            // while state is STATE_CONFIG_NDD_MORE moves on to the different-Wi-Fi page.
    	            Log.i(TAG, "selected=" + spinnerTimeZone.getSelectedItem());
    	            String sz_tz_str = spinnerTimeZone.getSelectedItem().toString();
    	            // Takes the text from '(' to the end and strips the parentheses and '+':
    	            // "(+8)" gives "8" and 8, "(-5)" keeps its sign and parseInt gives -5.
    	            String sz_tz = sz_tz_str.substring(TextUtils.indexOf(sz_tz_str, "("), sz_tz_str.length()).replace("(", "").replace(")", "").replace("+", "");
    	            int tz = Integer.parseInt(sz_tz);
    	            String country = getCountry(spinnerCountry.getSelectedItem().toString());
    	            int hourFormat = (chkHourFormat12.isChecked()) ? 12 : (chkHourFormat24.isChecked()) ? 24 : -1;
    	            String tempIdx = (chkTempIdxC.isChecked()) ? "C" : (chkTempIdxF.isChecked()) ? "F" : "off";
    	            String airIdx;
    	            if (country.equals("TW")) {
    	            	airIdx = (chkAirIdxAQI.isChecked()) ? "aqi" : (chkAirIdxPM25.isChecked()) ? "pm25" : "off";
    	            }
    	            else if (country.equals("HK")) {
    	            	airIdx = (chkAirIdxAQHI.isChecked()) ? "aqhi" : "off";
    	            }
    	            else {
    	            	airIdx = "";
    	            }
    	            String uvIdx = (chkUVIdxUV.isChecked()) ? "uv" : "off";
    	            Log.i(TAG, "hour=" + hourFormat + ",tempidx=" + tempIdx + ",airidx=" + airIdx + ",uvidx=" + uvIdx + ",tzone=" + tz + ",country=" + country);
    	            
    	            // The device is addressed by the BSSID EspTouch reported, colons removed and
    	            // upper-cased, e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". A sample
    	            // payload tail:
    	            // ";hour=24,tempidx=off,airidx=off,uvidx=off,tzone=8,country=TW,mt=cl".
    	            Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub,
    	            		"MB102_NDD1;CONFIG"
    	               	  + ";" + m_strMyMac
    	               	  + ";" + m_strMac_device_cl.replaceAll(":", "").toUpperCase()
    	               	  + ";hour=" + hourFormat
    	               	  + ",tempidx=" + tempIdx
    	               	  + ",airidx=" + airIdx
    	               	  + ",uvidx=" + uvIdx
    	               	  + ",tzone=" + tz
    	               	  + ",country=" + country
            	          + ",mt=cl");
    			}
    		}
    		else if (page == PAGE_7b_DIFFERENT_WIFI) {
    			if (v == btn_Back) {
    				show_page(PAGE_7_NDD_MORE_1, -1);
                }
    			else if (v == btn_Other) {
    			}
    			else if (v == btn_Next) {
    				// The password is logged only as its length.
    				Log.i(TAG, "wifi_diff=" + ((chkWiFiDifferent.isChecked()) ? "yes" : "no") +
    						", ssid=" + editWiFiSSID_different.getText().toString() + ", pwd length=" + editWiFiPassword_different.getText().length());
    				if (chkWiFiDifferent.isChecked() == true) {
    					// Only an empty SSID is refused; an empty password is sent as is.
    					if (editWiFiSSID_different.getText().toString().equals("")) {
    						Toast.makeText(Activity_SettingsDeviceWizard.this, getString(R.string.WiFi_ssid_cant_not_be_blank), Toast.LENGTH_LONG).show();
    						return;
    					}
   	               		// The page stays until a "MB102_NDD1;CONFIG;OK" reply arrives while state
   	               		// is STATE_CONFIG_DIFFERENT_WIFI, and the handler then shows the done
   	               		// result.
   	               		Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub,
    		    			    "MB102_NDD1;CONFIG"
				           	  + ";" + m_strMyMac
			               	  + ";" + m_strMac_device_cl.replaceAll(":", "").toUpperCase()
				              + ";wifissid=" + editWiFiSSID_different.getText().toString()
				              + ",wifipwd=" + editWiFiPassword_different.getText().toString()
		    					  + ",mt=cl");
    				}
    				else {
    					// Leaving the box unchecked finishes without sending anything to the
    					// device.
    					show_page(PAGE_9_RESULT, STATE_DONE);
			        }
    			}
    		}
    		else if (page == PAGE_9_RESULT) {
    			if (v == btn_Back) {
    				// Restarting from page 0 also resets progress, so a new run starts at 0.
    				nProgress_Percent = 0;
    				show_page(PAGE_0_SMART_CONFIG_REMINDER, -1);
                }
    			else if (v == btn_Other) {
    				// Other is made visible on the result page only for STATE_DONE__WITH_NDD_MORE,
    				// where it leads to the settings page.
    				show_page(PAGE_7_NDD_MORE_1, -1);
    			}
    			else if (v == btn_Next) {
    				finish();
    			}
    		}
    	}
    };
    
    /**
     * Stations and markers are index-aligned, with marker i drawn for station i.
     * find_nearest_weather returns a station index that is then used on lstMarker, and
     * onMarkerClick maps a marker back to its station by the same index.
     */
    List<Item_WS> lstWS = new ArrayList<Item_WS>();
    List<Marker> lstMarker = new ArrayList<Marker>();
	/**
	 * Backing lists of the two spinners, filled once from XML resources in onCreate.
	 */
	ArrayList<String> listCountry = new ArrayList<String>();
	ArrayList<String> listTZ = new ArrayList<String>();
	/**
	 * Index of the highlighted station, -1 when none is highlighted.
	 */
	int nIdx_WS = -1;
	String m_strMyMac = "";
	String m_strOSCountryCode = "";
	
	/**
	 * Centres the camera on a default point for the locale: HK has its own point at zoom 11, and
	 * every other locale uses the first point at zoom 7. It then creates markers for stations
	 * received before the map existed. The empty-list check keeps a second marker set from being
	 * added on top of markers the handler already made.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		Log.i(TAG, "onMapReady");
        this.map = map;
        double dblLat = 23.973988;
        double dblLng = 120.979796;
        float fZoomLevel = 7.0f;
        if (m_strOSCountryCode.equals("TW") == true) {
        	Log.i(TAG, "TW");
        }
        else if (m_strOSCountryCode.equals("HK") == true) {
        	dblLat = 22.293617;
			dblLng = 114.168909;
        	fZoomLevel = 11.0f;
        	Log.i(TAG, "HK");
        }
        LatLng latlng = new LatLng(dblLat, dblLng);
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, fZoomLevel));
        this.map.setOnMarkerClickListener(this);
        // stations that arrived before the map get their markers now
        if (lstMarker.size() == 0) {
        	for (int i = 0; i < lstWS.size(); i++) {
        		lstMarker.add(map.addMarker(new MarkerOptions().title(lstWS.get(i).getName()).position(new LatLng(lstWS.get(i).getLat(), lstWS.get(i).getLng())).icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_blue_32x32))));
        	}
        }
    }
	
	/**
	 * Turns the previously chosen marker blue and the tapped one red, then adopts that station's
	 * coordinates as the phone position and enables Next. Returning true consumes the tap, so the
	 * map's default tap handling does not run and the info window is opened here explicitly.
	 */
	@Override
    public boolean onMarkerClick(final Marker marker) {
        Log.i(TAG, "onMarkerClick()");
        if (nIdx_WS != -1) {
        	lstMarker.get(nIdx_WS).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.gps_blue_32x32));
        }
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.gps_red_32x32));
        marker.showInfoWindow();
        // A marker carries no index, so the station is found by a linear search for the matching
        // marker.
        for (int i = 0; i < lstMarker.size(); i++) {
        	if (lstMarker.get(i).equals(marker) == true) {
        		nIdx_WS = i;
    			// The chosen station's coordinates replace the position, so the cloud step later
    			// sends them as the device location.
    			m_dblLat_me = lstWS.get(nIdx_WS).getLat();
    			m_dblLng_me = lstWS.get(nIdx_WS).getLng();
        		btn_Next.setEnabled(true);
        		Log.i(TAG, "change to " + lstWS.get(nIdx_WS).getName() + ", pos=(" + lstWS.get(nIdx_WS).getLat() + ", " + lstWS.get(nIdx_WS).getLng() + ")");
        		break;
        	}
        }
        return true;
    }
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {	
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {	
		}
	}
	
	/**
	 * Each pair behaves like radio buttons that may both be empty: checking one unchecks its
	 * partner. Unchecking through setChecked(false) calls back with isChecked false, which changes
	 * nothing, so there is no loop. AQHI and UV stand alone.
	 */
	private CompoundButton.OnCheckedChangeListener chkChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
        public void onCheckedChanged(CompoundButton c, boolean isChecked) { 
			if (c == chkHourFormat12) {
				if (isChecked) {
		    		chkHourFormat24.setChecked(false);
		    	}
        	}
			else if (c == chkHourFormat24) {
				if (isChecked) {
		    		chkHourFormat12.setChecked(false);
		    	}
        	}
			else if (c == chkTempIdxC) {
				if (isChecked) {
		    		if (chkTempIdxF.isChecked()) {
		    			chkTempIdxF.setChecked(false);	
		    		}
		    	}
        	}
			else if (c == chkTempIdxF) {
				if (isChecked) {
		    		if (chkTempIdxC.isChecked()) {
		    			chkTempIdxC.setChecked(false);	
		    		}
		    	}
        	}
			else if (c == chkAirIdxAQI) {
				if (isChecked) {
		    		if (chkAirIdxPM25.isChecked()) {
		    			chkAirIdxPM25.setChecked(false);	
		    		}
		    	}
        	}
			else if (c == chkAirIdxPM25) {
				if (isChecked) {
		    		if (chkAirIdxAQI.isChecked()) {
		    			chkAirIdxAQI.setChecked(false);	
		    		}
		    	}
        	}
			else if (c == chkUVIdxUV) {
        	}
			else if (c == chkWiFiDifferent) {
				// Visibility and enabled state change together, so hidden fields cannot be edited.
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
	 * Adds the "id" attribute of every start tag that has one, in document order. A parse error is
	 * logged and keeps the entries read so far. getCountry and the preselection in onCreate read
	 * the country code from the "(CC)" part of these entries.
	 */
	void buildCountryList() { 			
		try {
			XmlResourceParser parser = getResources().getXml(R.xml.country);
			// getEventType reflects the event of the last next() call, so the loop stops right
			// after END_DOCUMENT is read.
			while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
				int event = parser.next();
				if (event == XmlResourceParser.START_TAG) {
					if (parser.getAttributeValue(null, "id") == null) continue;
					else {
						listCountry.add(parser.getAttributeValue(null, "id"));
					}	
				}					
			}
		}
		catch (Exception e) {
			Log.e(TAG, "buildCountryList(), error=" + e.toString());
		}
	}
	
	/**
	 * Returns the text from the first '(' to the end with the parentheses removed, e.g. "Name
	 * (HK)" gives "HK". Without a '(' indexOf is -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	String getCountry(String strCountryLine) {
		return strCountryLine.substring(TextUtils.indexOf(strCountryLine, "("), strCountryLine.length()).replace("(", "").replace(")", "");
	}
	
	/**
	 * Keeps each zone ID from the XML only if the platform knows it, building entries of the form
	 * "ID, display name (+H)" in XML order; the spinner preselection and the settings message both
	 * rely on this shape.
	 */
	void buildTimeZoneList() { 			
		String[] availableIDs = TimeZone.getAvailableIDs();
		try {
			XmlResourceParser parser = getResources().getXml(R.xml.timezones);
			while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
				int event = parser.next();
				if (event == XmlResourceParser.START_TAG) {
					if (parser.getAttributeValue(null, "id") == null) continue;
					else {
						String tzId = parser.getAttributeValue(null, "id");
						// Linear scan of all available IDs for each XML ID; the first exact match
						// adds the entry and ends the scan.
						for (int i = 0; i < availableIDs.length; i++) {
							TimeZone tz = TimeZone.getTimeZone(availableIDs[i]);
							if (tzId.equals(tz.getID()) == true) {
								// The offset is in whole hours of the raw offset, without daylight
								// saving: 28800000 ms gives "+8", -18000000 gives "-5", and
								// 19800000 (5.5 h) gives "+5" because integer division drops the
								// fraction. The display name has the localized suffixes listed
								// here removed.
								listTZ.add(tz.getID() +
										", " +
										tz.getDisplayName(false, TimeZone.LONG).replace("標準時間", "").replace("時間", "") + 
										" (" +
										((tz.getRawOffset() >= 0 ? "+" : "-") + Math.abs(tz.getRawOffset() / (60 * 60 * 1000))) + ")"
								);
								break;
							}
						}
					}	
				}					
			}
		}
		catch (Exception e) {
			Log.e(TAG, "buildTimeZoneList(), error=" + e.toString());
		}
	}
	
	/**
	 * Hides every panel, the map and the progress spinner and resets the button labels, then shows
	 * only the parts of the chosen page. nState is read only by the result page, where it selects
	 * the message and the final state. this.page is set first, so clicks dispatch on the new page.
	 */
	private void show_page(int page, int nState) {
		Log.i(TAG, "show_page(" + page + ", " + nState + ")");
		this.page = page;
		btnClose.setVisibility(View.GONE);
		layoutBottom.setVisibility(View.VISIBLE);
		pgRunning.setVisibility(View.GONE);
		svWifiPassword.setVisibility(View.GONE);
		svWorking.setVisibility(View.GONE);
		svMessage.setVisibility(View.GONE);
		svNDDMore.setVisibility(View.GONE);
		svDifferentWiFi.setVisibility(View.GONE);
		try {
			// getView can be null before the fragment's view exists; the failure is logged and
			// layout continues.
			mapFragment.getView().setVisibility(View.GONE);
		} catch (Exception e) {
    		Log.e(TAG, "error=" + e.toString());
    	}
		textMessage_Map.setVisibility(View.GONE);
		imgPressPButton.setVisibility(View.GONE);
		btn_Back.setText(R.string.Back);
		btn_Other.setText(R.string.Bypass);
		btn_Next.setText(R.string.Next);
		switch (page) {
			case PAGE_0_SMART_CONFIG_REMINDER:
				svMessage.setVisibility(View.VISIBLE);
				textMessage.setText(R.string.SmartConfig_Reminder);
				btn_Back.setText(getString(R.string.Cancel));
				btn_Back.setVisibility(View.VISIBLE);
				btn_Back.setEnabled(true);	
        		llDevideLine1.setVisibility(View.VISIBLE);
				btn_Other.setVisibility(View.GONE);
				llDevideLine2.setVisibility(View.GONE);
    			btn_Next.setVisibility(View.VISIBLE);
            	btn_Next.setEnabled(true);
				break;
				
			case PAGE_0b_BLUE_LIGHT:
				svMessage.setVisibility(View.VISIBLE);
				textMessage.setText(R.string.SmartConfig_Reminder2_bibi);
				btn_Back.setVisibility(View.VISIBLE);
				btn_Back.setEnabled(true);	
        		llDevideLine1.setVisibility(View.VISIBLE);
				btn_Other.setText(getString(R.string.No));
				btn_Other.setVisibility(View.VISIBLE);
    			btn_Other.setEnabled(true);	
				llDevideLine2.setVisibility(View.VISIBLE);
    			btn_Next.setText(getString(R.string.Yes));
    			btn_Next.setVisibility(View.VISIBLE);
            	btn_Next.setEnabled(true);
				break;
				
			case PAGE_0c_MAP:
				mapFragment.getView().setVisibility(View.VISIBLE);
				textMessage_Map.setVisibility(View.VISIBLE);
				Log.i(TAG, "pos=(" + m_dblLat_me + "," + m_dblLng_me + ")");
				// Without a map the user cannot pick a station. If no position is known either, a
				// fixed fallback position is filled in so the cloud step, which needs a position,
				// can still go ahead.
				if (map == null) {
					if (m_dblLat_me < 200. && m_dblLng_me < 200.) {
						textMessage_Map.setText(getString(R.string.GPS_no_map_has_pos));
		        		btn_Next.setEnabled(true);
					}
					else {
						m_dblLat_me = 25.047682;
						m_dblLng_me = 121.517369;
						textMessage_Map.setText(getString(R.string.GPS_no_map_no_pos));
		        		btn_Next.setEnabled(true);
					}
				}
				else {
					// With a map but no position, Next stays disabled until a marker tap in
					// onMarkerClick enables it.
					if (m_dblLat_me < 200. && m_dblLng_me < 200.) {
						textMessage_Map.setText(getString(R.string.GPS_confirm));
		        		btn_Next.setEnabled(true);
					}
					else {
						textMessage_Map.setText(getString(R.string.GPS_please_select));
		        		btn_Next.setEnabled(false);
					}
				}
				btn_Back.setVisibility(View.VISIBLE);
				btn_Back.setEnabled(true);	
        		llDevideLine1.setVisibility(View.VISIBLE);
				btn_Other.setVisibility(View.GONE);
				llDevideLine2.setVisibility(View.GONE);
    			btn_Next.setVisibility(View.VISIBLE);
				break;
				
			case PAGE_1_WIFI_PASSWORD:
				svWifiPassword.setVisibility(View.VISIBLE);
				// The stored password is refilled only for the same SSID.
				if (strSSID_original.equals(Common.strWiFI_ssid_lastKnown)) {
					editWiFiPassword.setText(Common.strWiFI_pwd_lastKnown);
				}
				btn_Back.setVisibility(View.VISIBLE);
				btn_Back.setEnabled(true);
				llDevideLine1.setVisibility(View.VISIBLE);
				btn_Other.setVisibility(View.GONE);
				llDevideLine2.setVisibility(View.GONE);
    			btn_Next.setVisibility(View.VISIBLE);
            	btn_Next.setEnabled(true);
				break;
				
			case PAGE_1b_PRESS_PAIRING_BUTTON:
				// Saved for the next run of the wizard; page 1 restores the password when the SSID
				// matches.
				Common.strWiFI_ssid_lastKnown = strSSID_original;
				Common.strWiFI_pwd_lastKnown = editWiFiPassword.getText().toString();
				pgRunning.setVisibility(View.VISIBLE);
				imgPressPButton.setVisibility(View.VISIBLE);
				svMessage.setVisibility(View.VISIBLE);
				textMessage.setText(R.string.press_pairing_button);
				btn_Back.setVisibility(View.GONE);
				btn_Back.setEnabled(false);
				llDevideLine1.setVisibility(View.GONE);
				btn_Other.setText(R.string.Cancel);
				btn_Other.setVisibility(View.VISIBLE);
				llDevideLine2.setVisibility(View.VISIBLE);
    			btn_Next.setVisibility(View.VISIBLE);
            	// Next stays disabled; the page advances only through the handler once smart
            	// config reports a result.
            	btn_Next.setEnabled(false);
				break;
				
			case PAGE_2_WORKING:
				break;
				
			case PAGE_3_CONNECTING_TO_CLOUD:
				svWorking.setVisibility(View.VISIBLE);
				textWorking.setText(R.string.WiFi_configured_and_connecting_to_cloud);
				btn_Back.setVisibility(View.GONE);
            	btn_Back.setEnabled(false);	
            	llDevideLine1.setVisibility(View.GONE);
                btn_Other.setText(R.string.Cancel);
                btn_Other.setVisibility(View.VISIBLE);
				llDevideLine2.setVisibility(View.VISIBLE);
    			btn_Next.setVisibility(View.VISIBLE);
            	btn_Next.setEnabled(false);
            	
            	// The connecting page always starts at a fixed 20%.
            	pgWorking.setProgress(20);
        		textWorkingPercent.setText("20%");
				break;
				
			case PAGE_7_NDD_MORE_1:
				// Entering the settings page sets the state that routes the "MB102_NDD1;CONFIG;OK"
				// reply to the different-Wi-Fi page, and reattaches the handler so that reply
				// arrives here.
				state = STATE_CONFIG_NDD_MORE;
		    	if (Common.g_my_service != null) {
		        	Common.g_my_service.set_handler_sdw(handler_general);
		    	}	
	            
				svNDDMore.setVisibility(View.VISIBLE);
				btn_Back.setVisibility(View.GONE);
            	btn_Back.setEnabled(false);
            	llDevideLine1.setVisibility(View.GONE);
            	btn_Other.setText(R.string.Cancel);
            	btn_Other.setVisibility(View.VISIBLE);
            	btn_Other.setEnabled(true);
				llDevideLine2.setVisibility(View.VISIBLE);
    			btn_Next.setVisibility(View.VISIBLE);
            	btn_Next.setEnabled(true);
				break;
				
			case PAGE_7b_DIFFERENT_WIFI:
				// Sets the state under which the next "MB102_NDD1;CONFIG;OK" reply finishes the
				// wizard.
				state = STATE_CONFIG_DIFFERENT_WIFI;
				svDifferentWiFi.setVisibility(View.VISIBLE);
				btn_Back.setVisibility(View.VISIBLE);
            	btn_Back.setEnabled(true);	
            	llDevideLine1.setVisibility(View.VISIBLE);
            	btn_Other.setText(R.string.Cancel);
            	btn_Other.setVisibility(View.GONE);
            	btn_Other.setEnabled(false);
				llDevideLine2.setVisibility(View.VISIBLE);
    			btn_Next.setVisibility(View.VISIBLE);
            	btn_Next.setEnabled(true);
				break;
				
			case PAGE_7_AC_CALIBRATE_REMINDER:
				svMessage.setVisibility(View.VISIBLE);
				textMessage.setText(R.string.AC_Calibrate_Reminder);
				btn_Back.setVisibility(View.VISIBLE);
				btn_Back.setEnabled(true);	
        		llDevideLine1.setVisibility(View.VISIBLE);
				btn_Other.setVisibility(View.GONE);
				llDevideLine2.setVisibility(View.GONE);
    			btn_Next.setVisibility(View.VISIBLE);
            	btn_Next.setEnabled(true);
				break;
				
			case PAGE_7_AC_CALIBRATE_WORKING:
				svWorking.setVisibility(View.VISIBLE);
				textWorking.setText(R.string.lblWorking);
				pgWorking.setProgress(5);
        		textWorkingPercent.setText("5%");
				btn_Back.setVisibility(View.VISIBLE);
            	btn_Back.setEnabled(false);	
            	llDevideLine1.setVisibility(View.VISIBLE);
                btn_Other.setVisibility(View.GONE);
				llDevideLine2.setVisibility(View.GONE);
    			btn_Next.setVisibility(View.VISIBLE);
            	btn_Next.setEnabled(false);
				break;
				
			// Finish closes the activity. Smart config failure, missing position, lost MQTT
			// connection and either cancellation all leave state at STATE_FAILED__GENERAL; any
			// other nState, including -1, clears the message.
			case PAGE_9_RESULT:		
	    		svMessage.setVisibility(View.VISIBLE);
				btn_Back.setVisibility(View.VISIBLE);
				btn_Back.setEnabled(false);	
				llDevideLine1.setVisibility(View.VISIBLE);
				btn_Other.setVisibility(View.GONE);
				llDevideLine2.setVisibility(View.GONE);
				btn_Next.setVisibility(View.VISIBLE);
            	btn_Next.setEnabled(true);
            	btn_Next.setText(R.string.Finish);
				if (nState == STATE_DONE) {
					state = STATE_DONE;
					textMessage.setText(getString(R.string.RESULT_DONE));
				}
				else if (nState == STATE_DONE__WITH_NDD_MORE) {
					// Only this outcome shows the More button that leads to the settings page.
					state = STATE_DONE__WITH_NDD_MORE;
					textMessage.setText(getString(R.string.RESULT_DONE));
					btn_Other.setText(R.string.More);
					btn_Other.setVisibility(View.VISIBLE);
					llDevideLine2.setVisibility(View.VISIBLE);
				}
    			else if (nState == STATE_DO_SMART_CONFIG) {
    				textMessage.setText(getString(R.string.RESULT_CANNOT_SMART_CONFIG));
	    			state = STATE_FAILED__GENERAL;
	    			Log.i(TAG, "\n*************************************************");
					Log.i(TAG, "state = STATE_DO_SMART_CONFIG (can not smart config)");
					Log.i(TAG, "*************************************************");
				}
				else if (nState == STATE_DO_CONNECT_CLOUD__NO_POS) {
					textMessage.setText(getString(R.string.RESULT_CANNOT_CONNECT_CLOUD__NO_POS));
					state = STATE_FAILED__GENERAL;
					Log.i(TAG, "\n*************************************************");
					Log.i(TAG, "state = STATE_DO_CONNECT_CLOUD__NO_POS");
					Log.i(TAG, "*************************************************");
				}
				else if (nState == STATE_DO_CONNECT_CLOUD__DISCONNECTED) {
					textMessage.setText(getString(R.string.RESULT_CANNOT_CONNECT_CLOUD__DISCONNECTED));
					state = STATE_FAILED__GENERAL;
					Log.i(TAG, "\n*************************************************");
					Log.i(TAG, "state = STATE_DO_CONNECT_CLOUD__DISCONNECTED");
					Log.i(TAG, "*************************************************");
				}
				else if (nState == STATE_CANCELED__SMART_CONFIG) {
					textMessage.setText(getString(R.string.CANCELED__SMART_CONFIG));
					state = STATE_FAILED__GENERAL;
					Log.i(TAG, "\n*************************************************");
					Log.i(TAG, "state = STATE_CANCELED__SMART_CONFIG");
					Log.i(TAG, "*************************************************");
				}
				else if (nState == STATE_CANCELED__CONNECT_CLOUD) {
					textMessage.setText(getString(R.string.CANCELED__CONNECT_CLOUD));
					state = STATE_FAILED__GENERAL;
					Log.i(TAG, "\n*************************************************");
					Log.i(TAG, "state = STATE_CANCELED__CONNECT_CLOUD");
					Log.i(TAG, "*************************************************");
				}
				else if (nState == STATE_FAILED__ANDROID_6__NO_PERMISSION) {
					textMessage.setText(getString(R.string.RESULT__ANDROID_6__NO_PERMISSION));
					state = STATE_FAILED__ANDROID_6__NO_PERMISSION;
					Log.i(TAG, "\n*************************************************");
					Log.i(TAG, "state = STATE_FAILED__ANDROID_6__NO_PERMISSION");
					Log.i(TAG, "*************************************************");
				}
				else if (nState == STATE_FAILED__GPS) {
					textMessage.setText(getString(R.string.RESULT__GPS_FAILED));
					state = STATE_FAILED__GPS;
					Log.i(TAG, "\n*************************************************");
					Log.i(TAG, "state = STATE_FAILED__GPS");
					Log.i(TAG, "*************************************************");
				}
				else if (nState == STATE_CANCELED__NEED_RESET) {
					textMessage.setText(getString(R.string.RetrySuggestion));
					state = STATE_FAILED__GPS;
					Log.i(TAG, "\n*************************************************");
					Log.i(TAG, "state = STATE_CANCELED__NEED_RESET");
					Log.i(TAG, "*************************************************");
				}
	            else if (nState == STATE_CANNOT_CALIBRATE) {
	            	textMessage.setText(getString(R.string.RESULT_CANNOT_CALIBRATE));
					state = STATE_CANNOT_CALIBRATE;
				}
	            else {
					textMessage.setText("");
				}
				break;

			default: 
				break;
		}
	}

	/**
	 * Compares squared differences in degrees; the square root is left out because it does not
	 * change which value is smallest. From (0,0), a station at (1,1) scores 2 and one at (0,2)
	 * scores 4, so the first is chosen. On a tie the earlier station is kept, and an empty list
	 * returns -1.
	 */
	int find_nearest_weather(double dblLat, double dblLng) {
		Log.i(TAG, "find_nearest_weather(), pos=(" + dblLat + ", " + dblLng + ")");
		double dblDist_min = -1.0;
		int nIdx_closest = -1;
		for (int i = 0; i < lstWS.size(); i++) {
			Item_WS ws = lstWS.get(i);
			// squared distance is enough for comparison
			double dblDist = (ws.getLat() - dblLat) * (ws.getLat() - dblLat) + (ws.getLng() - dblLng) * (ws.getLng() - dblLng);
			// A negative minimum means no candidate yet, so the first station is always taken.
			if (dblDist_min < 0.0 || dblDist < dblDist_min) {
				nIdx_closest = i;
				dblDist_min = dblDist;
			}
		}
		if (nIdx_closest == -1) {
			Log.i(TAG, "  not found");
		}
		else {
			Log.i(TAG, "  nIdx_closest=" + nIdx_closest + ", location=" + lstWS.get(nIdx_closest).getName());
		}
		return nIdx_closest;
	}

	/**
	 * Created on the main thread while the activity is constructed, so it runs on the main looper;
	 * every worker thread and the receiver reach the widgets through it.
	 */
	public Handler handler_general = new Handler() {
		public void handleMessage(Message msg) {	
		    int what = msg.what;
		    
   			String sz = (String) msg.obj;
   			// A null obj becomes "", so the prefix checks below can run on every message.
   			if (sz == null) {
   				sz = "";
   			}
		    Log.i(TAG, "handler_general, received : what=" + what + ", obj=" + sz);
		    			    
			if (what == MESSAGE_SHOW_PROGRESS_PERCENT) {
		    	Log.i(TAG, "MESSAGE_SHOW_PROGRESS_PERCENT");
		    	// Clamped below 100, e.g. 120 shows 99%; only MESSAGE_UPDATE_PROGRESS_DONE shows
		    	// 100%.
		    	pgWorking.setProgress((nProgress_Percent < 99) ? nProgress_Percent : 99);
	    		textWorkingPercent.setText(((nProgress_Percent < 99) ? nProgress_Percent : 99) + "%");
	    	}
			else if (what == MESSAGE_UPDATE_PROGRESS_DONE) {
		    	Log.i(TAG, "MESSAGE_UPDATE_PROGRESS_DONE");
		    	pgWorking.setProgress(100);
        		textWorkingPercent.setText("100%");
	    	}
			else if (what == MESSAGE_SHOW_PAGE_RESULT) {
		    	Log.i(TAG, "MESSAGE_SHOW_PAGE_RESULT");
		    	// arg1 carries the result state that the sender chose.
		    	show_page(PAGE_9_RESULT, msg.arg1);
	    	}
			else if (what == MESSAGE_WIFI_CONNECTED) {
		    	Log.i(TAG, "MESSAGE_WIFI_CONNECTED");
		    	// SSID and BSSID are read again from WifiManager rather than from msg.obj; the
		    	// next smart config then uses the network the phone has just joined.
		    	WifiInfo wifiInfo = m_WifiManager.getConnectionInfo();
				strSSID_original = wifiInfo.getSSID();
				strSSID_original = strSSID_original.replaceAll("\"", "");
				strBSSID_original = wifiInfo.getBSSID();
				Log.i(TAG, "strSSID_original=" + strSSID_original);
	    	}
			else if (what == MESSAGE_WIFI_DISCONNECTED) {
		    	Log.i(TAG, "MESSAGE_WIFI_DISCONNECTED");
	    	}
    		else if (what == MESSAGE_SMART_CONFIG__ONE_MORE_DOT) {
    			Log.i(TAG, "MESSAGE_SMART_CONFIG__ONE_MORE_DOT");
    			// Each message adds one dot to the page text as a sign of progress.
    			textMessage.setText(textMessage.getText().toString() + ".");
    		}
	    	else if (what == MESSAGE_SMART_CONFIG__OK) {
	    		Log.i(TAG, "MESSAGE_SMART_CONFIG__OK");
				// Needs a live MQTT connection and a known position, and shows the matching
				// failure page otherwise. On success it sends the position in a CONFIG message and
				// waits for "MB102_NDD1;CONFIG;OK" while state is STATE_DO_CONNECT_CLOUD.
				if (Common.g_my_service != null && Common.g_my_service.mqtt_isConnected() == true) {
					if (m_dblLat_me < 200. && m_dblLng_me < 200.) {
			            if (Common.g_my_service != null) {
				        	Common.g_my_service.set_handler_sdw(handler_general);
				    	}	
						// state is set before the page change and the publish, so a reply that
						// comes back at once is already routed to the cloud step.
						state = STATE_DO_CONNECT_CLOUD;
						show_page(PAGE_3_CONNECTING_TO_CLOUD, -1);
	    				Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, 
	    	    				"MB102_NDD1;CONFIG"
			    	    	    + ";" + m_strMyMac
			    	    	    + ";" + m_strMac_device_cl.replaceAll(":", "").toUpperCase()
			    	    	    + ";lat=" + m_dblLat_me
			    	    	    + ",lng=" + m_dblLng_me
			    	    	    + ",mt=cl");
	    				
	    				// call "who_is_online" for double check
						new Thread(new Runnable() {
					        // Polls for about 7.5 s in five rounds of a 0.5 s wait, a
					        // who_is_online query and a 1 s wait. Queries go out only once the
					        // CONFIG reply has moved state to STATE_DONE__WITH_NDD_MORE, whose
					        // branch parses the answers.
					        public void run() {
								for (int i = 0; i < 5; i++) {
			    					try { Thread.sleep(500); } catch (InterruptedException e) {}
			    					if (state == STATE_DONE__WITH_NDD_MORE) {
					            		Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub, "MB102_NDD1;QUERY;" + m_strMyMac + ";;" + "who_is_online");
					            	}
					            	try { Thread.sleep(1000); } catch (InterruptedException e) {}
								}
					        }
				        }).start();
	            	}
	            	else {
	            		show_page(PAGE_9_RESULT, STATE_DO_CONNECT_CLOUD__NO_POS);		    	
					}
				}
		    	else {
		    		show_page(PAGE_9_RESULT, STATE_DO_CONNECT_CLOUD__DISCONNECTED);
		    	}
	    	}
	    	else if (what == MESSAGE_AC_CALIBRATE__TIMEOUT) {
    			Log.i(TAG, "MESSAGE_AC_CALIBRATE__TIMEOUT");
    			// The timeout matters only while calibration is running; in any other state it is
    			// ignored.
    			if (state == STATE_AC_CALIBRATE) {
    				show_page(PAGE_9_RESULT, STATE_CANNOT_CALIBRATE);
    			}
	    	}
	    	else if (what == MESSAGE_SMART_CONFIG__END) {
	    		Log.i(TAG, "MESSAGE_SMART_CONFIG__END");
	    		// END follows executeForResults returning, with or without a result. It counts as
	    		// a failure only if no result or cancel has changed state first.
	    		if (state == STATE_DO_SMART_CONFIG) {
	    			show_page(PAGE_9_RESULT, STATE_DO_SMART_CONFIG);
	    		}
	    	}
	    	else if (what == Common.MESSAGE_MQTT_RECEIVED) {
	    		Log.i(TAG, "MESSAGE_MQTT_RECEIVED, state=" + state);
	    		// Replies are routed by the current state; the same "MB102_NDD1;CONFIG;OK" text
	    		// means different steps in different states.
	    		if (state == STATE_DO_CONNECT_CLOUD) {
	    			if (sz.startsWith("MB102_NDD1;CONFIG;OK") == true) {
		            	pgWorking.setProgress(100);
		            	textWorkingPercent.setText("100%");
		            	show_page(PAGE_9_RESULT, STATE_DONE__WITH_NDD_MORE);
	    			}
	            }
	    		else if (state == STATE_DONE__WITH_NDD_MORE) {
	            	// Entries are separated by ',' and fields by '~'. When an entry's client MAC
	            	// equals the configured device's compact upper-case BSSID and its type
	            	// resolves to the label given to NDD-1 entries with connection type WIFI_EXT,
	            	// the wizard skips the settings offer and shows the plain done result.
	            	String strKeyword = "MB102_NDD1;DATA;;WHO_IS_ONLINE=";
	    			if (sz.startsWith(strKeyword)) {
	            		// entries separated by ',', fields by '~': [1] device type, [5] connection type, [6] client mac
	            		String szTemp = sz.replace(strKeyword, "");
	            		String[] lstTokens = szTemp.split(",");
	            		for (int i = 0; i < lstTokens.length; i++) {
		            		String szDeviceType = "";
		            		String szConType = "";
		            		String szMac_Client = "";
		            		try {
		            			// An entry with fewer than seven fields throws on indexing and is
		            			// skipped by the empty catch.
		            			String[] str = lstTokens[i].split("~");
		            			szDeviceType = str[1];
		            			szConType = str[5];
		            			szMac_Client = str[6];
			            		// Device type names are normalized before the comparison below;
			            		// the connection type decides between the two labels for NDD-1.
			            		if (szDeviceType.equals("PRESENCE_DETECTOR") == true) szDeviceType = "PD";
			            		if (szDeviceType.equals("NDD-1") == true) {
			            			if (szConType.equals("WIFI_EXT") == true)
			            				szDeviceType = "NEX-201";
			            			else
			            				szDeviceType = "ASIO-025";
			            		}
			            		String szMac_device_cl = m_strMac_device_cl.replaceAll(":", "").toUpperCase();
			            		Log.i(TAG, "dev mac cl = " + szMac_device_cl + ", received mac=" + szMac_Client);
			            		if (szMac_device_cl.equals(szMac_Client) == true) {
			            			if (szDeviceType.equals("NEX-201") == true) {
				            			show_page(PAGE_9_RESULT, STATE_DONE);
			            			}
			            		}
		            		}
		            		catch (Exception e) {
		            		}
	            		}
	            	}
	            }
	    		else if (state == STATE_CONFIG_NDD_MORE) {
	    			if (sz.startsWith("MB102_NDD1;CONFIG;OK") == true) {
		            	show_page(PAGE_7b_DIFFERENT_WIFI, -1);
	    			}
	            }
	    		else if (state == STATE_CONFIG_DIFFERENT_WIFI) {
	    			if (sz.startsWith("MB102_NDD1;CONFIG;OK") == true) {
	    				show_page(PAGE_9_RESULT, STATE_DONE);
	    			}
	            }
	    		else {
	            	String strKeyword = "MB102_NDD1;DATA;wslist=";
	    			// only the first list is kept (onResume asks while lstWS is empty), so markers match stations
	    			if (sz.startsWith(strKeyword) && lstWS.size() == 0) {
	            		// name1~lat1~lng1,name2~lat2~lng2,...
	            		sz = sz.replace(strKeyword, "");
	            		Log.i(TAG, "wslist=[" + sz + "]");
	            		// A token that fails to parse keeps longitude at 200.1 and is dropped. A
	            		// bad latitude throws before longitude is parsed, so testing longitude
	            		// alone covers both fields.
	            		String[] lstTokens = sz.split(",");
	            		for (int i = 0; i < lstTokens.length; i++) {
		            		String szLocation = "";
		            		double dblLat = 200.1;
		            		double dblLng = 200.1;
		            		try {
		            			String[] str = lstTokens[i].split("~");
		            			szLocation = str[0];
		            			dblLat = Double.parseDouble(str[1]);
		            			dblLng = Double.parseDouble(str[2]);
		            		}
		            		catch (Exception e) {		            			
		            		}
		            		if (dblLng < 200.) {		            			
			            		lstWS.add(new Item_WS(szLocation, dblLat, dblLng));
			            	}
	            		}
	            		
	            		// add markers
	            		if (map != null) {
	            			// Markers are created here only if the map is ready; otherwise
	            			// onMapReady creates them from lstWS.
	            			for (int i = 0; i < lstWS.size(); i++) {
	            				lstMarker.add(map.addMarker(new MarkerOptions().title(lstWS.get(i).getName()).position(new LatLng(lstWS.get(i).getLat(), lstWS.get(i).getLng())).icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_blue_32x32))));
	            			}
	            		}
	            	}
	            }
			}
		}
	};
    	
	/**
	 * Runs EspTouch on a worker thread because executeForResults blocks until it finishes or is
	 * interrupted. The listener posts MESSAGE_SMART_CONFIG__OK when a device reports in, and the
	 * thread posts MESSAGE_SMART_CONFIG__END once the task returns. state is set first so that END
	 * is recognised as a failure if nothing else changes it.
	 */
	private void do_smart_config() {
		state = STATE_DO_SMART_CONFIG;
		Log.i(TAG, "\n*************************************************");
		Log.i(TAG, "state = STATE_DO_SMART_CONFIG");
		Log.i(TAG, "*************************************************");
		Log.i(TAG, "SSID=" + strSSID_original + ", BSSID=" + strBSSID_original + ", password length=" + editWiFiPassword.getText().length());
		nSession_smart_config++;
		new Thread(new Runnable() {
			public void run() {
				// The worker thread reads the SSID, BSSID and password field at run time, after
				// show_page has stored them as last known.
				byte[] apSsid = ByteUtil.getBytesByString(strSSID_original);
				byte[] apBssid = EspNetUtil.parseBssid2bytes(strBSSID_original);
				byte[] apPassword = ByteUtil.getBytesByString(editWiFiPassword.getText().toString());
				byte[] deviceCountData = "1".getBytes();
				// One device is expected: "1" has length 1 and parses to 1.
				int taskResultCount = deviceCountData.length == 0 ? -1 : Integer.parseInt(new String(deviceCountData));
				Context context = getApplicationContext();
				mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, null, context);
				mEsptouchTask.setEsptouchListener(listener_EspTouch);
				mEsptouchTask.executeForResults(taskResultCount);
				handler_general.sendEmptyMessage(MESSAGE_SMART_CONFIG__END);
			}
		}).start();
   }
   	
   /**
    * state changes before the interrupt, so the END message posted when the task returns is
    * ignored by the handler. mEsptouchTask is assigned by the worker thread started in
    * do_smart_config.
    */
   private void cancel_smart_config() {
	   Log.i(TAG, "cancel_smart_config()");
	   state = STATE_CANCELED__SMART_CONFIG;
	   mEsptouchTask.interrupt();
   }
   
	private IEsptouchTask mEsptouchTask = null;
	/**
	 * BSSID the device reported through EspTouch; colons removed and upper-cased, it is the device
	 * ID in CONFIG messages and is matched against who_is_online entries.
	 */
	String m_strMac_device_cl = "";
    /**
     * Hands the result to handler_general instead of touching widgets; the stored BSSID is read
     * there when the CONFIG message is built.
     */
    private IEsptouchListener listener_EspTouch = new IEsptouchListener(){
        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
        	m_strMac_device_cl = result.getBssid();
        	Log.i(TAG, m_strMac_device_cl + " is connected to the wifi");
        	handler_general.sendEmptyMessage(MESSAGE_SMART_CONFIG__OK);
        }
    };
    
    private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent inIntent) {
			String strCOMMAND = inIntent.getStringExtra("COMMAND"); 
			String strMSGTYPE = inIntent.getStringExtra("MSGTYPE");
			// P1 defaults to "" so the equals check further down cannot meet null.
			String strP1 = inIntent.getStringExtra("P1"); if (strP1 == null) strP1 = "";
			String strP2 = inIntent.getStringExtra("P2");
			String strP3 = inIntent.getStringExtra("P3");
			Log.d(TAG, "onReceive(), Action=" + inIntent.getAction());	
			if (inIntent.getAction().equalsIgnoreCase(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {	
				strIP_mine = Common.getLocalIpV4Address();
				Log.i(TAG, "strIP_mine=" + strIP_mine);
				if (strIP_mine.equals("0.0.0.0") == true) {
					handler_general.sendEmptyMessage(MESSAGE_WIFI_DISCONNECTED);
				}
				else {
					// Only a connected Wi-Fi network with connection info posts a message; other
					// network types and states are only logged or ignored.
					NetworkInfo networkInfo = inIntent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				    if (networkInfo != null) { 
				    	if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
			            	if (networkInfo.isConnected()) {
			            		WifiInfo wifiInfo = m_WifiManager.getConnectionInfo();
				                if (wifiInfo != null) {
				                	String szSSID = wifiInfo.getSSID();
				                	szSSID = szSSID.replaceAll("\"", "");
				                	Log.i(TAG, "  -- Connected! New ssid=[" + szSSID + "], state=" + state);
				                	Message msg = new Message();
				                	msg.what = MESSAGE_WIFI_CONNECTED;
				                	msg.obj  = szSSID;
				                	handler_general.sendMessage(msg);
				                }
				        	}
				        	else {
				                Log.i(TAG, "  -- not connected");
				            }
			            }
				     }	
				}
			}	
			else if (inIntent.getAction().equalsIgnoreCase(getApplicationContext().getPackageName())) {
	             if (strP1.equals("GPS")) {
	             }
	        }
		}
	}

    /**
     * Takes the most accurate cached fix among the enabled providers and does not request a new
     * fix, so the position stays at the sentinel when nothing is cached. It runs only with the
     * flag at OK, and on API 23+ also needs coarse or fine location granted. Common.g_nLocation_me
     * values 1 to 3 then replace the fix with fixed test coordinates; 0 or any other value keeps
     * the real fix.
     */
    @SuppressWarnings("unused")
	void getLocation(Context context) {
    	Location loc = null;
    	Log.i(TAG, "getLocation()");
    	if (m_nWifiScan_Available != STAT_WIFI_SCAN_AVAILABLE_OK) {
            Log.e(TAG, "  -- GPS permission is not granted ***");
            return;
        }
        if (m_LocationManager == null) {
        	Log.e(TAG, "m_LocationManager is null ***");
            return;
        }
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
    			checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    			loc = null;
    			// true limits the list to enabled providers.
    			List<String> providers = m_LocationManager.getProviders(true);
    			for (String provider : providers) {
    				Log.i(TAG, "provider=" + provider);
    				if (loc == null) {
    					loc = m_LocationManager.getLastKnownLocation(provider);
    					if (loc == null) {
        					Log.i(TAG, "  pos=null");
    					}
    					else {
        					Log.i(TAG, "  pos=(" + loc.getLatitude() +  "," + loc.getLongitude() + ") best!");
    					}
    				}
    				else {
    					Location loc_tmp = m_LocationManager.getLastKnownLocation(provider);
        				if (loc_tmp == null) {
        					Log.i(TAG, "  pos=null");
        				}
        				else {
    						// A smaller accuracy value is a tighter radius in metres, so 20 beats
    						// 150; on equal values the earlier provider's fix is kept.
    						if (loc_tmp.getAccuracy() < loc.getAccuracy()) {
    							Log.i(TAG, "  pos=(" + loc_tmp.getLatitude() +  "," + loc_tmp.getLongitude() + ") best!");
    		    				loc = loc_tmp;
    		    			}
    						else {
    	    					Log.i(TAG, "  pos=(" + loc_tmp.getLatitude() +  "," + loc_tmp.getLongitude() + ")");
    						}
        				}    						    				
    				}
    			}
    		}	
    		else {
    			Log.e(TAG, "ACCESS_COARSE/FINE_LOCATION permission is not granted");
    		}
    	}
    	else {
    		// Below API 23 the same selection runs without a runtime permission check.
    		loc = null;
			List<String> providers = m_LocationManager.getProviders(true);
			for (String provider : providers) {
				Log.i(TAG, "provider=" + provider);
				if (loc == null) {
					loc = m_LocationManager.getLastKnownLocation(provider);
					if (loc == null) {
    					Log.i(TAG, "  pos=null");
					}
					else {
    					Log.i(TAG, "  pos=(" + loc.getLatitude() +  "," + loc.getLongitude() + ") best!");
					}
				}
				else {
					Location loc_tmp = m_LocationManager.getLastKnownLocation(provider);
    				if (loc_tmp == null) {
    					Log.i(TAG, "  pos=null");
    				}
    				else {
						if (loc_tmp.getAccuracy() < loc.getAccuracy()) {
							Log.i(TAG, "  pos=(" + loc_tmp.getLatitude() +  "," + loc_tmp.getLongitude() + ") best!");
		    				loc = loc_tmp;
		    			}
						else {
	    					Log.i(TAG, "  pos=(" + loc_tmp.getLatitude() +  "," + loc_tmp.getLongitude() + ")");
						}
    				}    						    				
				}
			}
    	}
    	// With no fix the sentinel position stays, and later steps treat the position as unknown.
    	if (loc == null) {
            Log.e(TAG, "loc is null ***");
        }
        else {
        	m_dblLat_me = loc.getLatitude();
        	m_dblLng_me = loc.getLongitude();
        	
        	// debug, production
       		if (Common.g_nLocation_me == 0) {
       			Log.i(TAG, "Lat=" + m_dblLat_me + ", Lng=" + m_dblLng_me + " (production)");
       		}	
       	    // debug, 宜蘭車站
       		else if (Common.g_nLocation_me == 1) {
       			m_dblLat_me = 24.754536;
       			m_dblLng_me = 121.758421;
        		Log.i(TAG, "Lat=" + m_dblLat_me + ", Lng=" + m_dblLng_me + " (debug-宜蘭車站)");
        	}
       		// debug, 台中公園
       		else if (Common.g_nLocation_me == 2) {
       			m_dblLat_me = 24.145596;
       			m_dblLng_me = 120.684657;
        		Log.i(TAG, "Lat=" + m_dblLat_me + ", Lng=" + m_dblLng_me + " (debug-台中公園)");
        	}
       		// debug, 墾丁南灣
       		else if (Common.g_nLocation_me == 3) {
       			m_dblLat_me = 21.960875;
       			m_dblLng_me = 120.761905;
        		Log.i(TAG, "Lat=" + m_dblLat_me + ", Lng=" + m_dblLng_me + " (debug-墾丁南灣)");
        	}
        }
    }
    
} // class Activity_SettingsDeviceWizard
