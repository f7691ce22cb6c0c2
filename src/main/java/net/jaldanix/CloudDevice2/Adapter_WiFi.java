/*
 * Builds list rows for Wi-Fi items. Each row shows the item's SSID as the first text line, an
 * empty second line and a grey status icon. The activate, pairing and select controls are hidden,
 * so only the right-hand spaceholder shows. getView inflates a row the first time a position is
 * asked for, tags it with a Holder_Server and stores it in PosViewMap; later calls for that
 * position return the stored row unchanged. notifyDataSetChanged empties the map before the base
 * adapter signals the change, so the rows that follow are rebuilt from the current items.
 */
package net.jaldanix.CloudDevice2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class Adapter_WiFi extends ArrayAdapter<Item_WiFi> {
	public final static String TAG = "Adapter_WiFi";
	
	/**
	 * The same list is passed to the base ArrayAdapter, so getItem(position) reads the entries it
	 * holds when a row is built.
	 */
	List<Item_WiFi> lstWiFi;
	Context context;
	/**
	 * Layout inflated for every row; it also goes to the base class as its textViewResourceId.
	 */
	int ResourceId;
	// Rows are cached per position and rebuilt only after notifyDataSetChanged()
	HashMap<Integer, View> PosViewMap = new HashMap<Integer, View>();

	public Adapter_WiFi(Context context, int textViewResourceId,
			List<Item_WiFi> objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
		ResourceId = textViewResourceId;
		lstWiFi = objects;
	}
	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        Holder_Server holder;

        if(PosViewMap.get(position) == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false: parent only supplies layout parameters, and the list view
            // adds the returned row itself.
            row = inflater.inflate(ResourceId, parent, false);

            holder = new Holder_Server();
            holder.ivDeviceStatus = (ImageView)row.findViewById(R.id.device_status);
            holder.ivDeviceStatus.setImageResource(R.drawable.ic_fiber_manual_record_lgrey_24dp);

            holder.ivWiFi = (ImageView) row.findViewById(R.id.imgWiFi);
            holder.txtText1 = (TextView) row.findViewById(R.id.txtText1);
            holder.txtText2 = (TextView) row.findViewById(R.id.txtText2);

            holder.layoutRight_spaceholder = (LinearLayout) row.findViewById(R.id.layoutRight_spaceholder);
            holder.layoutActivate = (LinearLayout) row.findViewById(R.id.layoutActivate);
            // Every action layout starts hidden, which leaves the spaceholder as the only
            // right-hand content.
            holder.layoutActivate.setVisibility(View.GONE);
            holder.layoutAddPairing = (LinearLayout) row.findViewById(R.id.layoutAddPairing);
            holder.layoutAddPairing.setVisibility(View.GONE);
            holder.layoutDelPairing = (LinearLayout) row.findViewById(R.id.layoutDelPairing);
            holder.layoutDelPairing.setVisibility(View.GONE);

            holder.layoutSelect = (LinearLayout) row.findViewById(R.id.layoutSelect);
            holder.layoutSelect.setVisibility(View.GONE);

            holder.layoutRight_spaceholder.setVisibility(View.VISIBLE);

            holder.btnSelect = (ImageButton) row.findViewById(R.id.btnSelect);
            holder.btnSelect.setVisibility(View.GONE);

            // The item is read only here, so a changed SSID appears only after
            // notifyDataSetChanged drops the cached row.
            Item_WiFi item = getItem(position);

            holder.txtText1.setText(item.getSSID());
            holder.txtText2.setText("");

            holder._position = position;

            PosViewMap.put(position, row);
            row.setTag(holder);
        } else {
            row = PosViewMap.get(position);
            holder = (Holder_Server) row.getTag();
        }

		return row;
	}

    @Override
    public void notifyDataSetChanged() {
        // The cache is cleared before the base notification, so views redrawing in response get
        // fresh rows rather than stale ones.
        PosViewMap.clear();

        super.notifyDataSetChanged();
    }
}
