/*
 * Binds a list of Item_Control entries to rows of one layout resource, showing a different control
 * section for each device type and turning button clicks into Handler messages. getView keeps one
 * inflated row per list position in PosViewMap and returns that row on later calls, so each
 * position's widgets persist between binds. Every bind hides the typed sections and shows the one
 * that matches getType. It then applies the info line and the enabled state, and attaches click
 * listeners that post a Message carrying a command code from Common and the device number.
 * notifyDataSetChanged empties the cache, so the binds that follow inflate fresh rows.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class Adapter_Control extends ArrayAdapter<Item_Control> {
    private String TAG = "Adapter_Control";

    /**
     * Colours are parsed with Color.parseColor, where six-digit values are opaque RGB and
     * eight-digit values put the alpha byte first, so the light shades are translucent.
     */
    private final String DGREY  = "#333333"; // Dark Grey
    private final String LGREY  = "#C8C8C8"; // Light Grey
    private final String LBLUE  = "#2000e3e3"; // Light Blue
    private final String LRED   = "#60ffbb77"; // Light Red
    private final String DRED   = "#9e0000"; // Dark Red
    private final String LGREEN = "#90bbf077"; // Light Green
    private final String DGREEN = "#007600"; // Dark Green
    private final String LYELLOW  = "#60ffdc35"; // Light Yellow

    Context context;
    int ResourceId;
    List<Item_Control> listControl;
    /**
     * Maps a list position to the row view inflated for it. An entry stays until
     * notifyDataSetChanged clears the map, so there is at most one row per position that has been
     * bound.
     */
    HashMap<Integer, View> PosViewMap = new HashMap<Integer, View>();
    /**
     * Set once in the constructor and read by every click listener at click time.
     */
    Handler handler_control;

    /**
     * resource is the row layout inflated for each new position, and hctrl may be null.
     */
    public Adapter_Control(Context context, int resource, List<Item_Control> objects, Handler hctrl) {
        super(context, resource, objects);

        this.context = context;
        this.ResourceId = resource;
        this.listControl = objects;
        this.handler_control = hctrl;
    }

    /**
     * Holds a row's child views so a cached row can be rebound without repeating the findViewById
     * lookups; each inflated row stores its holder as its tag.
     */
    static public class Holder_Control {
        int _position;
        TextView txtName;
        ImageView imgBlock;
        LinearLayout layoutDIDO;
        ImageView imgDIDO;
        Button btnON;
        Button btnOFF;
        LinearLayout layoutTITO;
        TextView txtTI;
        EditText editTO;
        Button btnSend;
        LinearLayout layoutTRISTATE;
        Button btnTRI_I;
        Button btnTRI_O;
        Button btnTRI_II;
        LinearLayout layoutInfo;
        TextView txtInfo;
        LinearLayout layoutSelect;
        ImageButton btnSelect;
      }

    /**
     * Returns the cached row for position, creating it on first use, then rebinds all its widgets
     * from the current item. The convertView offered by the list is replaced in both branches, so
     * recycled views are never moved between positions.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder_Control holder = null;
        // A row cached for position 3 is returned for position 3 on every later call, even if the
        // item there has changed; the rebinding below then refreshes its contents.
        if (PosViewMap.get(position) == null){
            // No cached view for this position yet, inflate a new one
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(ResourceId, parent, false);
            holder = new Holder_Control();
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.imgBlock = (ImageView) convertView.findViewById(R.id.imgBlock);
            holder.layoutDIDO = (LinearLayout) convertView.findViewById(R.id.layoutDIDO);
            holder.imgDIDO = (ImageView) convertView.findViewById(R.id.imgDIDO);
            holder.btnON = (Button) convertView.findViewById(R.id.btnON);
            holder.btnOFF = (Button) convertView.findViewById(R.id.btnOFF);
            holder.layoutTITO = (LinearLayout) convertView.findViewById(R.id.layoutTITO);
            holder.txtTI = (TextView) convertView.findViewById(R.id.txtInput);
            holder.editTO = (EditText) convertView.findViewById(R.id.editOutput);
            holder.btnSend = (Button) convertView.findViewById(R.id.btnSend);
            holder.layoutTRISTATE = (LinearLayout) convertView.findViewById(R.id.layoutTRISTATE);
            holder.btnTRI_I = (Button) convertView.findViewById(R.id.btnTRI_I);
            holder.btnTRI_O = (Button) convertView.findViewById(R.id.btnTRI_O);
            holder.btnTRI_II = (Button) convertView.findViewById(R.id.btnTRI_II);
            holder.layoutInfo = (LinearLayout) convertView.findViewById(R.id.layoutInfo);
            holder.txtInfo = (TextView) convertView.findViewById(R.id.txtInfo);
            holder.layoutSelect = (LinearLayout) convertView.findViewById(R.id.layoutSelect);
            holder.btnSelect = (ImageButton) convertView.findViewById(R.id.btnSelect);
            holder._position = position;
            PosViewMap.put(position, convertView);
            // The tag lets the else branch recover this holder from the cached view.
            convertView.setTag(holder);
        }else{
            convertView = PosViewMap.get(position);
            holder = (Holder_Control) convertView.getTag();
        }

        // Items are read through ArrayAdapter.getItem, so the list given to the constructor
        // decides what each position shows.
        final Item_Control item = getItem(position);

        // A cached row keeps whatever the previous bind left visible, so these are reset first.
        // Only these layouts and the block image are reset; other changes, such as the DI branch
        // hiding the ON and OFF buttons or the TI branch hiding the edit box and Send, stay on the
        // row until the cache is cleared.
        holder.layoutDIDO.setVisibility(View.GONE);
        holder.layoutTITO.setVisibility(View.GONE);
        holder.layoutTRISTATE.setVisibility(View.GONE);
        holder.layoutSelect.setVisibility(View.GONE);
        holder.txtName.setText(item.getName());
        holder.imgBlock.setVisibility(View.GONE);

        // Any other type keeps every section hidden and replaces the name.
        if (item.getType() == Item_Control.DEVICE_TYPE_DO) {
            holder.layoutDIDO.setVisibility(View.VISIBLE);
            // These enables are provisional, because the enabled block further down sets the final
            // state, and the buttons end up enabled only when both getEnabled and getEnabled_DO
            // are true.
            holder.btnON.setEnabled(true);
            holder.btnOFF.setEnabled(true);
            holder.imgDIDO.setVisibility(View.GONE);

            // DO state OFF highlights OFF, ON highlights ON, any other value leaves both plain;
            // when DO is not enabled the backgrounds are left as they were.
            if (item.getEnabled_DO()) {
                if (item.getDO() == Item_Control.DIDO_STATUS_OFF) {
                    holder.btnON.setBackgroundResource(R.drawable.button_background_color);
                    holder.btnOFF.setBackgroundResource(R.drawable.button_background_color_green_on);
                } else if (item.getDO() == Item_Control.DIDO_STATUS_ON) {
                    holder.btnON.setBackgroundResource(R.drawable.button_background_color_red_on);
                    holder.btnOFF.setBackgroundResource(R.drawable.button_background_color);
                } else {
                    holder.btnON.setBackgroundResource(R.drawable.button_background_color);
                    holder.btnOFF.setBackgroundResource(R.drawable.button_background_color);
                }
            }
        } else if (item.getType() == Item_Control.DEVICE_TYPE_DI) {
            holder.layoutDIDO.setVisibility(View.VISIBLE);
            // INVISIBLE hides the buttons but keeps their space in the layout.
            holder.btnON.setVisibility(View.INVISIBLE);
            holder.btnOFF.setVisibility(View.INVISIBLE);

            // The icon chosen here is replaced by the grey unchecked icon when the item is
            // disabled.
            if (item.getDI() == Item_Control.DIDO_STATUS_OFF) {
                holder.imgDIDO.setImageResource(R.drawable.ic_grey_cycle);
            } else if (item.getDI() == Item_Control.DIDO_STATUS_ON) {
                holder.imgDIDO.setImageResource(R.drawable.ic_lens_dred_24dp);
            } else {
                holder.imgDIDO.setImageResource(R.drawable.ic_radio_button_unchecked_dgrey_24dp);
            }
        } else if (item.getType() == Item_Control.DEVICE_TYPE_TO) {
            holder.layoutTITO.setVisibility(View.VISIBLE);
            holder.txtTI.setVisibility(View.GONE);
            // Shows the stored output text, which the Send listener updates, so a rebind shows the
            // last value sent.
            holder.editTO.setText(item.getTO());
        } else if (item.getType() == Item_Control.DEVICE_TYPE_TI) {
            holder.layoutTITO.setVisibility(View.VISIBLE);
            if (item.getTI().equals("")) {
                holder.txtTI.setText("-");
            } else {
                holder.txtTI.setText(item.getTI());
            }
            holder.editTO.setVisibility(View.GONE);
            holder.btnSend.setVisibility(View.GONE);
        } else if (item.getType() == Item_Control.DEVICE_TYPE_TRISTATE) {
            holder.layoutTRISTATE.setVisibility(View.VISIBLE);

            // All three buttons go back to grey because a cached row keeps the colours from its
            // previous bind. At most one is then highlighted, and a state that matches none of the
            // three constants leaves all of them grey.
            holder.btnTRI_I.setBackgroundColor(Color.parseColor(LGREY));
            holder.btnTRI_O.setBackgroundColor(Color.parseColor(LGREY));
            holder.btnTRI_II.setBackgroundColor(Color.parseColor(LGREY));

            if (item.getTriState() == Item_Control.TRISTATE_STATUS_I) {
                holder.btnTRI_I.setBackgroundColor(Color.parseColor(LRED));
            } else if (item.getTriState() == Item_Control.TRISTATE_STATUS_O) {
                holder.btnTRI_O.setBackgroundColor(Color.parseColor(LGREEN));
            } else if (item.getTriState() == Item_Control.TRISTATE_STATUS_II) {
                holder.btnTRI_II.setBackgroundColor(Color.parseColor(LYELLOW));
            }
        } else if (item.getType() == Item_Control.DEVICE_TYPE_SCH) {
            // The block image shows only when the schedule is off and the item is enabled, for
            // example scheduleOn false with enabled true. With the schedule on, neither case
            // matches, so the image stays hidden from the reset above.
            if (!item.getScheduleOn() && !item.getEnabled()) {
                holder.imgBlock.setVisibility(View.GONE);
            } else if (!item.getScheduleOn() && item.getEnabled()) {
                holder.imgBlock.setVisibility(View.VISIBLE);
            }

            holder.layoutSelect.setVisibility(View.VISIBLE);
        } else if (item.getType() == Item_Control.DEVICE_TYPE_MORE) {
            holder.imgBlock.setVisibility(View.GONE);
            holder.layoutSelect.setVisibility(View.VISIBLE);
        } else {
            holder.txtName.setText("Undefined device");
        }

        // The info line does not depend on the type, so it also applies to undefined devices.
        if (item.getShowInfo()) {
            holder.layoutInfo.setVisibility(View.VISIBLE);
            holder.txtInfo.setText(item.getInfo());
        } else {
            holder.layoutInfo.setVisibility(View.GONE);
        }

        // Runs after the type branches and overrides the enables they set. Widgets in sections
        // that are hidden for this type are still enabled or disabled here, with no visible
        // effect.
        if (item.getEnabled()) {
            if (item.getEnabled_DO()) {
                holder.btnON.setEnabled(true);
                holder.btnOFF.setEnabled(true);
            } else {
                holder.btnON.setEnabled(false);
                holder.btnOFF.setEnabled(false);
            }
            holder.btnTRI_I.setEnabled(true);
            holder.btnTRI_O.setEnabled(true);
            holder.btnTRI_II.setEnabled(true);
            holder.editTO.setEnabled(true);
            holder.btnSend.setEnabled(true);
            holder.btnSelect.setEnabled(true);
        } else {
            // A disabled item always shows the neutral icon, overriding the DI state icon chosen
            // above.
            holder.imgDIDO.setImageResource(R.drawable.ic_radio_button_unchecked_dgrey_24dp);
            holder.btnON.setEnabled(false);
            holder.btnOFF.setEnabled(false);
            holder.btnTRI_I.setEnabled(false);
            holder.btnTRI_O.setEnabled(false);
            holder.btnTRI_II.setEnabled(false);
            holder.editTO.setEnabled(false);
            holder.btnSend.setEnabled(false);
            holder.btnSelect.setEnabled(false);
        }

        // Messages carry the device number in arg1. With no handler the clicks do nothing.
        holder.btnON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (handler_control != null) {
                    Message m = new Message();
                    m.what = Common.CONTROL_DO_ON;
                    // item is captured for this bind, and each rebind installs new listeners, so a
                    // click reports the device from the most recent getView for that row.
                    m.arg1 = item.getDeviceNo();
                    handler_control.sendMessage(m);
                }
            }
        });

        holder.btnOFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (handler_control != null) {
                    Message m = new Message();
                    m.what = Common.CONTROL_DO_OFF;
                    m.arg1 = item.getDeviceNo();
                    handler_control.sendMessage(m);
                }
            }
        });

        // Copied to a final local so the anonymous listener can read this row's edit box.
        final Holder_Control sendHolder = holder;
        holder.btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (handler_control != null) {
                    Message m = new Message();
                    m.what = Common.CONTROL_TO_SEND;
                    m.arg1 = item.getDeviceNo();
                    // The text is read when the button is clicked, not when the row is bound, so
                    // edits made after binding are the ones sent.
                    m.obj = sendHolder.editTO.getText().toString();
                    handler_control.sendMessage(m);
                    // The item is updated after the message is posted, and the next rebind refills
                    // the edit box with this value.
                    item.setTO(sendHolder.editTO.getText().toString());
                }
            }
        });

        holder.btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (handler_control != null) {
                    Message m = new Message();
                    m.what = Common.CONTROL_MORE;
                    m.arg1 = item.getDeviceNo();
                    handler_control.sendMessage(m);
                }
            }
        });

        // Refreshed on every bind; for a cached row it already equals position because rows are
        // keyed by position.
        holder._position = position;
        return convertView;
    }

    /**
     * Drops every cached row before notifying, so the getView calls that follow inflate new rows
     * and nothing left over from earlier binds carries across.
     */
    @Override
    public void notifyDataSetChanged(){
        PosViewMap.clear();
        super.notifyDataSetChanged();
    }
}
