/*
 * A multi-page pairing wizard. The user steps through welcome, map, number entry, power-on and
 * press-button pages, and a final result page; `page` decides both what `show_page` displays and
 * what the shared click listener does. A position from the `LocationManager`'s last known
 * locations and a station list received as an MQTT payload through `handler_general` are combined
 * to preselect the nearest station on the map. On the power-on page, Next sends a `PAIRING_ADD3`
 * command over TCP and starts a 90-second timer. The first outcome recorded in `state` decides
 * which message the result page shows. Coordinates of 200 or more mean "no position yet".
 */
package net.jaldanix.CloudDevice2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Serves as its own map-ready callback and marker-click listener, so the map and marker selection
 * feed straight into the fields below.
 */
public class Activity_AddPairingWizard extends Activity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener{
    public static final String TAG = "AddPairingWizard";

    /**
     * Page codes are only compared for equality, so their values need only be distinct; the result
     * page uses 99.
     */
    private final int PAGE_0_WELCOME = 0;
    private final int PAGE_1_MAP = 1;
    private final int PAGE_2_ENTER_LAST_4_CCID = 2;
    private final int PAGE_3_POWER_ON = 3;
    private final int PAGE_4_PRESS_BUTTON = 4;
    private final int PAGE_9_RESULT = 99;
    /**
     * Changed only inside `show_page`, which assigns it before touching any view, so the click
     * listener always dispatches on the page that is showing.
     */
    private int page = PAGE_0_WELCOME;

    private final int RESULT__WRITE_SETTINGS_PERMISSION = 1001;

    private final int STATE_NONE = 0;
    private final int STATE_DONE = 100;
    private final int STATE_FAILED__GENERAL = 30;
    private final int STATE_FAILED__ANDROID_6__NO_PERMISSION = 31;
    private final int STATE_FAILED__GPS = 32;

    /**
     * Reset to `STATE_NONE` when pairing starts. The handler then stores the `MESSAGE_PAIRING_*`
     * code it receives here, which is how a delayed timeout learns that a result already arrived.
     */
    private int state = STATE_NONE;

    /**
     * These two codes are public so code outside this class can name them when posting to
     * `handler_general`; the cancel and timeout codes are private and only posted from here.
     */
    public static final int MESSAGE_PAIRING_OK = 300;
    public static final int MESSAGE_PAIRING_NG = 301;
    private final int MESSAGE_PAIRING_CANCELED = 302;
    private final int MESSAGE_PAIRING_TIMEOUT = 303;

    private static final int STAT_WIFI_SCAN_AVAILABLE_NO = -1;      // permission is not granted
    private static final int STAT_WIFI_SCAN_AVAILABLE_TBD = 0;      // not tested yet.
    private static final int STAT_WIFI_SCAN_AVAILABLE_OK = 1;       // permission is granted. available.
    /**
     * Gates position reading: only `OK` lets `onResume` call `getLocation`, and `getLocation`
     * returns at once otherwise. It is set in `onCreate`, in `onRequestPermissionsResult` and by
     * the settings dialog's Yes button.
     */
    int m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_TBD;

    /**
     * Request codes let `onRequestPermissionsResult` tell which single-permission request it is
     * answering.
     */
    private final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 0;
    private final int PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION = 1;

    LocationManager m_LocationManager;
    /**
     * 200.1 lies outside every real latitude and longitude, so it marks "unknown". Every check
     * uses `< 200.0` on both values to mean a real position is known.
     */
    double m_dblLat_me = 200.1;
    double m_dblLng_me = 200.1;
    /**
     * Index of the selected station, shared by `lstWS` and `lstMarker`; -1 means none has been
     * selected or found.
     */
    int nIdx_WS = -1;
    /**
     * Device MAC with its colons removed. It is sent in both the MQTT station query and the TCP
     * pairing command.
     */
    String m_strMyMac = "";
    /**
     * Two-letter locale country, such as "TW" or "HK", which picks the map's starting centre and
     * zoom.
     */
    String m_strOSCountryCode = "";

    private ProgressBar pgRunning;
    private LinearLayout layoutBottom, llDevideLine1, llDevideLine2;
    private Button btn_Back, btn_Next, btn_Other;

    // About Welcome page
    private ScrollView svWelcome;

    // About GPS map page
    MapFragment mapFragment;
    private GoogleMap map;
    private TextView textMessage_Map;
    /**
     * `lstWS` and `lstMarker` are parallel lists: entry i of each is the same station, which every
     * use of `nIdx_WS` depends on.
     */
    List<Item_WS> lstWS = new ArrayList<Item_WS>();
    List<Marker> lstMarker = new ArrayList<Marker>();

