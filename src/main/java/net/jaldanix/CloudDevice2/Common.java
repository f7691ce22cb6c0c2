/*
 * Holds app-wide static state and helpers that the rest of the program shares: message codes,
 * connection constants, mutable globals describing the selected device, and utilities for network,
 * power, package and account queries. Settings live in one private SharedPreferences file named by
 * SETTING_PREF. read_conf copies stored values into the g_ fields and save_conf writes most of
 * them back, while small read_/save_ pairs handle single values and write them at once with
 * commit(). read_name depends on read_mac, which falls back to getLocalMac and caches any non-zero
 * result. Every field is static, so all callers read and change the same values.
 */
package net.jaldanix.CloudDevice2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Common {
	
	public static String PACKAGE_NAME = "ReCView";
	/**
	 * Name of the SharedPreferences file that every read_ and save_ method below opens in private
	 * mode (mode 0).
	 */
	public static String SETTING_PREF = "IAMHERE_PREF";
	public static String SERVICE_NAME = "net.jaldanix.CloudDevice2.MyService";
	public static String COMPANY_NAME = "ExampleVendor";

	/**
	 * Log tag taken from the simple class name.
	 */
	static private String TAG = Common.class.getSimpleName();
	public static final String IP__GTRACKER_CLOUD_SERIVCE_INTERNET = "pm25.cloudservice.example";
	public static final int	PORT__GTRACKER_CLOUD_SERIVCE = 9603;	
	/**
	 * Broker URI built from the cloud host constant above, on plain TCP port 1883.
	 */
	public static final String strMQTT_uri = "tcp://"+IP__GTRACKER_CLOUD_SERIVCE_INTERNET+":1883";
	public static final String strMQTT_topic_pub = "MB102_NDD_AppAsk"; // pub to IoT class
	public static final String strMQTT_topic_sub = "MB102_NDD_ReplyApp_"; // sub from IoT class and my own MAC
	public static final String strMQTT_username = "MQTT_USERNAME_PLACEHOLDER";
	public static final String strMQTT_password = "MQTT_PASSWORD_PLACEHOLDER";	
	
	static int m_nListening_udp = 0;
	/**
	 * read_conf always resets this to false and does not restore it, even though save_conf and
	 * save_alwaysReceiveEvent store it.
	 */
	public static boolean g_bAlwaysReceiveEvent = false; // true to let app receive event when online/offline
	public static DatagramSocket g_socketUDP_server = null;
	static int CCNED_UDP_PORT_LOCAL = 9537;
	static int CCNED_UDP_PORT_TARGET = 9535;
	/**
	 * Message codes for discovery and for per-control status; the status comments give the state
	 * each code reports.
	 */
	public static final int MESSAGE_AUTO_DISCOVERY = 1;
	public static final int MESSAGE_AUTO_DISCOVERY_DONE = 2;
												
	public static final int MESSAGE_REFRESH_CONTROL = 100;
	public static final int MESSAGE_GREY_WAITING = 101; // refresh in process
	public static final int MESSAGE_BLUE_OK = 102; // on/off successful
	public static final int MESSAGE_RED_QUESTION = 103; // on/off no respond
	public static final int MESSAGE_GREY_NA = 104; // device not available
														
	public static final int MESSAGE_WIFI_SCAN_RESULTS_AVAILABLE = 71;
	public static final int MESSAGE_CONFIG_WIFI = 72;
	public static final int MESSAGE_WIFI_SCAN_DISMISS_PROGRESSDIALOG = 74;
	public static final int MESSAGE_WIFI_SCAN_TO_CANCEL = 75;	

	
	public static int g_nDemoMode = -1;	// -1: master, 0:我住這裡, 1:廚房開關

	/**
	 * Details of the currently selected device. read_conf restores all of these except
	 * g_strServer_IP, which it clears, and save_conf writes the same set, so the IP must be
	 * learned again after each load.
	 */
	public static String g_strServer_IP = "";
	public static String g_strServer_Name = "";
	public static String g_strServer_Port = "";
	public static String g_strServer_Model = "";
	public static String g_strServer_Mac = "";
	public static String g_strLocaleEdition = "W";
	/**
	 * Shared list that find_Item_Control searches by position, so adding or removing items changes
	 * the indices it returns.
	 */
	public static List<Item_Control> g_lstItem_Control = new ArrayList<Item_Control>();
	public static List<Item_Schedule> g_lstItem_Schedule = new ArrayList<Item_Schedule>();
	
	public static List<Item_WiFi> g_lstItem_WiFi = new ArrayList<Item_WiFi>();
	public static String g_strPM25_SiteName = "";
	public static String g_strPM25_LocationDesc = "";
	public static String g_strWeather_StationId = "";
	public static String g_strWeather_LocationDesc = "";	
	/**
	 * Notification text for the single-button model. It is stored only by save_DI_1_message, and
	 * read_conf defaults it from a string resource.
	 */
	public static String g_strDI_1_message = "";
	/**
	 * Stored only by save_Location_me; save_conf leaves it out.
	 */
	public static int g_nLocation_me = 0; // 0:indoor, 1:outdoor	
	
	public static final int MESSAGE_TIMEOUT__WHO_IS_ONLINE = 98;
	
	/**
	 * Restored by read_conf and saved by save_conf together with the server fields.
	 */
	public static String g_strHB_attribute = "";
	public static String g_strHB_mac = "";
	public static String g_strHB_model = "";
	public static String g_strHB_version = "";
	
	public static MyService g_my_service = null;
	
	public static final int MESSAGE_MQTT_CONNECTED = 110;
	public static final int MESSAGE_MQTT_CONNECT_FAILED = 111;
	public static final int MESSAGE_MQTT_DISCONNECTED = 112;
	public static final int MESSAGE_MQTT_SUBSCRIBE_FAILED = 113;
	public static final int MESSAGE_MQTT_RECEIVED = 114;
	
	public static final int MSG_ADD_SCHEDULE = 120;
	public static final int MSG_MODIFY_SCHEDULE = 121;
	public static final int MSG_DELETE_SCHEDULE = 122;
	public static final int MSG_MODIFY_SCHEDULE__EVENT = 123;
	
	public static final int MESSAGE_CLOSE_TCP_CLIENT = 17;
	
	public static final int TCP_CONNECTED = 80, TCP_DISCONNECTED = 81, TCP_RECEIVED = 82, TCP_SEND_FAILED = 83, TCP_TO_CONNECT = 84;
	
	public static final int TCP_SIGNIN_TIMEOUT = 85;
	public static boolean g_bRunningService = false;
	public static boolean g_bRunningAPP = true;
	
	public static final int MESSAGE_NO_NETWORK = 60;
	public static final int MESSAGE_NETWORK_WAITING = 61;	

	public static final int MAX_PAIR_LIST_SIZE = 8;
	public static final int MESSAGE_PAIRING_START_OR_DELETE = 12;
	public static final int MESSAGE_PAIRING_RESULT = 13;
	public static final int MESSAGE_UPLOAD_PROGRESS = 14;
	public static final int MESSAGE_UPLOAD_STOP_SERVICE = 15;
	public static final int MESSAGE_SELECT = 16;	
	
	public static final int CONTROL_DO_ON = 91, CONTROL_DO_OFF = 92, CONTROL_TO_SEND = 93, CONTROL_MORE = 94;
	public static final int MESSAGE_SHOW_ABOUT = 20;
	/**
	 * save_hbpi writes its stored counterpart under PREF_HAS_BATTERY_PLUGGED_INFO, but read_conf
	 * does not load it back into this field.
	 */
	public static boolean g_bHas_Battery_Plugged_Info = false;
	public static String PREF_HAS_BATTERY_PLUGGED_INFO = "PREF_HAS_BATTERY_PLUGGED_INFO";
	public static String PREF_RUNNING = "PREF_RUNNING";
	
	public static final int ACTIVITY_MAIN = 1;
	public static final int ACTIVITY_SEARCH = 2;
	/**
	 * Both read_conf/save_conf and read_activity/save_activity use the same "g_nActivity" key, so
	 * either path sees the other's value.
	 */
	public static int g_nActivity = ACTIVITY_SEARCH; // default to search										
	public static boolean g_bDebugMode = false; // for debug only
	
	public static String PREF_NAME = "PREF_NAME";
	public static String strWiFI_ssid_lastKnown = "";
	public static String strWiFI_pwd_lastKnown = "";	
	public static String PREF_MAC = "PREF_MAC";
	
	/**
	 * True only when the stored model string begins with "ASIO-025", so the result follows
	 * g_strServer_Model as last loaded or set; an empty model gives false.
	 */
	public static boolean has_di_one_button(){
		return Common.g_strServer_Model.startsWith("ASIO-025");
	}
	
	/**
	 * Returns the stored display name. If none is stored, it derives one from the device MAC and
	 * keeps it only when that MAC is real.
	 */
	public static String read_name(Context context){
		String strName = context.getSharedPreferences(SETTING_PREF, 0).getString(PREF_NAME, "");
		// Builds the name from the last two MAC groups, e.g. "AA:BB:CC:DD:EE:FF" gives "Me-EEFF".
		if (strName.equals("")){
			String strMac = read_mac(context);
			// Expects at least six colon-separated groups, as read_mac produces for a six-byte
			// address.
			String[] parts = strMac.split(":");
			strName = "Me-"+parts[4]+parts[5];
			strName = strName.replaceAll(" ", "_");
			// With the all-zero MAC the name "Me-0000" is returned but not stored, so a later call
			// can derive and keep a proper one.
			if ( strMac.equals("00:00:00:00:00:00") == false){
				context.getSharedPreferences(SETTING_PREF, 0).edit().putString(PREF_NAME, strName).commit();
			}
		}
		Log.i(TAG, "read_name(), strName="+strName);
		return strName;
	}
	
	/**
	 * Returns the cached MAC, or asks getLocalMac when nothing is cached.
	 */
	public static String read_mac(Context context){
		String strMac = context.getSharedPreferences(SETTING_PREF, 0).getString(PREF_MAC, "");
		if ( strMac.equals("") ){
			strMac = getLocalMac();
		}
		// Writes back on every call with a non-zero value, even one just read from the file. The
		// all-zero default is never stored, so getLocalMac runs again next time.
		if ( strMac.equals("00:00:00:00:00:00")==false ){
			context.getSharedPreferences(SETTING_PREF, 0).edit().putString(PREF_MAC, strMac).commit();
		}
		return strMac;
	}
	/**
	 * Loads the stored settings into the static g_ fields. Callers should run it before code that
	 * reads the server or HB fields.
	 */
	public static void read_conf(Context context){
		SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
		g_bDebugMode = pref.getBoolean("DebugMode", false);
		g_strServer_Name = pref.getString("g_strServer_Name", "");
		g_strServer_Mac = pref.getString("g_strServer_Mac", "");
		// Cleared rather than restored; no method here stores an IP.
		g_strServer_IP = "";
		g_strServer_Port = pref.getString("g_strServer_Port", "");
		g_strServer_Model = pref.getString("g_strServer_Model", "");
		
		g_strHB_mac = pref.getString("g_strHB_mac", "");
		g_strHB_model = pref.getString("g_strHB_model", "");
		g_strHB_attribute = pref.getString("g_strHB_attribute", "");
		g_strHB_version = pref.getString("g_strHB_version", "");
		
		g_nActivity = pref.getInt("g_nActivity", ACTIVITY_SEARCH);
		g_bAlwaysReceiveEvent = false;
		
		// Until save_DI_1_message stores custom text, the default is the resource string formatted
		// with an empty argument.
		g_strDI_1_message = pref.getString("g_strDI_1_message", context.getString(R.string.butten_pressed_notification, ""));
		g_nLocation_me = pref.getInt("g_nLocation_me", 0);
	}
	/**
	 * Writes the debug, server, HB, activity and event-flag fields in one synchronous commit. The
	 * DI message and location are saved only by their own methods.
	 */
	public static void save_conf(Context context){
		Log.v(TAG, "save_conf()");
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_PREF, 0).edit();
		editor.putBoolean("DebugMode", g_bDebugMode)
		.putString("g_strServer_Name", g_strServer_Name)
		.putString("g_strServer_Mac", g_strServer_Mac)
		.putString("g_strServer_Port", g_strServer_Port)
		.putString("g_strServer_Model", g_strServer_Model)
		
		.putString("g_strHB_mac", g_strHB_mac)
		.putString("g_strHB_model", g_strHB_model)
		.putString("g_strHB_attribute", g_strHB_attribute)
		.putString("g_strHB_version", g_strHB_version)
		
		.putInt("g_nActivity", g_nActivity)
		.putBoolean("g_bAlwaysReceiveEvent", g_bAlwaysReceiveEvent)	
		.commit();
	}
	
	public static void save_DI_1_message(Context context){
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_PREF, 0).edit();
		editor.putString("g_strDI_1_message", g_strDI_1_message).commit();
	}
	public static void save_Location_me(Context context){
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_PREF, 0).edit();
		editor.putInt("g_nLocation_me", g_nLocation_me).commit();
	}
	/**
	 * Each single-value saver opens its own editor and commits right away, so the value is on disk
	 * when the call returns.
	 */
	public static void save_hbpi(Context context, boolean value){
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_PREF, 0).edit();
		editor.putBoolean(PREF_HAS_BATTERY_PLUGGED_INFO, value).commit();
	}
	public static void save_running_status(Context context, boolean isRunning){
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_PREF, 0).edit();
		editor.putBoolean(PREF_RUNNING, isRunning).commit();
	}
	
	public static int read_activity(Context context){
		return context.getSharedPreferences(SETTING_PREF, 0).getInt("g_nActivity", ACTIVITY_SEARCH);
	}
	public static void save_activity(Context context, int n){
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_PREF, 0).edit();
		editor.putInt("g_nActivity", n).commit();
	}
	public static void save_alwaysReceiveEvent(Context context, boolean b){
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_PREF, 0).edit();
		editor.putBoolean("g_bAlwaysReceiveEvent", b).commit();
	}	
	/**
	 * Timestamps are stored as longs, and 0 comes back when none has been saved yet.
	 */
	public static long read_hdds_last_event_time(Context context){
		return context.getSharedPreferences(SETTING_PREF, 0).getLong("m_lTime_event_HDDS", 0);
	}
	public static void save_hdds_last_event_time(Context context, long l){
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_PREF, 0).edit();
		editor.putLong("m_lTime_event_HDDS", l).commit();
	}	
	public static long read_hdds_last_read_notification(Context context){
		return context.getSharedPreferences(SETTING_PREF, 0).getLong("hdds_last_read_notification", 0);
	}
	public static void save_hdds_last_read_notification(Context context, long l){
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_PREF, 0).edit();
		editor.putLong("hdds_last_read_notification", l).commit();
	}
	
	public static long read_eventlog_last_query_endtime(Context context){
		return context.getSharedPreferences(SETTING_PREF, 0).getLong("eventlog_last_query_endtime", 0);
	}
	public static void save_eventlog_last_query_endtime(Context context, long l){
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_PREF, 0).edit();
		editor.putLong("eventlog_last_query_endtime", l).commit();
	}
	
	/**
	 * Kept under its own key, separate from PREF_RUNNING, which read_running_status and
	 * save_running_status use.
	 */
	public static boolean read_myservice_running_status(Context context){
		boolean b = context.getSharedPreferences(SETTING_PREF, 0).getBoolean("myservice_running_status", false);
		Log.i(TAG, "read_myservice_running_status() = "+b);
		return b;
	}
	public static void save_myservice_running_status(Context context, boolean b){
		Log.i(TAG, "save_myservice_running_status(), value = "+b);
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_PREF, 0).edit();
		editor.putBoolean("myservice_running_status", b).commit();
	}
	
	public static boolean read_running_status(Context context){
		return context.getSharedPreferences(SETTING_PREF, 0).getBoolean(PREF_RUNNING, false);
	}
	
	/**
	 * Returns the hardware address of the first interface that carries a non-loopback IPv4
	 * address, as upper-case hex pairs joined by colons: bytes 0x1A, 0x2B, ... give "1A:2B:...".
	 * If that interface has no readable hardware address, if no interface matches, or if the scan
	 * throws, it returns the all-zero default.
	 */
	public static String getLocalMac(){
		String mac = "00:00:00:00:00:00";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					String ip = addr.getHostAddress();
					Log.i(TAG, "address.getHostAddress() = " + ip + 
							", isIPv4Address="+(addr instanceof Inet4Address) + 
							", ni.getHardwareAddress()="+(intf == null? "(null)" : intf.getHardwareAddress()));
					// The search ends at the first match: the method returns inside this branch
					// whether or not a MAC was read.
					if (addr.isLoopbackAddress() == false && addr instanceof Inet4Address) {
						byte[] addr_mac = intf.getHardwareAddress();
						if (addr_mac == null) {
							Log.i(TAG, "invalid mac, mac=" + mac);
						} else {
							// the formatter accumulates, so the last result holds the whole MAC
							Formatter formatter = new Formatter();
							for (int i = 0; i < addr_mac.length; i++) {
								mac = formatter.format(Locale.getDefault(), "%02X%s", addr_mac[i],
										(i < addr_mac.length - 1) ? ":" : "").toString();
							}
							Log.i(TAG, "valid ip address, mac=" + mac);
						}
						return mac;
					}
				}
			}
		}
		catch (Exception e){
			Log.d(TAG, "Setting:getLocalIpV4Address, error="+e.getMessage());
		}
		return mac;
	}
	public static String getLocalIpV4Address(){
		try {
			List<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
			if (NetworkInterface.getNetworkInterfaces() == null){
				Log.e(TAG, "NetworkInterface.getNetworkInterfaces() is null");
			}
			interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					String ip = addr.getHostAddress();
					if (addr.isLoopbackAddress() == false && addr instanceof Inet4Address){
						return ip;
					}
				}
			}
		}
		catch (Exception e){
			Log.e(TAG, "getLocalIpV4Address(), error="+e.toString());
		}
		return "0.0.0.0";
	}	
	
	/**
	 * Scales by the display density and truncates toward zero: 16 dp at density 2.0 gives 32 px,
	 * and 10 dp at 1.5 gives 15.
	 */
	public static int convert_dp_to_pixel(Context cxt, int dp){
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dp, cxt.getResources().getDisplayMetrics());
		Log.i(TAG, "convert_dp_to_pixel(), dp="+dp+", px="+px);
		return px;
	}
	public static boolean isPowerConnected(Context cxt) {
	       // Registering a null receiver for this sticky broadcast just returns the last battery
	       // intent without subscribing.
	       Intent intent = cxt.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	       int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	       // Only AC and USB count as connected; the -1 default (no extra) and any other plug type
	       // give false.
	       return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
	}	
	
