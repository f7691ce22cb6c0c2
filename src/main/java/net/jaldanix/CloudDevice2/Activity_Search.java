/*
 * Finds nearby devices in two ways and lets the user pick one: a Wi-Fi scan collects access points
 * whose SSID starts with one of four fixed prefixes, and an MQTT who_is_online query through the
 * shared service collects devices reported online. Both paths end in handler_general on the UI
 * thread, which merges entries into lst_Item_Server, shown through adapterServer, and also
 * rebuilds Common.g_lstItem_WiFi from every scanned network. onCreate decides from the location
 * providers and permissions whether scanning may run, and onResume starts a search when nothing is
 * listed yet or a wizard was just opened. Selecting a row copies its fields into Common and closes
 * the screen.
 */
package net.jaldanix.CloudDevice2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Activity_Search extends Activity {
	private static final String TAG = "Search";

	/**
	 * Gates most of the debug logging; some Log calls ignore it and always run.
	 */
	private static final boolean D = true;

	/**
	 * Three-state scan gate: NO blocks scanning, TBD is the value before onCreate decides, and OK
	 * lets onResume and the refresh button start a scan.
	 */
	private static final int STAT_WIFI_SCAN_AVAILABLE_NO = -1;
	private static final int STAT_WIFI_SCAN_AVAILABLE_TBD = 0;
	private static final int STAT_WIFI_SCAN_AVAILABLE_OK = 1;

	/**
	 * Request codes that onRequestPermissionsResult uses to tell the coarse request from the fine
	 * one.
	 */
	private final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 0;
	private final int PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION = 1;

	ProgressBar pgRunning;
	ProgressDialog pdRunning;
	ImageButton btn_refresh, btn_add, btn_cancel;
	
	ImageButton btnMenu;
	PopupMenu m_menu;

	/**
	 * Cleared in onDestroy so the MQTT polling thread started in onResume stops looping at its
	 * next check, up to five seconds later.
	 */
	boolean bActivityActive = true;
	
	/**
	 * Holds entries from both sources, MQTT replies and scanned access points; the adapter is
	 * built on this same list, so each change here is followed by notifyDataSetChanged on the UI
	 * thread.
	 */
	List<Item_Server> lst_Item_Server = new ArrayList<Item_Server>();
	Adapter_Server adapterServer;
	ListView lvServer = null;
	int m_nSelected_Server = -1;

	LocationManager m_LocationManager;
	WifiManager m_WifiManager;

	AlertDialog m_dialog_Pairing_Code = null;
	long m_lLastPairingResult = -1;
	int m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_TBD;
	/**
	 * Replaced as a whole by m_WifiScanReceiver with each new set of scan results; it is only
	 * read, never edited in place.
	 */
	List<ScanResult> m_WifiList = new ArrayList<ScanResult>();
	/**
	 * Set when a wizard is opened from this screen, so the next onResume clears the list and
	 * searches again even if it already has entries.
	 */
	boolean bJust_Go_SDW = false;
	boolean bJust_Go_APW = false;

	/**
	 * Positions in R.menu.main for getItem(), not menu ids; clicks are matched by R.id in
	 * listener_menu instead.
	 */
	public static final int MENU_ADD_DEVICE = 0;
	public static final int MENU_ADD_SIM_CARD = 1;
	public static final int MENU_TEST1 = 2;
	public static final int MENU_CHANGE_EVENT_MESSAGE = 3;
	public static final int MENU_ALWAYS_RECEIVE_EVENT = 4;
	public static final int MENU_ABOUT = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (D) Log.i(TAG, "onCreate()");

		setContentView(R.layout.activity_search);

		pgRunning = (ProgressBar)findViewById(R.id.pgRunning);
		pgRunning.setVisibility(ProgressBar.GONE);
		// Tints the spinner grey with SRC_ATOP, so only its drawn pixels take the color.
		pgRunning.getIndeterminateDrawable().setColorFilter(Color.parseColor("#7f7f7f"), PorterDuff.Mode.SRC_ATOP);
		pdRunning = new ProgressDialog(this);
	    pdRunning.setMessage(getString(R.string.lblSearching));
	    pdRunning.setIndeterminate(true);
	    pdRunning.setCancelable(true);
	    pdRunning.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface eiface) {
				// Cancelling only brings back the refresh button; the 30-second thread still posts
				// the dismiss later, and dismissing an already closed dialog does nothing.
				handler_general.sendEmptyMessage(Common.MESSAGE_WIFI_SCAN_TO_CANCEL);
			}
		});

	    btn_refresh = (ImageButton)findViewById(R.id.btnRefresh);
	    btn_refresh.setOnClickListener(btnListener);
	    btn_add = (ImageButton)findViewById(R.id.btnAdd);
	    btn_add.setOnClickListener(btnListener);
	    
	    btn_cancel = (ImageButton)findViewById(R.id.btnCancel);
	    btn_cancel.setOnClickListener(btnListener);
	    btn_cancel.setVisibility(ImageButton.GONE);
	    
	    btnMenu = (ImageButton)findViewById(R.id.btnMenu);
	    btnMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new menu is built on each click, so visibility and the checked state are read
				// again from Common each time it opens.
				m_menu = new PopupMenu(Activity_Search.this, v);
				m_menu.getMenuInflater().inflate(R.menu.main, m_menu.getMenu());
				// Items are addressed by position in R.menu.main, not by id, so reordering the
				// menu resource changes which entries are hidden. The SIM-card item shows only in
				// debug mode.
				m_menu.getMenu().getItem(MENU_ADD_DEVICE).setVisible(false);
		        m_menu.getMenu().getItem(MENU_ADD_SIM_CARD).setVisible(Common.g_bDebugMode);
		        m_menu.getMenu().getItem(MENU_TEST1).setVisible(false);
		        m_menu.getMenu().getItem(MENU_ALWAYS_RECEIVE_EVENT).setChecked(Common.g_bAlwaysReceiveEvent);
		        m_menu.getMenu().getItem(MENU_ALWAYS_RECEIVE_EVENT).setVisible(false);
		        m_menu.getMenu().getItem(MENU_CHANGE_EVENT_MESSAGE).setVisible(false);

		        setForceShowIcon(m_menu);
		        m_menu.setOnMenuItemClickListener(listener_menu);
		        m_menu.show();
			}
		});
	    
		lvServer = (ListView)findViewById(R.id.lvServer);
		adapterServer = new Adapter_Server(this, R.layout.item_server, lst_Item_Server, handler_general);
		lvServer.setAdapter(adapterServer);

		m_WifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Paired with unregisterReceiver in onDestroy, so scan results keep arriving while this
		// activity exists, even when it is not in front.
		registerReceiver(m_WifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		m_LocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled_network=false;
        boolean gps_enabled_gps = false;
        m_LocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        gps_enabled_network = m_LocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        gps_enabled_gps = m_LocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // -- if network location provider is enabled -> WifiScan is available
        if(gps_enabled_network){
			if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
				(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED)) {
				if(D) Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE_NO (1), wait onRequestPermissionsResult()");
				requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
						PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
				// The permission dialog runs asynchronously, so scanning stays blocked here; the
				// grant later sets OK but does not start a scan itself.
				m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_NO;
			}else{
				if(D) Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE_OK (1), OK!");
                m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
			}
        // -- else if network location provider is not enabled, and gps enabled -> WifiScan is available
        }else if(!gps_enabled_network && gps_enabled_gps){
			if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
					(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
							PackageManager.PERMISSION_GRANTED)) {
				if(D) Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE_NO (2), wait onRequestPermissionsResult()");
				requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
						PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION);
				m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_NO;
			}else{
				if(D) Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE_OK (2), OK!");
				m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
			}
        // -- else if SDK >= 23 -> show dialog, ask for permission
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	if(D) Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE_NO (2), show diaglog, ask for permission");
        	m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_NO;
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.Enable_GPS)
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							// The user turns location on in the settings, so the timed search
							// starts when this screen resumes.
							m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							// Choosing No leaves the state at NO, so refresh only sends the MQTT
							// query and never scans.
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		// -- else OK (maybe SDK < 23)
        }else {
        	if(D) Log.i(TAG, "STAT_WIFI_SCAN_AVAILABLE_OK (3), OK!");
        	m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
        }

		// Both m_WifiList and this list are empty now, so the first onResume takes the search
		// branch.
		lst_Item_Server.clear();

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (D) Log.i(TAG, "onStart()");

	} // -- onStart()

	@Override
	protected void onResume() {
		super.onResume();
      
		if (D) Log.i(TAG, "onResume()");

        // With Wi-Fi off the method returns before the handler is registered with the service, the
        // activity is saved and the service is bound, so none of those happen on this resume.
        if (!m_WifiManager.isWifiEnabled()) {
            new AlertDialog.Builder(this)
            .setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(R.string.WiFi_is_off)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
						}
					})
					.show();
			btn_refresh.setVisibility(Button.INVISIBLE);
			return;
		}	// -- if (! m_WifiManager.isWifiEnabled())

		if (Common.wifi_frequency(this).equals("5G")) {
			// getSSID wraps a readable SSID in double quotes; they are stripped before it goes
			// into the message.
			String strSSID = m_WifiManager.getConnectionInfo().getSSID();
			strSSID = strSSID.replaceAll("\"", "");
			new AlertDialog.Builder(this)
            	.setIcon(R.mipmap.ic_launcher)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.WiFi_is_5G_1)+" "+strSSID+" "+getString(R.string.WiFi_is_5G_2))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			btn_refresh.setVisibility(Button.INVISIBLE);
			return;
		}	// -- 5G
      
        // Routes the service's messages, such as MQTT replies, to this screen's handler;
        // onServiceConnected does the same when the service was not yet bound.
        if (Common.g_my_service != null) Common.g_my_service.set_handler_search(handler_general);

		// Example: returning from another app with devices already listed skips the search and
		// keeps the list; returning from the device wizard opened here clears it and searches
		// again.
		if ((m_WifiList.size() == 0 && lst_Item_Server.size() == 0) || bJust_Go_SDW || bJust_Go_APW) {
			bJust_Go_SDW = false;
			bJust_Go_APW = false;
    		// -- Clear the list
    		lst_Item_Server.clear();

			if (m_nWifiScan_Available == STAT_WIFI_SCAN_AVAILABLE_OK) {
				// -- Change to searching screen: hide the refresh button and clear the list
				change_to_searching_screen();
				// -- Start the 30-second progress to wait to refresh the list
				pdRunning.show();
				// Results arrive through m_WifiScanReceiver; the handler uses them only while
				// pdRunning is still showing.
				m_WifiManager.startScan();
				// After 30 seconds this posts the dismiss message to close the progress dialog, even if
				// results arrived earlier.
				new Thread(new Runnable() {
	    			@Override
	            	public void run() {
	            		try {
	            			Thread.sleep(1000*30);
	            		} catch (InterruptedException e1) {
	            		}
	            		handler_general.sendEmptyMessage(Common.MESSAGE_WIFI_SCAN_DISMISS_PROGRESSDIALOG);
	            	} // -- public void run()
	    		}).start();
			}	// -- if (m_nWifiScan_Available == STAT_WIFI_SCAN_AVAILABLE_OK)

		// This query thread sits inside the search branch, so it starts only when a search starts;
		// if the service is still null here, no query is sent on this resume.
		if (Common.g_my_service != null) {
			// -- Wait until mqtt is connected, then ask who is online
			new Thread(new Runnable() {
    			@Override
            	public void run() {
            		// read_mac runs on this background thread; colons are stripped, so a MAC such
            		// as AA:BB:CC:DD:EE:FF is sent as AABBCCDDEEFF.
            		String strMyMac = Common.read_mac(Activity_Search.this);
					strMyMac = strMyMac.replaceAll(":", "");
                	boolean bTimeToQuit = false;
    				// Polls every five seconds until the service reports MQTT connected, publishes
    				// one query and exits.
    				while (! bTimeToQuit && bActivityActive) {
    					if (Common.g_my_service != null && Common.g_my_service.mqtt_isConnected()) {
    						Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub,
															"MB102_NDD1;QUERY;" + strMyMac + ";;who_is_online");
							Log.i(TAG, "(mqtt is connected, sent who_is_online and exit runnable)");
                        	bTimeToQuit = true;
    					}else{
    						try { Thread.sleep(5000); } catch(InterruptedException e) {}
    					} // -- if
                	} // -- while
    			} // -- public void run()
    		}).start();
      	} // -- if
      
		} // -- ((m_WifiList.size() == 0 && lst_Item_Server.size() == 0) || bJust_Go_SDW || bJust_Go_APW)

		// -- Save the current activity
		Common.g_nActivity = Common.ACTIVITY_SEARCH;
		Common.save_activity(this, Common.g_nActivity);
      
    	// Binding happens last, after the activity id is saved; onServiceConnected then fills
    	// Common.g_my_service and registers handler_general.
    	if (Common.g_my_service == null) {
			Log.e(TAG, "Common.g_my_service is null, bindService()");
    		Intent i = new Intent(this, MyService.class);
    		bindService(i, serviceConnection_mine, Context.BIND_AUTO_CREATE);
    		return;
    	} // -- service is null

	} // -- onResume()

	@Override
	protected void onPause() {
		if (D) Log.i(TAG, "onPause()");
     
		super.onPause();
   	
	} // -- onPause()
  
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop()");

		Log.i(TAG, "#wifi = "+Common.g_lstItem_WiFi.size());
		
		//-----------------------------------------------------------------------------
		// -- Unbind service
		try { unbindService(serviceConnection_mine); } catch(Exception e) {
			Log.e(TAG, "unbindService(), e="+e.getMessage());
		}
		
	} // -- onStop()

	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (D) Log.i(TAG, "onDestroy()");
        
        bActivityActive = false;
        // Must stay paired with the registerReceiver in onCreate; a second unregister of the same
        // receiver would throw.
        unregisterReceiver(m_WifiScanReceiver);
      
    } // -- onDestroy()

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	
    	}else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
    		
        }

    } // -- onConfigurationChanged()

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
        	case KeyEvent.KEYCODE_BACK:
        		if (D) Log.d(TAG, "KEYCODE_BACK");
        		
        		// Back is consumed here and closes the screen after clearing g_bRunningAPP; every
        		// other key returns false, so this method does not consume it.
        		Common.g_bRunningAPP = false;
        		finish();
        	return true;
		}
		
		return false;
	} // -- onKeyDown 
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(D) Log.i(TAG, "onRequestPermissionsResult()");
		// && binds tighter than ||, so this reads as (coarse request granted) or (fine request
		// granted); either one turns Wi-Fi scanning on. Only grantResults[0] is checked, since
		// each request asks for a single permission; an interrupted request gives none.
		if(grantResults.length == 0) {
			return;
		}
		if(requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION &&
		   grantResults[0] == PackageManager.PERMISSION_GRANTED ||
		   requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION &&
		   grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if(D) Log.i(TAG, "  -- OK!");
			m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
		}
	}


    //------------------------------------------------------------------------------
    // -- at UI design:
    //  -- btnRefresh pressed : Search again for devices
    //  -- btnAdd pressed : Goto Settings-Device Wizard
    //  -- btnCancel pressed : Close this screen
    private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Refresh runs the scan part only when the state is OK, but sends the who_is_online
			// query whenever the service exists, without waiting for an MQTT connection as
			// onResume does.
			if (v == btn_refresh) {
				// -- Clear the list
				lst_Item_Server.clear();

				if (m_nWifiScan_Available == STAT_WIFI_SCAN_AVAILABLE_OK) {
					// -- Change to searching screen: hide the refresh button and clear the list
					change_to_searching_screen();
					// -- Start the 30-second progress to wait to refresh the list
					pdRunning.show();
					m_WifiManager.startScan();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1000*30);
							} catch (InterruptedException e1) {
							}
							handler_general.sendEmptyMessage(Common.MESSAGE_WIFI_SCAN_DISMISS_PROGRESSDIALOG);
						} // -- public void run()
					}).start();
				}else{
					if(D) Log.i(TAG, "m_nWifiScan_Available != OK, bypass");
				} // -- if

				if (Common.g_my_service == null) {
					Log.e(TAG, "Common.g_my_service is null, can not send HDDS notification");
				}else{
					String strMyMac = Common.read_mac(Activity_Search.this);
					strMyMac = strMyMac.replaceAll(":", "");
					Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub,
							"MB102_NDD1;QUERY;" + strMyMac + ";;who_is_online");
				} // -- if

			}else if (v == btn_add) {
				Intent intent = new Intent(Activity_Search.this, Activity_SettingsDeviceWizard.class);
				startActivity(intent);
				// Makes the next onResume, after the wizard closes, clear the list and search
				// again.
				bJust_Go_SDW = true;
			}else if (v == btn_cancel) {
				finish();
			
			} // -- if
		} // -- public void onClick()
    }; // -- View.OnClickListener btnListener = new View.OnClickListener()

	private PopupMenu.OnMenuItemClickListener listener_menu = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Each item is matched by its resource id; returning true marks the click as handled
            // whichever branch ran.
            if (item.getItemId() == R.id.menu_about) {
                show_info();
            }else if (item.getItemId() == R.id.menu_add_device) {
				Intent intent = new Intent(Activity_Search.this, Activity_SettingsDeviceWizard.class);
				startActivity(intent);
				bJust_Go_SDW = true;
            }else if (item.getItemId() == R.id.menu_add_sim_card) {
				Intent intent = new Intent();
				intent.setClass(Activity_Search.this, Activity_AddPairingWizard.class);
				startActivity(intent);
				// Same refresh-on-return effect as bJust_Go_SDW, for the pairing wizard.
				bJust_Go_APW = true;
            }else if (item.getItemId() == R.id.menu_always_receive_event) {
            	// The new value is toggled, shown as the check mark and saved together, so the
            	// three stay in step.
            	Common.g_bAlwaysReceiveEvent = !Common.g_bAlwaysReceiveEvent;
            	item.setChecked(Common.g_bAlwaysReceiveEvent);
            	Common.save_alwaysReceiveEvent(Activity_Search.this, Common.g_bAlwaysReceiveEvent);
            }else if (item.getItemId() == R.id.menu_change_event_message) {
            	change_event_message();
            } // -- if

            return true;

        } // -- onMenuItemClick
    };  // -- PopupMenu.OnMenuItemClickListener listener_menu

	//--------------------------------------------------------------------------------------------
	// -- Three clicks within two seconds toggle the debug mode
	private long m_lClick1 = 0, m_lClick2 = 0, m_lClick3 = 0;

	private void show_info() {
		String strMessageNormal = "";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int nVersionCode = pinfo.versionCode;
			String strVersionName = pinfo.versionName;
			strMessageNormal = getString(R.string.lblVersion) + ": " + strVersionName + " (build " + nVersionCode + ")"+"\n"+"\n"+getString(R.string.lblCopyright);
		}catch(Exception e) {
			strMessageNormal = getString(R.string.lblCopyright);
		} // -- try
		//-----------------------------------------------------------------------------------------------------
		final String strMessageDebug = strMessageNormal + "\n"+"\n"+getString(R.string.Now_in_debug_mode);
		// A final copy is needed because strMessageNormal is assigned in both try and catch, so
		// the anonymous listener below cannot capture it.
		final String strMessageNormal2 = strMessageNormal;

		float fDensity = getResources().getDisplayMetrics().density;
		// Converts the dimension from pixels back to a dp number, e.g. 32 px at density 2.0 gives
		// "16", which is then applied as 16 sp.
		final String strSize = ( (int) (getResources().getDimension(R.dimen.AboutFontSize)/fDensity) )+"";
		final TextView txtAbout = new TextView(this);
		txtAbout.setText(Common.g_bDebugMode ? strMessageDebug : strMessageNormal);
		txtAbout.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(strSize));
		txtAbout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {	
				// Keeps the last three click times as a sliding window. Example: clicks at 0, 800
				// and 1500 ms give 1500 - 0 < 2000 and toggle; a fourth click at 1900 gives 1900 -
				// 800 < 2000 and toggles again, since the window is not reset.
				m_lClick1 = m_lClick2;
				m_lClick2 = m_lClick3;
				m_lClick3 = System.currentTimeMillis();
				
				if (m_lClick3 - m_lClick1 < 2000) {
					if (Common.g_bDebugMode) {
						Common.g_bDebugMode = false;
						show_debug_ui(false);
					}else{
						Common.g_bDebugMode = true;
						show_debug_ui(true);
					}	// -- if
					txtAbout.setText(Common.g_bDebugMode ? strMessageDebug : strMessageNormal2);
					txtAbout.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(strSize));
				}
				
			} // -- public void onClick(View v) 
		});	// -- txtAbout.setOnClickListener(new OnClickListener() 
    	
		new AlertDialog.Builder(this)
        .setIcon(R.mipmap.ic_launcher)
				.setTitle(getString(R.string.app_name))
                .setView(txtAbout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
					}
				})
				.show();

		// Read after show(), when the dialog has placed txtAbout in its own layout; a freshly
		// created view returns null from getLayoutParams() before that.
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)txtAbout.getLayoutParams();
		p.setMargins(Common.convert_dp_to_pixel(this,15), Common.convert_dp_to_pixel(this,0), Common.convert_dp_to_pixel(this,15), Common.convert_dp_to_pixel(this,10));
		
	} // -- private void show_info()

    private void show_debug_ui(boolean bShow) {
    }
	
	private void change_event_message() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle(R.string.change_event_message__title);
    	alert.setMessage(getString(R.string.change_event_message__message, Common.g_strDI_1_message));

    	// Set an EditText view to get user input 
    	final EditText _text = new EditText(this);
    	_text.setText(Common.g_strDI_1_message);
    	
    	alert.setView(_text);
    	
    	alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// An empty entry keeps the previous message; any other text, including only
    			// spaces, replaces and saves it.
    			if (! _text.getText().toString().equals("")) {
    				Common.g_strDI_1_message = _text.getText().toString();
    				Common.save_DI_1_message(Activity_Search.this);
    			} // -- if
    		} // -- public void onClick(DialogInterface dialog, int whichButton)
    	}); // -- alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()

    	// A null listener makes Cancel just close the dialog without changing anything.
    	alert.setNegativeButton(getResources().getString(android.R.string.cancel), null);
	
    	alert.show();
	
	} // -- change_event_message()

    /**
     * Reaches into the PopupMenu's private mPopup field by reflection and calls its
     * setForceShowIcon(true) so item icons are drawn.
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
            Log.e(TAG, "error="+e.getMessage());
        }
    }

	/**
	 * Created on the main thread, so messages posted from the timer and service threads run on the
	 * UI thread. MESSAGE_CONFIG_WIFI is no longer used.
	 */
	public Handler handler_general = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int nWhat = msg.what;
			String strData = (String)msg.obj;
			// Messages without an obj, such as the scan and dismiss messages, get an empty string
			// so the startsWith check below cannot fail on null.
			if (strData == null) strData = "";

			Log.i(TAG, "handler_general, received : what="+nWhat+", obj="+strData);

			if (nWhat == Common.MESSAGE_MQTT_RECEIVED) {
				Log.i(TAG, "MQTT_RECEIVED");

				// Each comma-separated entry has fields split by "~": 0 MAC, 1 model, 2 attribute,
				// 3 version, 5 connection type. An entry with fewer than six fields throws an
				// index error, which the empty catch turns into skipping that entry.
				if (strData.startsWith("MB102_NDD1;DATA;;WHO_IS_ONLINE=")) {
					String strWhoIsOnline = strData.replace("MB102_NDD1;DATA;;WHO_IS_ONLINE=", "");
            		String aryStrOnline[] = strWhoIsOnline.split(",");
            		for (int i=0;i<aryStrOnline.length;i++) {
            			try {
            				String strTemp[] = aryStrOnline[i].split("~");
            				String strMAC = strTemp[0];
            				String strModel = strTemp[1];
            				String strAttribute = strTemp[2];
            				String strVersion = strTemp[3];
                            String conType = strTemp[5];


                            // Raw model names are mapped to display models, the second mapping
                            // depending on the connection type field, before the prefix filter
                            // below checks them.
                            if (strModel.equals("PRESENCE_DETECTOR"))
                            	strModel = "PD";
                            if (strModel.equals("NDD-1")) {
								if(conType.equals("WIFI_EXT"))
                                	strModel = "NEX-201";
                                else
									strModel = "ASIO-025";
                            }

            				if (strMAC.equals("") || strModel.equals("")) continue;
            				
            				// An entry is a duplicate when an existing item has the same MAC, or a
            				// BSSID that equals it once colons are removed and letters uppercased.
            				boolean bFound = false;
            				for (int j=0;j<lst_Item_Server.size();j++) {
            					if (lst_Item_Server.get(j).getMAC().equals(strMAC) ||
                                        lst_Item_Server.get(j).getBSSID().replaceAll(":","").toUpperCase().equals(strMAC)) {
            						bFound = true;
            						break;
            					}
            				} // -- for (int j=0;j<lst_Item_Server.size();j++)
            				// After remapping, only models starting with one of the four listed
            				// prefixes are added; any other model is dropped without a log.
            				if (! bFound && (
											 strModel.startsWith("ASIO-025") ||
											 strModel.startsWith("SAS") ||
                                             strModel.startsWith("PD") ||
                                             strModel.startsWith("NEX-201"))) {
            					lst_Item_Server.add(new Item_Server(strMAC, strModel, strAttribute, strVersion));
            				} // -- if
            			}catch(Exception e) {
            			} // -- try
	            	} // -- for
            		adapterServer.notifyDataSetChanged();
            		// A who_is_online reply also closes the progress dialog, so the search can end
            		// before the 30 seconds run out.
            		handler_general.sendEmptyMessage(Common.MESSAGE_WIFI_SCAN_DISMISS_PROGRESSDIALOG);
				} // -- if (strData.startsWith("MB102_NDD1;DATA;;WHO_IS_ONLINE="))

			}else if (nWhat == Common.MESSAGE_WIFI_SCAN_RESULTS_AVAILABLE) {
                Log.d(TAG, "MESSAGE_WIFI_SCAN_RESULTS_AVAILABLE");

				// Results that arrive while no search is showing, after a cancel, dismiss or a
				// scan started elsewhere, are ignored and leave both lists unchanged.
				if (pdRunning.isShowing()) {
					// -- Add the device access points found by the scan into lst_Item_Server
					for (int i=0;i<m_WifiList.size();i++) {
						String strSSID = m_WifiList.get(i).SSID;
						String strBSSID = m_WifiList.get(i).BSSID;
						int nLevel = m_WifiList.get(i).level;
						String strCapabilities = m_WifiList.get(i).capabilities;

						Log.i(TAG, i + ", " + strSSID + ", " + nLevel + " ," + strCapabilities + ", bssid="+strBSSID);
						
						// Only access points whose SSID starts with one of these four prefixes
						// become list entries; all others are skipped here but still go into
						// g_lstItem_WiFi below.
						if (! strSSID.startsWith("UniCCNED-") && ! strSSID.startsWith("CC-ASIO-025") && ! strSSID.startsWith("UniSAS") && ! strSSID.startsWith("UniPD"))
							continue;
						
						boolean bFound = false;
						int nIndex;
						for (nIndex=0;nIndex<lst_Item_Server.size();nIndex++) {
							Item_Server itemServer = lst_Item_Server.get(nIndex);
							if (itemServer.getSSID().equals(strSSID) && itemServer.getBSSID().equals(strBSSID)) {
	                            bFound = true;
	                            break;
	                        } // -- if
	                	} // -- for nIndex
						// A new access point replaces any MQTT entry whose MAC equals its BSSID in
						// uppercase without colons, e.g. aa:bb:cc:dd:ee:ff matches AABBCCDDEEFF,
						// so one device does not show twice.
						if (! bFound) {
							for (int j=0;j<lst_Item_Server.size();j++) {
								if (lst_Item_Server.get(j).getMAC().equals(strBSSID.replaceAll(":","").toUpperCase())) {
                            	
									lst_Item_Server.remove(j);
									break;
								} // -- if
							} // -- for j
							lst_Item_Server.add(new Item_Server(strSSID, strBSSID, nLevel, strCapabilities));
                            adapterServer.notifyDataSetChanged();
                        }else{
 	                       	// An access point already listed with the same SSID and BSSID is only
 	                       	// marked as found, and the adapter refreshes only when that flag
 	                       	// changes.
 	                       	if (! lst_Item_Server.get(nIndex).getFound_WiFiAP()) {
	                        	lst_Item_Server.get(nIndex).setFound_WiFiAP(true);
	                        	adapterServer.notifyDataSetChanged();
	                    	} // -- if (! itemServer.getFound_WiFiAP())
						} // -- if
					
	                	// This only queues the dismiss message. The dismiss runs after this handleMessage
	                	// call returns, so the rest of this pass, including the g_lstItem_WiFi
	                	// fill, still runs with the dialog showing.
	                	handler_general.sendEmptyMessage(Common.MESSAGE_WIFI_SCAN_DISMISS_PROGRESSDIALOG);
						
					} // -- i

					// Rebuilt from scratch on each accepted result set, keeping the first network
					// of each SSID in scan order.
					Common.g_lstItem_WiFi.clear();

					// -- Add g_lstItem_WiFi for Activity-ConfigWifi
					for (int i=0;i<m_WifiList.size();i++) {
						String strSSID = m_WifiList.get(i).SSID;
						String strBSSID = m_WifiList.get(i).BSSID;
						int nLevel = m_WifiList.get(i).level;
						String strCapabilities = m_WifiList.get(i).capabilities;
						String strWiFi_Band = "2.4G";
						// Frequencies are in MHz, e.g. 2437 gives "2.4G" and 5180 gives "5G".
						if (m_WifiList.get(i).frequency > 4800)
							strWiFi_Band = "5G";

						boolean bExist = false;
						for (int j=0;j<Common.g_lstItem_WiFi.size();j++) {
                    		if (Common.g_lstItem_WiFi.get(j).getSSID().equals(strSSID)) {
	                            bExist = true;
    	                        break;
        	                }
						} // -- for j
						if (! bExist)
							Common.g_lstItem_WiFi.add(new Item_WiFi(strSSID, strBSSID, nLevel, strCapabilities, strWiFi_Band));
					} // -- i
					Log.i(TAG, "#wifi = "+Common.g_lstItem_WiFi.size());

					btn_refresh.setVisibility(Button.VISIBLE);
				
				} // -- if (pdRunning.isShowing())

			}else if (nWhat == Common.MESSAGE_WIFI_SCAN_TO_CANCEL) {
                Log.d(TAG, "MESSAGE_WIFI_SCAN_TO_CANCEL");

            	// The dialog was already closed by cancelling, so only the refresh button has to
            	// come back.
            	btn_refresh.setVisibility(Button.VISIBLE);
			
			}else if (nWhat == Common.MESSAGE_WIFI_SCAN_DISMISS_PROGRESSDIALOG) {
                Log.d(TAG, "MESSAGE_WIFI_SCAN_DISMISS_PROGRESSDIALOG");
                
            	// Several dismiss messages can be queued for one search; dismissing a dialog that
            	// is already closed does nothing, so repeats are harmless.
            	pdRunning.dismiss();
				btn_refresh.setVisibility(Button.VISIBLE);
			
			}else if (nWhat == Common.MESSAGE_CONFIG_WIFI) {
				// -- no more use
                Log.d(TAG, "MESSAGE_CONFIG_WIFI (no more use)");
            
			}else if (nWhat == Common.MESSAGE_SELECT) {
                Log.d(TAG, "MESSAGE_SELECT");
                
                // arg1 must be a valid index into lst_Item_Server; an out-of-range position makes
                // get() throw.
                int nPosition = msg.arg1;
				Item_Server itemServer = lst_Item_Server.get(nPosition);
				Log.i(TAG, "lvServer clicked on #"+nPosition+", mac="+itemServer.getMAC()+", model="+itemServer.getModel());

				//------------------------------------------------------------------------
				Common.g_strHB_mac = itemServer.getMAC();
				Common.g_strHB_model = itemServer.getModel();
				Common.g_strHB_attribute = itemServer.getAttribute();
				Common.g_strHB_version = itemServer.getVersion();
				// The selected item's fields are written into Common before save_conf is called,
				// then the screen finishes.
				Common.g_nActivity = Common.ACTIVITY_MAIN;

				Common.save_conf(Activity_Search.this);

				finish();
				
			} // -- if
		} // -- void handleMessage(Message msg)
	}; // -- public Handler handler_general = new Handler()

	private BroadcastReceiver m_WifiScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Scan broadcasts are delivered on the main thread, so this replacement and the
			// handler's reads of m_WifiList both happen on the UI thread.
			m_WifiList = m_WifiManager.getScanResults();
			handler_general.sendEmptyMessage(Common.MESSAGE_WIFI_SCAN_RESULTS_AVAILABLE);
		}
	};

	private ServiceConnection serviceConnection_mine = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected() ");
      	
      		// The cast only succeeds for MyService's own binder, which is returned when this
      		// process binds to it.
      		Common.g_my_service = ((MyService.thisBinder)service).getService();
      		Common.g_my_service.set_handler_search(handler_general);
		} // -- public void onServiceConnected(ComponentName name, IBinder service)

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisconnected()");
			
			// Clearing the global makes the next onResume bind again instead of using a
			// disconnected service.
			Common.g_my_service = null;
		} // -- public void onServiceDisconnected(ComponentName name)
	};  // -- private ServiceConnection serviceConnection_mine = new ServiceConnection()

    /**
     * Shared by onResume and the refresh button; it also clears the list, so old entries vanish
     * before the new search fills it.
     */
    private void change_to_searching_screen() {
		btn_refresh.setVisibility(Button.INVISIBLE);
		lst_Item_Server.clear();
		adapterServer.notifyDataSetChanged();
	} // -- change_to_searching_screen()

} // -- public class Activity_Search extends Activity