    // About Enter last-4-CCID page
    private ScrollView svLast4Digit;
    private EditText editAP_Enter_Number;

    // About Power-On page
    private ScrollView svPowerOn;

    // About Press-Button page
    private ScrollView svPressButton;
    private TextView texAP_Press_Button;
    private TextView textAP_Press_Button_msg;

    /**
     * One listener serves all three buttons. It branches first on the current page, then on which
     * button was pressed; branches left empty make that button do nothing on that page.
     */
    private View.OnClickListener bntClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(page == PAGE_0_WELCOME) {
                if(v == btn_Back) {             // "Cancel"
                    finish();
                }else if(v == btn_Other) {      // "None"
                }else if(v == btn_Next) {       // "Next"
                    // Only with a known position and a map is the nearest station highlighted and
                    // centred. nIdx_WS is used to index both lstMarker and lstWS, so the two lists
                    // must hold the same stations in the same order.
                    if(m_dblLat_me<200.0 && m_dblLng_me<200.0) {
                        // Returns -1 when the station list is still empty, in which case the map
                        // is shown without a highlighted station.
                        nIdx_WS = find_nearest_weather(m_dblLat_me, m_dblLng_me);
                        if(nIdx_WS>=0 && map!=null) {
                            // Red marks the selected station; `onMarkerClick` turns the previous
                            // one back to blue by using this same index.
                            lstMarker.get(nIdx_WS).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.gps_red_32x32));
                            lstMarker.get(nIdx_WS).showInfoWindow();
                            // Zoom starts at 8; only "HK" changes it, to 11, so "TW" and every
                            // other country zoom to 8.
                            float zoom = 8f;
                            if(m_strOSCountryCode.equals("TW")) {
                                zoom = 8f;
                            }else if(m_strOSCountryCode.equals("HK")) {     // 港
                                zoom = 11f;
                            }
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lstWS.get(nIdx_WS).getLat(),lstWS.get(nIdx_WS).getLng()), zoom));
                        }
                    }
                    // The map page is shown after the camera is moved, so it opens already centred
                    // on the nearest station when one was found.
                    show_page(PAGE_1_MAP, -1);
                }
            }else if(page == PAGE_1_MAP) {
                if(v == btn_Back) {             // "Back"
                    show_page(PAGE_0_WELCOME, -1);
                }else if(v == btn_Other) {      // "None"
                }else if(v == btn_Next) {       // "Next"
                    show_page(PAGE_2_ENTER_LAST_4_CCID, -1);
                }
            }else if(page == PAGE_2_ENTER_LAST_4_CCID) {
                if(v == btn_Back) {             // "Back"
                    show_page(PAGE_1_MAP, -1);
                }else if(v == btn_Other) {      // "None"
                }else if(v == btn_Next) {       // "Next"

                    // Check CCID is not blank
                    String strCCID = editAP_Enter_Number.getText().toString();
                    // Only an empty field is rejected; length and characters are not checked, and
                    // the text is sent as typed.
                    if (strCCID.equals("")) {
                        Toast.makeText(Activity_AddPairingWizard.this, getString(R.string.ap_CCID_cannot_be_blank), Toast.LENGTH_LONG).show();
                    } else {
                        show_page(PAGE_3_POWER_ON, -1);
                    }
                }
            }else if(page == PAGE_3_POWER_ON) {
                if(v == btn_Back) {             // "Back"
                    show_page(PAGE_2_ENTER_LAST_4_CCID, -1);
                }else if(v == btn_Other) {      // "None"
                }else if(v == btn_Next) {       // "Next"
                    show_page(PAGE_4_PRESS_BUTTON, -1);
                    // Cleared before the command and timer start, so the timeout can only be shown
                    // if no result message arrives first.
                    state = STATE_NONE;

                    // The message joins fields with ';', for example
                    // "PAIRING_ADD3;a1b2c3d4e5f6;1234;lat=25.0,lng=121.5". With no known position
                    // it carries 200.1 for both values.
                    Common.g_my_service.tcp_send("PAIRING_ADD3;" + m_strMyMac + ";" + editAP_Enter_Number.getText().toString() + ";lat=" + m_dblLat_me + ",lng=" + m_dblLng_me);

                    // report a timeout after 90 sec if no result came
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 90000 ms is 90 seconds. If the sleep is interrupted, the error
                                // is logged and the timeout message is still sent at once.
                                Thread.sleep(90000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, "sleep(), " + e.getMessage());
                            }

                            // The message is posted from the background thread; the handler's
                            // `handleMessage` runs on the thread that created it. A pairing result
                            // that set `state` first makes the handler ignore this message.
                            handler_general.sendEmptyMessage(MESSAGE_PAIRING_TIMEOUT);
                        }
                    }).start();
                }
            }else if(page == PAGE_4_PRESS_BUTTON) {
                if(v == btn_Back) {             // "Cancel"
                    // Cancel is routed through the handler rather than calling `show_page`
                    // directly, so `state` is updated and a later timeout is ignored.
                    handler_general.sendEmptyMessage(MESSAGE_PAIRING_CANCELED);
                }else if(v == btn_Other) {      // "None"
                }else if(v == btn_Next) {       // "Next"
                }
            }else if(page == PAGE_9_RESULT) {
                if(v == btn_Back) {             // "Cancel"
                }else if(v == btn_Other) {      // "None"
                }else if(v == btn_Next) {       // "Exit"
                    Activity_AddPairingWizard.this.finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The title feature must be requested before the content view is set, and every
        // `findViewById` below needs this layout in place.
        setContentView(R.layout.activity_add_pairing_wizard);

        // Colons are stripped, so a value such as "a1:b2:c3:d4:e5:f6" becomes "a1b2c3d4e5f6".
        m_strMyMac = Common.read_mac(this).replaceAll(":", "");
        m_strOSCountryCode = getResources().getConfiguration().locale.getCountry();

        // Synchronously load Google Maps
        try {
            // A failure here is only logged; the map may then stay null, and the map page falls
            // back to its no-map messages.
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // Asynchronously load Google Maps
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // `onMapReady` is called later, so `map` stays null until then and every use of it checks
        // for null.
        mapFragment.getMapAsync(this);

        llDevideLine1 = (LinearLayout)findViewById(R.id.llDevideLine1);
        llDevideLine2 = (LinearLayout)findViewById(R.id.llDevideLine2);
        layoutBottom = (LinearLayout)findViewById(R.id.layoutBottom);
        pgRunning = (ProgressBar)findViewById(R.id.pgRunning);
        // Hidden at start; `show_page` does not change it.
        pgRunning.setVisibility(LinearLayout.GONE);

        svWelcome = (ScrollView)findViewById(R.id.svWelcome);
        svLast4Digit = (ScrollView)findViewById(R.id.svLast4Digit);
        svPowerOn = (ScrollView)findViewById(R.id.svPowerOn);
        svPressButton = (ScrollView)findViewById(R.id.svPressButton);

        editAP_Enter_Number = (EditText)findViewById(R.id.editAP_Enter_Number);

        textMessage_Map = (TextView)findViewById(R.id.textMessage_Map);

        texAP_Press_Button = (TextView)findViewById(R.id.texAP_Press_Button);
        textAP_Press_Button_msg = (TextView)findViewById(R.id.textAP_Press_Button_msg);

        btn_Back = (Button)findViewById(R.id.btn_Back);
        btn_Back.setOnClickListener(bntClickListener);
        btn_Next = (Button)findViewById(R.id.btn_Next);
        btn_Next.setOnClickListener(bntClickListener);
        btn_Other = (Button)findViewById(R.id.btn_Other);
        btn_Other.setOnClickListener(bntClickListener);

        // Must run after every view above is found, since `show_page` touches them; `page` is
        // still the welcome page here.
        show_page(page, -1);

        boolean bIsProviderEnabled_passive = false;
        boolean bIsProviderEnabled_network = false;
        // Network is preferred, GPS is used only when network is off, and the passive provider is
        // only logged.
        boolean bIsProviderEnabled_gps = false;

        m_LocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        bIsProviderEnabled_passive = m_LocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        bIsProviderEnabled_network = m_LocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        bIsProviderEnabled_gps = m_LocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i(TAG, "GPS provider: Passive=" + bIsProviderEnabled_passive + ", Network=" + bIsProviderEnabled_network + ", GPS=" + bIsProviderEnabled_gps);
        // On API 23 and above, a missing runtime permission is requested. Below that, permissions
        // are granted at install, so the status goes straight to `OK`.
        if( bIsProviderEnabled_network ) {  // prefer the network provider
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int nCoarseLoc = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                // The request's answer arrives asynchronously in onRequestPermissionsResult, so
                // the status stays NO until then.
                if( nCoarseLoc != PackageManager.PERMISSION_GRANTED ) {
                    requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
                    m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_NO;
                }else {
                    m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
                }
            }else {
                m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
            }
        }else if( !bIsProviderEnabled_network && bIsProviderEnabled_gps ) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int nFineLoc = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                if( nFineLoc == PackageManager.PERMISSION_GRANTED )
                {
                    m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
                }
                else {
                    // As with the coarse request, the answer comes later, and until then the
                    // status stays `NO` and no position is read.
                    requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION);
                    m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_NO;
                }
            }else {
                m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
            }
        }
        else {
            // With no usable provider on API 23+, the user is offered the location settings.
            // Choosing Yes sets the status to OK, so the next onResume reads a position (getLocation
            // still checks the permission).
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_NO;

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.Enable_GPS)
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;

                                // Open GPS setting.
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // No leaves the status at `NO`, so no position is read; the map
                                // page then relies on a marker click or, without a map, the
                                // fallback position.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }else {
                m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        // Runs on every resume, so a position is picked up after returning from the settings
        // screen or after a permission was granted.
        if( m_nWifiScan_Available == STAT_WIFI_SCAN_AVAILABLE_OK )
            getLocation(this);

        // Register the handler again each time this page resumes.
        if(Common.g_my_service != null) {
            // The handler is registered again on each resume so the service posts MQTT and pairing
            // messages to this activity's handler.
            Common.g_my_service.set_handler_apw(handler_general);

            // The station list is requested only while none has arrived. `lstMarker` is cleared
            // first so the markers built for the answer match `lstWS` from index 0.
            if( lstWS.size()==0 )
            {
                lstMarker.clear();
                // Query text, for example "MB102_NDD1;QUERY;a1b2c3d4e5f6;;wslist"; the answer
                // comes back through `handler_general` with the `wslist=` prefix.
                Common.g_my_service.mqtt_publish(Common.strMQTT_topic_pub,  "MB102_NDD1;QUERY;" + m_strMyMac + ";;" + "wslist");
            }
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult(), requestCode=" + requestCode + ", resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // The write-settings check runs only on API level 23 exactly; every other level is just
        // logged.
        if( requestCode == RESULT__WRITE_SETTINGS_PERMISSION )
        {
            Log.i(TAG, "  -- RESULT__WRITE_SETTINGS_PERMISSION");

            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
            {
                if (Settings.System.canWrite(this)) {
                    Log.i(TAG, "     success!");
                }else {
                    Log.e(TAG, "     failed ***");
                    // The value 31 matches none of the four message codes `show_page`'s result
                    // branch tests, so only the result page's buttons are set, not its texts.
                    show_page(PAGE_9_RESULT, STATE_FAILED__ANDROID_6__NO_PERMISSION);
                }
            }else {
                Log.i(TAG, "     not Android 6.0, bypass");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty array means no answer was given; the status is left as it was.
        if( grantResults.length == 0 ) {
            return;
        }
        // Each request asks for one permission, so only the first result is read. A denial leaves
        // the status at `NO`.
        if( requestCode==PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        {
            m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
        }else if( requestCode==PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        {
            m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_OK;
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view there is nothing
     * to hide.
     */
    void dismiss_soft_keyboard() {
        // dismiss soft keyboard
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // OnMapReadyCallback ////////////////////////////////////////////////
    @Override
    public void onMapReady(GoogleMap map) {
        Log.i(TAG, "onMapReady");

        // Stored for the click listener, `show_page` and the handler, which all check it for null.
        this.map = map;

        // This centre with zoom 7 is used for "TW" and any country other than "HK", which replaces
        // both.
        double dblLat = 23.973988;
        double dblLng = 120.979796;
        float zoom = 7f;

        if(m_strOSCountryCode.equals("TW")) {
            Log.i(TAG, "TW");
        }else if(m_strOSCountryCode.equals("HK")) {     // 港
            Log.i(TAG, "HK");

            dblLat = 22.293617;
            dblLng = 114.168909;
            zoom = 11f;
        }

        LatLng latLng = new LatLng(dblLat , dblLng);

        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        this.map.setOnMarkerClickListener(this);

        // Stations that arrived before the map get their markers now, in lstWS's order.
        if( lstMarker.size()==0 ) {
            for(int i=0;i<lstWS.size();i++)
            {
                lstMarker.add(
                        map.addMarker(new MarkerOptions()
                                        .title(lstWS.get(i).getName())
                                        .position(new LatLng(lstWS.get(i).getLat(), lstWS.get(i).getLng()))
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_blue_32x32))
                        )
                );
            }
        }
    }

    // OnMarkerClickListener /////////////////////////////////////////////
    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.i(TAG, "onMarkerClick()");

        // The previous selection is turned back to blue before the clicked marker is turned red,
        // so only one red marker is shown.
        if( nIdx_WS!=-1 ) {
            lstMarker.get(nIdx_WS).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.gps_blue_32x32));
        }
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.gps_red_32x32));
        marker.showInfoWindow();        // Show title

        // The click is mapped back to its index by comparing markers, and the same index reads the
        // station from `lstWS`.
        for(int i=0;i<lstMarker.size();i++)
        {
            if( lstMarker.get(i).equals(marker) )
            {
                nIdx_WS = i;
                // The selected station's coordinates replace the device position, so
                // `PAIRING_ADD3` sends the chosen station's position.
                m_dblLat_me = lstWS.get(nIdx_WS).getLat();
                m_dblLng_me = lstWS.get(nIdx_WS).getLng();
                // Re-enables Next, which the map page disables when a map is shown but no position
                // is known.
                btn_Next.setEnabled(true);

                Log.i(TAG, "change to " + lstWS.get(nIdx_WS).getName() + ", pos=(" + lstWS.get(nIdx_WS).getLat() + ", " + lstWS.get(nIdx_WS).getLng() + ")");

                break;
            }
        }
        // Returning true consumes the click, so the map's default marker behaviour does not also
        // run; the info window is shown explicitly above.
        return true;
    }

    /**
     * Hides every page view and resets the three button texts, then shows and configures only the
     * requested page. `result` is read only on the result page.
     */
    private void show_page(int page, int result) {

        Log.i(TAG, "show_page(" + page + ", " + result + ")");

        this.page = page;
        layoutBottom.setVisibility(LinearLayout.VISIBLE);
        svWelcome.setVisibility(ScrollView.GONE);
        try {
            // `getView` may be null, for example if the fragment has no view yet. Any exception is
            // logged so the rest of the page switch still runs.
            mapFragment.getView().setVisibility(View.GONE);
        }catch(Exception e) {
            Log.e(TAG, "error="+e.toString());
        }
        textMessage_Map.setVisibility(TextView.GONE);

        svLast4Digit.setVisibility(ScrollView.GONE);
        svPowerOn.setVisibility(ScrollView.GONE);
        svPressButton.setVisibility(ScrollView.GONE);

        // Defaults restored on every call; the welcome, press-button and result pages overwrite
        // some of them below.
        btn_Back.setText(R.string.Back);
        btn_Other.setText(R.string.Bypass);
        btn_Next.setText(R.string.Next);

        if( page == PAGE_0_WELCOME) {
            svWelcome.setVisibility(ScrollView.VISIBLE);

            btn_Back.setText(getString(R.string.Cancel));
            btn_Back.setVisibility(Button.VISIBLE);
            btn_Back.setEnabled(true);

            llDevideLine1.setVisibility(LinearLayout.VISIBLE);
            btn_Other.setVisibility(Button.GONE);
            llDevideLine2.setVisibility(LinearLayout.GONE);

            btn_Next.setVisibility(Button.VISIBLE);
            btn_Next.setEnabled(true);
        }else if( page == PAGE_1_MAP) {
            try {
                mapFragment.getView().setVisibility(View.VISIBLE);
            }catch(Exception e) {
                Log.e(TAG, "error="+e.toString());
            }

            textMessage_Map.setVisibility(TextView.VISIBLE);
            if( map==null ) {
                // Without a map, no station can be picked, so Next stays usable either way: the
                // known position is used, or a fixed default is written into the position fields.
                if ( m_dblLat_me<200.0 && m_dblLng_me<200.0 ) {
                    textMessage_Map.setText(getString(R.string.GPS_no_map_has_pos));
                    btn_Next.setEnabled(true);
                }else {
                    // fall back to a default position
                    m_dblLat_me = 25.047682; m_dblLng_me = 121.517369;
                    textMessage_Map.setText(getString(R.string.GPS_no_map_no_pos));
                    btn_Next.setEnabled(true);
                }
            }else {
                // With a map but no position, Next stays disabled until a marker click supplies
                // one.
                if( m_dblLat_me<200.0 && m_dblLng_me<200.0 ) {
                    textMessage_Map.setText(getString(R.string.GPS_confirm));
                    btn_Next.setEnabled(true);
                }else {
                    textMessage_Map.setText(getString(R.string.GPS_please_select));
                    btn_Next.setEnabled(false);
                }
            }

            btn_Back.setVisibility(Button.VISIBLE);
            btn_Back.setEnabled(true);

            llDevideLine1.setVisibility(LinearLayout.VISIBLE);
            btn_Other.setVisibility(Button.GONE);
            llDevideLine2.setVisibility(LinearLayout.GONE);

            btn_Next.setVisibility(Button.VISIBLE);
        }else if( page == PAGE_2_ENTER_LAST_4_CCID) {
            svLast4Digit.setVisibility(ScrollView.VISIBLE);

            btn_Back.setVisibility(Button.VISIBLE);
            btn_Back.setEnabled(true);

            llDevideLine1.setVisibility(LinearLayout.VISIBLE);
            btn_Other.setVisibility(Button.GONE);
            llDevideLine2.setVisibility(LinearLayout.GONE);

            btn_Next.setVisibility(Button.VISIBLE);
        }else if( page == PAGE_3_POWER_ON) {
            svPowerOn.setVisibility(ScrollView.VISIBLE);

            btn_Back.setVisibility(Button.VISIBLE);
            btn_Back.setEnabled(true);

            llDevideLine1.setVisibility(LinearLayout.VISIBLE);
            btn_Other.setVisibility(Button.GONE);
            llDevideLine2.setVisibility(LinearLayout.GONE);

            btn_Next.setVisibility(Button.VISIBLE);
        }else if( page == PAGE_4_PRESS_BUTTON) {
            svPressButton.setVisibility(ScrollView.VISIBLE);

            btn_Back.setText(getString(R.string.Cancel));
            btn_Back.setVisibility(Button.VISIBLE);
            btn_Back.setEnabled(true);

            llDevideLine1.setVisibility(LinearLayout.VISIBLE);
            btn_Other.setVisibility(Button.GONE);
            llDevideLine2.setVisibility(LinearLayout.GONE);

            btn_Next.setText(getString(R.string.Finish));
            btn_Next.setVisibility(Button.VISIBLE);
            // Finish is disabled, so this page is left only through Cancel or a pairing message
            // that opens the result page.
            btn_Next.setEnabled(false);

        }else if( page == PAGE_9_RESULT) {

            // The result page reuses the press-button view and replaces its two texts according to
            // `result`.
            svPressButton.setVisibility(ScrollView.VISIBLE);

            btn_Back.setText(getString(R.string.Cancel));
            btn_Back.setVisibility(Button.VISIBLE);
            btn_Back.setEnabled(true);

            llDevideLine1.setVisibility(LinearLayout.VISIBLE);
            btn_Other.setVisibility(Button.GONE);
            llDevideLine2.setVisibility(LinearLayout.GONE);

            btn_Next.setText(getString(R.string.Exit));
            btn_Next.setVisibility(Button.VISIBLE);
            btn_Next.setEnabled(true);

            // For each of the four known outcomes, Cancel is disabled, leaving Exit as the only
            // way out.
            if(result==MESSAGE_PAIRING_OK) {
                btn_Back.setEnabled(false);
                texAP_Press_Button.setText(R.string.ap_Done);
                textAP_Press_Button_msg.setText(R.string.ap_Done_msg);
            }else if(result==MESSAGE_PAIRING_NG) {
                btn_Back.setEnabled(false);
                texAP_Press_Button.setText(R.string.ap_Can_not_add);
                textAP_Press_Button_msg.setText(R.string.ap_Can_not_add_msg);
            }else if(result==MESSAGE_PAIRING_CANCELED) {
                btn_Back.setEnabled(false);
                texAP_Press_Button.setText(R.string.ap_Canceled);
                textAP_Press_Button_msg.setText(R.string.ap_Canceled_msg);
            }else if(result==MESSAGE_PAIRING_TIMEOUT) {
                btn_Back.setEnabled(false);
                texAP_Press_Button.setText(R.string.ap_No_Result);
                textAP_Press_Button_msg.setText(R.string.ap_No_Result_msg);
            }
        }
    }

    public Handler handler_general = new Handler() {
        public void handleMessage(Message msg) {

            int nMsg = msg.what;
            // `obj` must be a String or null; any other type would throw a `ClassCastException` on
            // this cast.
            String strMsg = (String)msg.obj;
            if(strMsg==null) {
                strMsg = "";
            }
            Log.i(TAG, "handler_general, received : what=" + nMsg + ", obj=" + strMsg);

            // MESSAGE_MQTT_RECEIVED carries MQTT payloads from the service. A null obj is treated
            // as an empty string so the prefix checks cannot throw.
            if (nMsg == Common.MESSAGE_MQTT_RECEIVED) {
                Log.i(TAG, "MESSAGE_MQTT_RECEIVED");

                // Only the first list is kept, as onResume asks for one only while lstWS is empty;
                // a second answer would put every station twice in lstWS and lstMarker.
                if (strMsg.startsWith("MB102_NDD1;DATA;wslist=") && lstWS.size()==0) {
                    // The prefix is removed by `replace`, leaving the comma-separated entries. For
                    // example, "MB102_NDD1;DATA;wslist=A~25.0~121.5,B~22.3~114.2" yields two
                    // stations.
                    String strWslist = strMsg.replace("MB102_NDD1;DATA;wslist=", "");
                    Log.i(TAG, "wslist=[" + strWslist + "]");

                    // entries are "name~lat~lng", separated by ","
                    String[] cWS = strWslist.split(",");
                    for (int i = 0; i < cWS.length; i++) {
                        // A missing field or an unparsable number throws inside the `try`, and the
                        // values not yet set keep their 200.1 defaults.
                        String[] items = cWS[i].split("~");

                        String name = "";
                        double dblLat = 200.1;
                        double dblLng = 200.1;
                        try {
                            name = items[0];
                            dblLat = Double.parseDouble(items[1]);
                            dblLng = Double.parseDouble(items[2]);
                        }catch(Exception e){
                        }

                        // Checking only the longitude also drops entries whose latitude failed,
                        // because the longitude is parsed after it and then stays 200.1. For
                        // example, "C~x~121.0" and "D~24.0" are both skipped.
                        if(dblLng<200.0) {
                            Item_WS oWS = new Item_WS(name, dblLat, dblLng);
                            lstWS.add(oWS);
                        }
                    }

                    // Markers are appended in the same order as lstWS, so the index nIdx_WS points
                    // at the same station in both lists. If the map is not ready yet, onMapReady
                    // creates them.
                    if( map!=null ) {
                        for(int i=0;i<lstWS.size();i++)
                        {
                            lstMarker.add(
                                    map.addMarker(new MarkerOptions()
                                                    .title(lstWS.get(i).getName())
                                                    .position(new LatLng(lstWS.get(i).getLat(), lstWS.get(i).getLng()))
                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_blue_32x32))
                                    )
                            );
                        }
                    }
                }
                else if(page==PAGE_4_PRESS_BUTTON)
                {
                    // the CONFIG;OK reply is checked but not acted on
                    strMsg.startsWith("MB102_NDD1;CONFIG;OK");
                }
            }else if( nMsg==MESSAGE_PAIRING_CANCELED ) {
                // Recording the outcome makes a later timeout message do nothing.
                state = MESSAGE_PAIRING_CANCELED;
                show_page(PAGE_9_RESULT, MESSAGE_PAIRING_CANCELED);
            }else if( nMsg==MESSAGE_PAIRING_TIMEOUT ) {
                // The timeout shows only when nothing was recorded since pairing began, so after
                // OK, NG or Cancel it is dropped.
                if( state==STATE_NONE ) {
                    state = MESSAGE_PAIRING_TIMEOUT;
                    show_page(PAGE_9_RESULT, MESSAGE_PAIRING_TIMEOUT);
                }
            }else if( nMsg==MESSAGE_PAIRING_OK ) {
                // OK and NG are not guarded by `state`, so either still replaces the result page
                // even after a timeout or cancel was shown.
                state = MESSAGE_PAIRING_OK;
                show_page(PAGE_9_RESULT, MESSAGE_PAIRING_OK);
            }else if( nMsg==MESSAGE_PAIRING_NG ) {
                state = MESSAGE_PAIRING_NG;
                show_page(PAGE_9_RESULT, MESSAGE_PAIRING_NG);
            }
        }
    };

    /**
     * Returns the index in `lstWS` of the station closest to the given point, or -1 when the list
     * is empty.
     */
    int find_nearest_weather(double dblLat, double dblLng) {
        Log.i(TAG, "find_nearest_weather(), pos=(" + dblLat + ", " + dblLng + ")");

        // -1 marks "no distance yet", since real squared distances are never negative; the first
        // station is always taken.
        double minDistSqure = -1.0;
        int nIdx_closest = -1;

        for(int i=0;i<lstWS.size();i++)
        {
            Item_WS oWS = lstWS.get(i);

            // Squared difference in degrees, without a square root, since that preserves the
            // ordering. For example, from (25.0, 121.5), a station at (24.0, 121.0) scores 1.0 +
            // 0.25 = 1.25 and one at (25.5, 121.6) scores 0.25 + 0.01 = 0.26, so the second wins.
            double distSquare =
                    (oWS.getLat()-dblLat)*(oWS.getLat()-dblLat) + (oWS.getLng()-dblLng)*(oWS.getLng()-dblLng) ;

            // Strict `<` keeps the earlier index on a tie.
            if( minDistSqure<0 || distSquare<minDistSqure ) {
                minDistSqure = distSquare;
                nIdx_closest = i;
            }
        }

        if( nIdx_closest==-1 ) {
            Log.i(TAG, "  not found");
        }else {
            Log.i(TAG, "  nIdx_closest=" + nIdx_closest + ", location=" + lstWS.get(nIdx_closest).getName());
        }

        return nIdx_closest;
    }

    void getLocation(Context context) {
        Log.i(TAG, "getLocation()");

        // Returns early unless the status is `OK`, leaving the position fields unchanged.
        if( m_nWifiScan_Available!=STAT_WIFI_SCAN_AVAILABLE_OK ) {
            Log.e(TAG, "  -- GPS permission is not granted ***");
            return;
        }

        if( m_LocationManager==null ) {
            Log.e(TAG, "m_LocationManager is null ***");
            return;
        }

        Location oBestLoc = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int nPermissionResult = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int nPermissionResult2 = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            // On API 23 and above, either coarse or fine permission is enough; with neither, no
            // provider is read and the position is left as it was.
            if( nPermissionResult != PackageManager.PERMISSION_GRANTED && nPermissionResult2 != PackageManager.PERMISSION_GRANTED )
            {
                Log.e(TAG, "ACCESS_COARSE/FINE_LOCATION permission is not granted");
            }else {
                // Only enabled providers are asked, and each returns only its cached last fix,
                // which may be null or old.
                List<String> providers = m_LocationManager.getProviders(true);

                for (String provider : providers) {
                    Log.i(TAG, "provider=" + provider);
                    Location oLoc = m_LocationManager.getLastKnownLocation(provider);

                    if (oLoc == null) {
                        Log.i(TAG, "  pos=null");
                        continue;
                    }
                    // `getAccuracy` is a radius in metres, so the smaller value wins; for example,
                    // a 20 m fix beats a 1500 m one.
                    if (oBestLoc == null || oLoc.getAccuracy() < oBestLoc.getAccuracy()) {
                        oBestLoc = oLoc;
                        Log.i(TAG, "  pos=(" + oLoc.getLatitude() + "," + oLoc.getLongitude() + ") best!");
                    } else {
                        Log.i(TAG, "  pos=(" + oLoc.getLatitude() + "," + oLoc.getLongitude() + ")");
                    }
                }
            }
        }else {
            // Below API 23, permissions are granted at install, so providers are read without a
            // runtime check, choosing the best fix the same way.
            List<String> providers = m_LocationManager.getProviders(true);

            for (String provider : providers) {
                Log.i(TAG, "provider=" + provider);
                Location oLoc = m_LocationManager.getLastKnownLocation(provider);

                if (oLoc == null) {
                    Log.i(TAG, "  pos=null");
                    continue;
                }
                if (oBestLoc == null || oLoc.getAccuracy() < oBestLoc.getAccuracy()) {
                    oBestLoc = oLoc;
                    Log.i(TAG, "  pos=(" + oLoc.getLatitude() + "," + oLoc.getLongitude() + ") best!");
                } else {
                    Log.i(TAG, "  pos=(" + oLoc.getLatitude() + "," + oLoc.getLongitude() + ")");
                }
            }
        }

        // With no fix from any provider, the previous position, possibly still 200.1, is kept.
        if( oBestLoc==null ) {
            Log.e(TAG, "loc is null ***");
        }else {
            m_dblLat_me = oBestLoc.getLatitude();
            m_dblLng_me = oBestLoc.getLongitude();

            // `g_nLocation_me` 0 keeps the real fix, while 1 to 3 replace it with fixed
            // coordinates; any other value also keeps the real fix.
            if (Common.g_nLocation_me == 0) {
                Log.i(TAG, "Lat=" + m_dblLat_me + ", Lng=" + m_dblLng_me + " (production)");
            }else if (Common.g_nLocation_me == 1) {
                m_dblLat_me = 24.754536; m_dblLng_me = 121.758421;      // 宜蘭車站
                Log.i(TAG, "Lat=" + m_dblLat_me + ", Lng=" + m_dblLng_me + " (debug-宜蘭車站)");
            }else if (Common.g_nLocation_me == 2) {
                m_dblLat_me = 24.145596; m_dblLng_me = 120.684657;      // 台中公園
                Log.i(TAG, "Lat=" + m_dblLat_me + ", Lng=" + m_dblLng_me + " (debug-台中公園)");
            }else if (Common.g_nLocation_me == 3) {
                m_dblLat_me = 21.960875; m_dblLng_me = 120.761905;      // 壾丁南灣
                Log.i(TAG, "Lat=" + m_dblLat_me + ", Lng=" + m_dblLng_me + " (debug-壾丁南灣)");
            }
        }
    }
}