/**
 * Returns the text between the first opening tag and the first closing tag: ("<id>7</id>", "id")
 * gives "7". Attributes and nesting are not parsed, and a missing tag or a closing tag before the
 * opening one gives "".
 */
public static String getXmlValue(String strData, String strTag){
	String TAG_START = "<"+strTag+">";
	String TAG_END = "</"+strTag+">";
	int i1 = strData.indexOf(TAG_START);
	int i2 = strData.indexOf(TAG_END);
	if ( i1==-1 || i2==-1 || i1>i2 ){
		return "";
	}
	else{
		return strData.substring(i1+TAG_START.length(), i2);
	}
}	

/**
 * The package counts as present when its info can be fetched; the lookup's NameNotFoundException
 * means it is absent.
 */
public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
    try {
        packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        return true;
    } catch (PackageManager.NameNotFoundException e) {
        return false;
    }
}	

/**
 * Returns the name of the first account whose name matches the e-mail pattern and whose type
 * equals the one tested below. It returns "" when no account matches or none are visible.
 */
public static String get_default_account(Context cxt){
	final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	String strAccount = "";
	AccountManager am = AccountManager.get(cxt);
	Account[] accounts = am.getAccounts();
	for (Account account : accounts) {
		if ( emailPattern.matcher(account.name).matches() && account.type.equals("com.google")){
			strAccount = account.name;
			break;
		}
	}	
	return strAccount;
}
/**
 * Runs the same test as isPackageInstalled but takes the PackageManager from the context.
 */
