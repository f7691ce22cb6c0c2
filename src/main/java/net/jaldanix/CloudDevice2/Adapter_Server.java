/*
 * Displays discovered servers as list rows and reports the row buttons' taps to handler_general as
 * Messages carrying the row position. Each position's row is inflated once, cached in PosViewMap
 * and given its listeners then, with all optional sections hidden. Every getView call afterwards
 * fills the text and shows the sections the item's server type needs. notifyDataSetChanged clears
 * the cache so rows are rebuilt and their listeners capture positions in the current list.
 */
package net.jaldanix.CloudDevice2;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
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

/**
 * Adapter for server rows. Taps are passed to handler_general as Messages with arg1 = position:
 * MESSAGE_CONFIG_WIFI for activate and MESSAGE_SELECT for select.
 */
public class Adapter_Server extends ArrayAdapter<Item_Server>
{
    public static final String TAG = "Adapter_Server";
    Context context;
    /**
     * Receives MESSAGE_CONFIG_WIFI and MESSAGE_SELECT; it is used without a null check, so it must
     * be non-null before any tap.
     */
    Handler handler_general;
    List<Item_Server> deviceList;
    int ResourceId;

    public Adapter_Server(Context context, int ResourceId, List<Item_Server> deviceList, Handler fHandler)
    {
        super(context, ResourceId, deviceList);
        this.context = context;
        this.ResourceId = ResourceId;
        this.deviceList = deviceList;
        this.handler_general = fHandler;
    }

    /**
     * Maps each list position to the one row view built for it; convertView is not used, and rows
     * are reused only for the position they were made for.
     */
    HashMap<Integer, View> PosViewMap = new HashMap<>();
    /**
     * Listeners are attached only when a row is first inflated, so the position they send is the
     * one at inflation; the cache clear in notifyDataSetChanged keeps that in line with the list.
     */
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        final View rowView;
        final Holder_Server holder;

        if(PosViewMap.get(position) == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(ResourceId, parent, false);
            holder = new Holder_Server(); //using static for holding view objects

            holder.ivDeviceStatus = (ImageView) rowView.findViewById(R.id.device_status);
            // Every newly inflated row starts with the light grey status icon; a bridge entry replaces it.
            holder.ivDeviceStatus.setImageResource(R.drawable.ic_fiber_manual_record_lgrey_24dp);

            holder.ivWiFi = (ImageView) rowView.findViewById(R.id.imgWiFi);
            holder.txtText1 = (TextView) rowView.findViewById(R.id.txtText1);
            holder.txtText2 = (TextView) rowView.findViewById(R.id.txtText2);
            holder.layoutRight_spaceholder = (LinearLayout)rowView.findViewById(R.id.layoutRight_spaceholder);
            holder.layoutActivate = (LinearLayout)rowView.findViewById(R.id.layoutActivate);
            holder.layoutActivate.setVisibility(View.GONE);
            holder.btnActivate = (ImageButton)rowView.findViewById(R.id.btnActivate);
            // Non-focusable buttons are the usual way to keep a ListView row's own click and
            // selection working alongside clickable children.
            holder.btnActivate.setFocusable(false);
            holder.btnActivate.setFocusableInTouchMode(false);
            holder.btnActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Both the button and its surrounding layout send the same
                    // MESSAGE_CONFIG_WIFI. The grey background is set on tap and stays until the
                    // row is re-inflated.
                    holder.layoutActivate.setBackgroundColor(Color.LTGRAY);
                    Message msg = new Message();
                    msg.what = Common.MESSAGE_CONFIG_WIFI;
                    msg.arg1 = position;
                    handler_general.sendMessage(msg);
                }
            });
            holder.layoutActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    view.setBackgroundColor(Color.LTGRAY);
                    Message msg = new Message();
                    msg.what = Common.MESSAGE_CONFIG_WIFI;
                    msg.arg1 = position;
                    handler_general.sendMessage(msg);
                }
            });
            // The pairing sections are hidden on every row and are not shown anywhere in this
            // adapter.
            holder.layoutAddPairing = (LinearLayout)rowView.findViewById(R.id.layoutAddPairing);
            holder.layoutAddPairing.setVisibility(View.GONE);
            holder.layoutDelPairing = (LinearLayout)rowView.findViewById(R.id.layoutDelPairing);
            holder.layoutDelPairing.setVisibility(View.GONE);

            // Select starts hidden and the right-hand spacer visible; the bridge case below may
            // show select, but nothing here hides the spacer.
            holder.layoutSelect = (LinearLayout)rowView.findViewById(R.id.layoutSelect);
            holder.layoutSelect.setVisibility(View.GONE);
            holder.layoutRight_spaceholder.setVisibility(View.VISIBLE);
            holder.btnSelect = (ImageButton)rowView.findViewById(R.id.btnSelect);
            holder.btnSelect.setFocusable(false);
            holder.btnSelect.setFocusableInTouchMode(false);
            holder.btnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Message msg = new Message();
                    msg.what = Common.MESSAGE_SELECT;
                    msg.arg1 = position;
                    handler_general.sendMessage(msg);
                }
            });

            holder._position = position;
            PosViewMap.put(position, rowView);
            rowView.setTag(holder);
        }else{
            rowView = PosViewMap.get(position);
            holder = (Holder_Server) rowView.getTag();
        }

        final Item_Server item = getItem(position);

        // A Wi-Fi AP shows SSID and BSSID and offers activate. Other types not handled below keep
        // whatever the cached row already shows.
        if(item.getServerType() == Item_Server.TYPE_SERVER_WIFI_AP)
        {
            holder.txtText1.setText(item.getSSID());
            holder.txtText2.setText(item.getBSSID());
            holder.ivDeviceStatus.setVisibility(View.VISIBLE);
            holder.ivWiFi.setVisibility(View.INVISIBLE);
            holder.layoutActivate.setVisibility(View.VISIBLE);
        }
        else if(item.getServerType() == Item_Server.TYPE_SERVER_HERMIOT_BRIDGE)
        {
            // Label is the model, a dash and the MAC from index 8 to the end; for example, model
            // "PD" and a 12-character MAC give "PD-" plus its last four characters. getMAC() must
            // have at least 8 characters, or substring throws.
            holder.txtText1.setText(item.getModel()+"-"+item.getMAC().substring(8));
            holder.txtText2.setText("");
            holder.ivDeviceStatus.setVisibility(View.VISIBLE);
            holder.ivDeviceStatus.setImageResource(android.R.drawable.presence_online);

            // SAS, PD and ASIO-025 show the select section. NEX-201 makes it INVISIBLE, which
            // keeps its space in the layout. Any other model leaves the section as it was, which
            // is GONE on a freshly inflated row.
            if(item.getModel().equals("SAS"))
            {
                holder.layoutSelect.setVisibility(View.VISIBLE);
            }
            else if(item.getModel().equals("PD"))
            {
                holder.layoutSelect.setVisibility(View.VISIBLE);
            }
            else if(item.getModel().equals("ASIO-025"))
            {
                holder.layoutSelect.setVisibility(View.VISIBLE);
            }
            else if(item.getModel().equals("NEX-201"))
            {
                holder.layoutSelect.setVisibility(View.INVISIBLE);
            }
        }

        return rowView;
    }

    /**
     * Clearing the cache before notifying forces re-inflation, so each row's grey tap background
     * and position-bound listeners are rebuilt for the current data.
     */
    public void notifyDataSetChanged(){
        PosViewMap.clear();
        super.notifyDataSetChanged();
    }
}
