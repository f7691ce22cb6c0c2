/*
 * Plain container of package-private widget fields for one device row (texts, status icons,
 * pairing, select and activate buttons with layouts) plus its _position index.
 */
package net.jaldanix.CloudDevice2;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Holder_Server 
{
	TextView txtText1;
	TextView txtText2;
	ImageView ivWiFi, ivDeviceStatus;
	
	ImageButton btnAddPairing, btnDelPairing, btnSelect, btnActivate;
	LinearLayout layoutAddPairing, layoutDelPairing, layoutSelect, layoutActivate, layoutRight_spaceholder;

	int _position;
}