private static boolean appInstalledOrNot(Context cxt, String uri) 
{ 
    PackageManager pm = cxt.getPackageManager(); 
    boolean app_installed; 
    try 
    { 
        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES); 
        app_installed = true; 
    }  
    catch (PackageManager.NameNotFoundException e)  
    { 
        app_installed = false; 
    } 
	return app_installed; 
}
/**
 * Labels the connected Wi-Fi band from its frequency, defaulting to "2.4G".
 */
public static String wifi_frequency(Context cxt){
	String freq_band = "2.4G";
	WifiManager wifi_mgr = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
	WifiInfo wifiInfo = wifi_mgr.getConnectionInfo();
	// getFrequency needs API 21, so older devices are reported as 2.4G.
	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
		int n = wifiInfo.getFrequency();
		Log.i(TAG, "wifi_frequency(), freq=" + n + ", ");
		// The frequency is in MHz. Below 2500 the result stays "2.4G" (e.g. 2437), above 4800 it
		// is "5G" (e.g. 5180), and from 2500 to 4800 it is an empty string.
		if ( n>=2500 ){
			if ( n>4800 ){
				freq_band = "5G";
			}
			else{
				freq_band = "";
			}
		}
	} else {
		Log.i(TAG, "wifi_frequency(), only available on Android 5.0 and above, assume 2.4G");
		freq_band = "2.4G";
	}	
	return freq_band;
}
/**
 * Returns "na", "WiFi", "Ethernet" or a mobile label for the active network.
 */
public static String network_type(Context cxt){
	String s = "na";
	ConnectivityManager cm = (ConnectivityManager)cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo ni = cm.getActiveNetworkInfo();
	
	// Diagnostic logging only. It is wrapped so that a null ni, which the code below handles, does
	// not stop the method.
	try{
		Log.i(TAG, "type=" + ni.getType() + "(WIFI=1, ETHERNET=9, MOBILE=0, DUN/HIPRI/MMS/SUPL=4/5/2/3)");
		Log.i(TAG, "connected=" + ni.isConnected() + ", extraInfo=" + ni.getExtraInfo());
	}
	catch(Exception e){
		Log.e(TAG, "network_type(), error=" + e.getMessage());
	}
	if ( ni==null ){
		s = "na";
	}
	else{
		// A network that is present but not connected is reported the same as no network.
		if ( ni.isConnected() == false ){
			s = "na";
		}
		else{
			if ( ni.getType()==ConnectivityManager.TYPE_WIFI ){
				s = "WiFi";
			}
			else if ( ni.getType()==ConnectivityManager.TYPE_ETHERNET ){
					s = "Ethernet";
			}
			else{
				// Any other connected type is labelled from the telephony network type. A type not
				// listed below, such as 13, gives "Mobile.2G(unknown-13)".
				TelephonyManager tm = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
				tm.getNetworkOperatorName();
				int networkType = tm.getNetworkType();
				switch(networkType){
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						s = "Mobile.2G(1xRTT)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_CDMA:
						s = "Mobile.2G(CDMA)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_EDGE:
						s = "Mobile.2G(EDGE)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_GPRS:
						s = "Mobile.2G(GPRS)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_IDEN:
						s = "Mobile.2G(IDEN)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						s = "Mobile.3G(EHRPD)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						s = "Mobile.3G(EVDO_0)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						s = "Mobile.3G(EVDO_A)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						s = "Mobile.3G(EVDO_B)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						s = "Mobile.3G(HSDPA)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_HSPA:
						s = "Mobile.3G(HSPA)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						s = "Mobile.3G(HSPAP)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						s = "Mobile.3G(HSUPA)";
						break;
						
					case TelephonyManager.NETWORK_TYPE_UMTS:
						s = "Mobile.3G(UMTS)";
						break;
						
					default:
						s = "Mobile.2G(unknown-"+networkType+")";
						break;
				}
			}
		}
	}
	return s;
}	
/**
 * Compares the fully qualified class name, such as SERVICE_NAME, against each running service the
 * system reports, with no limit on the list size.
 */
public static boolean isServiceRunning(Context c, String serviceClassName){
    final ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
    final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

    for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
        if (serviceClassName.equals(runningServiceInfo.service.getClassName())){
            return true;
        }
    }
    return false;
}

/**
 * Linear search of g_lstItem_Control. It returns the index of the first item with a matching
 * device number, or -1 when none matches or the list is empty.
 */
public static int find_Item_Control(int nDeviceNo){
	int nRet = -1;
	for( int i=0; i<g_lstItem_Control.size(); i++ ){
		if ( g_lstItem_Control.get(i).getDeviceNo() == nDeviceNo ){
			nRet = i;
			break;
		}
	}	
	return nRet;
}
}
