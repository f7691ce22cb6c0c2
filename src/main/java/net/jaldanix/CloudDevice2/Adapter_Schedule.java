/*
 * Displays a list of time schedules, one row per Item_Schedule, and turns taps on a row's buttons
 * into dialogs whose results are posted to handler_control as Messages. getView inflates each row
 * once per position, caches it in PosViewMap and re-binds the time, weekday highlights and event
 * description from the item on every call. Each of the three buttons opens its own dialog: edit
 * time and days, confirm delete, or change the event. Only the time label is updated here after an
 * edit; the list itself is changed by whoever handles the Message, which must then call
 * notifyDataSetChanged so the cache is dropped and rows are rebuilt.
 */
package net.jaldanix.CloudDevice2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for schedule rows: each row shows a time, the active weekdays and the scheduled event.
 * Edits and deletes are not applied to the list here; they go to handler_control as Messages
 * (MSG_MODIFY_SCHEDULE, MSG_DELETE_SCHEDULE or MSG_MODIFY_SCHEDULE__EVENT) with arg1 set to the
 * row position.
 */
public class Adapter_Schedule extends ArrayAdapter<Item_Schedule>
{
    private String TAG = "Adapter_Schedule";
    Context context;
    /**
     * Target for every edit and delete Message; when it is null the three row buttons do nothing
     * on tap, so no dialog opens.
     */
    Handler handler_control;
    int ResourceId;
    List<Item_Schedule> listSchedule;

    /**
     * Keeps the child views of one row, found once when the row is inflated and stored as the
     * row's tag, so later getView calls for that position look them up with getTag instead of
     * findViewById.
     */
    public static class Holder_Schedule{
        TextView txtTime, txtSun, txtMon, txtTue, txtWed, txtThu, txtFri, txtSat;
        Button btnEdit, btnDelete;
        TextView txtNode;
        ImageView ivEventType;
        EditText editEventTodo;
        Button btnEditEvent;

        int _position;
    }

    public Adapter_Schedule(Context context, int ResourceId, List<Item_Schedule> objects, Handler hd)
    {
        super(context, ResourceId, objects);
        this.context = context;
        this.ResourceId = ResourceId;
        this.listSchedule = objects;
        handler_control = hd;
    }

    /**
     * One row view per list position, filled as positions are first shown. getView ignores
     * convertView and reuses only the view stored under the same position, so a row's leftover
     * state always comes from the same position; the map is emptied in notifyDataSetChanged.
     */
    HashMap<Integer, View> PosViewMap = new HashMap<>();
    /**
     * Binds the item at Position to its cached or newly inflated row and attaches fresh click
     * listeners on every call. These replace earlier ones and capture this call's item, holder,
     * Position and weekday flags, so each dialog is pre-filled from the data as of the latest
     * bind.
     */
    public View getView(int Position, View convertView, ViewGroup parent)
    {
        final Holder_Schedule holder;
        View rowView;
        // The first request for a position inflates the row and finds its children; later requests
        // reuse the stored view and its holder tag.
        if(PosViewMap.get(Position) == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(ResourceId, parent, false);
            holder = new Holder_Schedule(); //using static for holding view objects
            holder.txtTime = (TextView) rowView.findViewById(R.id.txtSchedule);
            holder.txtSun = (TextView) rowView.findViewById(R.id.txtSun);
            holder.txtMon = (TextView) rowView.findViewById(R.id.txtMon);
            holder.txtTue = (TextView) rowView.findViewById(R.id.txtTue);
            holder.txtWed = (TextView) rowView.findViewById(R.id.txtWed);
            holder.txtThu = (TextView) rowView.findViewById(R.id.txtThu);
            holder.txtFri = (TextView) rowView.findViewById(R.id.txtFri);
            holder.txtSat = (TextView) rowView.findViewById(R.id.txtSat);

            holder.btnDelete = (Button) rowView.findViewById(R.id.btnDelete);
            holder.btnEdit = (Button) rowView.findViewById(R.id.btnEdit);

            holder.txtNode = (TextView) rowView.findViewById(R.id.txtNode);
            holder.ivEventType = (ImageView) rowView.findViewById(R.id.ivEventType);
            holder.editEventTodo = (EditText) rowView.findViewById(R.id.editEventTodo);
            holder.btnEditEvent = (Button) rowView.findViewById(R.id.btnEditEvent);

            holder._position = Position;
            PosViewMap.put(Position, rowView);
            rowView.setTag(holder);
        }else{
            // A cached row keeps any state that the binding below does not reset, such as an event
            // icon from an earlier item at this position.
            rowView = PosViewMap.get(Position);
            holder = (Holder_Schedule) rowView.getTag();
        }

        final Item_Schedule item = getItem(Position);
        // Zero-pads hour and minute to two digits each; for example, hour 7 and minute 5 show as
        // "07:05".
        holder.txtTime.setText(String.format("%02d", item.get_hour())+":"+String.format("%02d", item.get_minute()));

        // The labels are set on every bind, and their style is set just below, so a reused row
        // never keeps an earlier item's look.
        holder.txtSun.setText(context.getString(R.string.Sun));
        holder.txtMon.setText(context.getString(R.string.Mon));
        holder.txtTue.setText(context.getString(R.string.Tue));
        holder.txtWed.setText(context.getString(R.string.Wed));
        holder.txtThu.setText(context.getString(R.string.Thu));
        holder.txtFri.setText(context.getString(R.string.Fri));
        holder.txtSat.setText(context.getString(R.string.Sat));

        // The final flags record which days are active so the edit dialog's anonymous listener can
        // pre-check its boxes; they are fixed at this bind.
        final boolean fbSun, fbMon, fbTue, fbWed, fbThu, fbFri, fbSat;
        // get_days() holds one digit per active day, with '0' for Sunday through '6' for Saturday;
        // a day is active when its digit appears anywhere in it. For example, "135" makes Mon, Wed
        // and Fri bold and dark (#202020) and leaves the rest normal and grey (#AAAAAA).
        if(item.get_days().indexOf('0') >= 0)
        {
            holder.txtSun.setTypeface(null, Typeface.BOLD);
            holder.txtSun.setTextColor(Color.parseColor("#202020"));
            fbSun = true;
        }
        else
        {
            holder.txtSun.setTypeface(null, Typeface.NORMAL);
            holder.txtSun.setTextColor(Color.parseColor("#AAAAAA"));
            fbSun = false;
        }
        //Monday
        if(item.get_days().indexOf('1') >= 0)
        {
            holder.txtMon.setTypeface(null, Typeface.BOLD);
            holder.txtMon.setTextColor(Color.parseColor("#202020"));
            fbMon = true;
        }
        else
        {
            holder.txtMon.setTypeface(null, Typeface.NORMAL);
            holder.txtMon.setTextColor(Color.parseColor("#AAAAAA"));
            fbMon = false;
        }
        //Tuesday
        if(item.get_days().indexOf('2') >= 0)
        {
            holder.txtTue.setTypeface(null, Typeface.BOLD);
            holder.txtTue.setTextColor(Color.parseColor("#202020"));
            fbTue = true;
        }
        else
        {
            holder.txtTue.setTypeface(null, Typeface.NORMAL);
            holder.txtTue.setTextColor(Color.parseColor("#AAAAAA"));
            fbTue = false;
        }
        //Wednesday
        if(item.get_days().indexOf('3') >= 0)
        {
            holder.txtWed.setTypeface(null, Typeface.BOLD);
            holder.txtWed.setTextColor(Color.parseColor("#202020"));
            fbWed = true;
        }
        else
        {
            holder.txtWed.setTypeface(null, Typeface.NORMAL);
            holder.txtWed.setTextColor(Color.parseColor("#AAAAAA"));
            fbWed = false;
        }
        //Thursday
        if(item.get_days().indexOf('4') >= 0)
        {
            holder.txtThu.setTypeface(null, Typeface.BOLD);
            holder.txtThu.setTextColor(Color.parseColor("#202020"));
            fbThu = true;
        }
        else
        {
            holder.txtThu.setTypeface(null, Typeface.NORMAL);
            holder.txtThu.setTextColor(Color.parseColor("#AAAAAA"));
            fbThu = false;
        }
        //Friday
        if(item.get_days().indexOf('5') >= 0)
        {
            holder.txtFri.setTypeface(null, Typeface.BOLD);
            holder.txtFri.setTextColor(Color.parseColor("#202020"));
            fbFri = true;
        }
        else
        {
            holder.txtFri.setTypeface(null, Typeface.NORMAL);
            holder.txtFri.setTextColor(Color.parseColor("#AAAAAA"));
            fbFri = false;
        }
        //Saturday
        if(item.get_days().indexOf('6') >= 0)
        {
            holder.txtSat.setTypeface(null, Typeface.BOLD);
            holder.txtSat.setTextColor(Color.parseColor("#202020"));
            fbSat = true;
        }
        else
        {
            holder.txtSat.setTypeface(null, Typeface.NORMAL);
            holder.txtSat.setTextColor(Color.parseColor("#AAAAAA"));
            fbSat = false;
        }

        //Node
        if ((item.get_todo().equals("DO2=ON")) )
        {
            holder.txtNode.setText(context.getString(R.string.ACSwitch));
            holder.ivEventType.setBackgroundResource(R.drawable.ic_power_settings_new_red_24dp);
            holder.editEventTodo.setVisibility(View.GONE);
        }
        else if ((item.get_todo().equals("DO2=OFF")) )
        {
            holder.txtNode.setText(context.getString(R.string.ACSwitch));
            holder.ivEventType.setBackgroundResource(R.drawable.ic_power_settings_new_dgrey_24dp);
            holder.editEventTodo.setVisibility(View.GONE);
        }
        else if ((item.get_todo().startsWith("PLAY=")) )
        {
            holder.txtNode.setText(context.getString(R.string.PlayMelody));
            holder.ivEventType.setBackgroundResource(R.drawable.ic_baseline_access_alarm_24_red);
            holder.editEventTodo.setVisibility(View.VISIBLE);
            holder.editEventTodo.setFocusable(false);
            holder.editEventTodo.setText(item.get_todo().replace("PLAY=", ""));
        }
        // Opens a time-and-days dialog pre-filled from this bind's item; on OK a valid time is
        // sent as MSG_MODIFY_SCHEDULE.
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(handler_control != null)
                {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    // Inflating with a null root is needed because the view is handed to the
                    // dialog with setView rather than attached to a parent here.
                    final View dialogView = layoutInflater.inflate(R.layout.dialog_schedule, null);

                    final EditText textTime = (EditText)dialogView.findViewById(R.id.textTime);
                    textTime.setText(String.format("%02d", item.get_hour())+":"+String.format("%02d", item.get_minute()));

                    // Each checkbox starts from the matching day flag computed at bind time, so
                    // the dialog opens with the row's current day set.
                    CheckBox chkSun = (CheckBox)dialogView.findViewById(R.id.chkSun);
                    chkSun.setChecked(fbSun);
                    CheckBox chkMon = (CheckBox)dialogView.findViewById(R.id.chkMon);
                    chkMon.setChecked(fbMon);
                    CheckBox chkTue = (CheckBox)dialogView.findViewById(R.id.chkTue);
                    chkTue.setChecked(fbTue);
                    CheckBox chkWed = (CheckBox)dialogView.findViewById(R.id.chkWed);
                    chkWed.setChecked(fbWed);
                    CheckBox chkThu = (CheckBox)dialogView.findViewById(R.id.chkThu);
                    chkThu.setChecked(fbThu);
                    CheckBox chkFri = (CheckBox)dialogView.findViewById(R.id.chkFri);
                    chkFri.setChecked(fbFri);
                    CheckBox chkSat = (CheckBox)dialogView.findViewById(R.id.chkSat);
                    chkSat.setChecked(fbSat);

                    AlertDialog.Builder builderInputDialog = new AlertDialog.Builder(context);
                    builderInputDialog.setTitle(context.getString(R.string.ModifySchedule));
                    builderInputDialog.setView(dialogView);
                    builderInputDialog.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // -1 marks "not parsed"; it stays when parsing throws, for
                                    // example when there is no colon (indexOf gives -1, so
                                    // substring(0, -1) throws) or either part is not a number.
                                    // That lets the range check below reject the input with one
                                    // test.
                                    int hhMin = -1, mmMin = -1;
                                    try
                                    {
                                        String sNow = textTime.getText().toString();
                                        // Splits at the first colon: "7:5" gives hour 7 and minute
                                        // 5, and "12:30" gives 12 and 30. Integer.parseInt accepts
                                        // a leading sign, so text such as "-1:00" parses and is
                                        // then rejected by the range check.
                                        int pos = sNow.indexOf(":");
                                        String shh = sNow.substring(0, pos);
                                        hhMin = Integer.parseInt(shh);
                                        String smm = sNow.substring(pos+1);
                                        mmMin = Integer.parseInt(smm);
                                    }
                                    catch (Exception ex)
                                    {
                                        Log.e(TAG, "  -- time format incorrect");
                                    }

                                    // Builds the day string in Sunday-to-Saturday order, using the
                                    // same digit code the row reads from get_days(). For example,
                                    // Mon, Wed and Fri checked gives "135"; no boxes checked gives
                                    // "", and that is still sent.
                                    String sDays = "";
                                    if(chkSun.isChecked())
                                        sDays += '0';
                                    if(chkMon.isChecked())
                                        sDays += '1';
                                    if(chkTue.isChecked())
                                        sDays += '2';
                                    if(chkWed.isChecked())
                                        sDays += '3';
                                    if(chkThu.isChecked())
                                        sDays += '4';
                                    if(chkFri.isChecked())
                                        sDays += '5';
                                    if(chkSat.isChecked())
                                        sDays += '6';

                                    Log.i(TAG, "  -- hh="+hhMin+", mm="+mmMin+", days="+sDays);

                                    // Only 0 to 23 hours and 0 to 59 minutes are sent; anything
                                    // else, including the -1 left by a failed parse, shows a toast
                                    // and sends nothing.
                                    if(hhMin >= 0 && hhMin < 24 && mmMin >= 0 && mmMin < 60)
                                    {
                                        Message msg = new Message();
                                        msg.what = Common.MSG_MODIFY_SCHEDULE;
                                        msg.arg1 = Position;
                                        // The payload is the typed time text, not zero-padded,
                                        // then ";" and the day string. For example, "7:5" with Mon
                                        // and Fri gives "7:5;15".
                                        msg.obj = textTime.getText().toString()+";"+sDays;
                                        handler_control.sendMessage(msg);

                                        // Only the time label changes right away, showing the text
                                        // as typed; the day labels keep their old style until the
                                        // row is bound again.
                                        holder.txtTime.setText(textTime.getText().toString());
                                    }
                                    else
                                    {
                                        Toast.makeText(context,R.string.IncorrectTimeFormat, Toast.LENGTH_LONG).show();
                                    }
                                    // Hides the soft keyboard after the time field was edited;
                                    // this runs whether or not the time was valid.
                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

                                }
                            });
                    builderInputDialog.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
                                }
                            });
                    builderInputDialog.show();
                }
            }
        });
        // Asks for confirmation, then sends MSG_DELETE_SCHEDULE with an empty payload; the row is
        // not removed here.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(handler_control != null)
                {
                    // The delete description string is a format whose placeholder receives the
                    // platform's localized OK label, the same text as the positive button.
                    String sDeleteScheduleMsg = String.format(context.getString(R.string.DeleteScheduleDesc), context.getString(android.R.string.ok));
                    AlertDialog.Builder builderInputDialog = new AlertDialog.Builder(context);
                    builderInputDialog.setTitle(context.getString(R.string.DeleteSchedule));
                    builderInputDialog.setMessage(sDeleteScheduleMsg);
                    builderInputDialog.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Message msg = new Message();
                                    msg.what = Common.MSG_DELETE_SCHEDULE;
                                    // Position was captured when listeners were last attached, so
                                    // the handler must treat arg1 as the index in the list as it
                                    // was shown.
                                    msg.arg1 = Position;
                                    msg.obj = "";
                                    handler_control.sendMessage(msg);
                                }
                            });
                    builderInputDialog.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builderInputDialog.show();
                }
            }
        });

        holder.btnEditEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(handler_control != null)
                {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    final View dialogView = layoutInflater.inflate(R.layout.dialog_event_type, null);

                    final RadioButton rbMelody = (RadioButton)dialogView.findViewById(R.id.rbMelody);
                    final RadioButton rbAllOn = (RadioButton)dialogView.findViewById(R.id.rbAllOn);
                    final RadioButton rbAllOff = (RadioButton)dialogView.findViewById(R.id.rbAllOff);
                    final EditText editTodo = (EditText)dialogView.findViewById(R.id.editTodo);
                    // Only a melody event fills the text field, with the "PLAY=" part removed, so
                    // the user edits just the value.
                    if( (item.get_todo().startsWith("PLAY=")) )
                    {
                        editTodo.setText(item.get_todo().replace("PLAY=", ""));
                    }
                    final View viewDummy = dialogView.findViewById(R.id.viewDummy);
                    // Asks focus to go to the placeholder view, so the text field does not start
                    // out focused; the radio listeners ask again after each choice.
                    viewDummy.requestFocus();

                    // The initial checks are set before any listener is attached, so pre-filling
                    // triggers none of the mutual-exclusion code below.
                    rbMelody.setChecked(item.get_todo().startsWith("PLAY="));
                    rbAllOn.setChecked(item.get_todo().equals("DO2=ON"));
                    rbAllOff.setChecked(item.get_todo().equals("DO2=OFF"));
                    // The three buttons are kept mutually exclusive by hand: checking one clears
                    // the other two. Clearing calls their listeners with isChecked false, and
                    // those ignore it, so there is no loop.
                    rbMelody.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked)
                            {
                                rbAllOn.setChecked(false);
                                rbAllOff.setChecked(false);
                                viewDummy.requestFocus();
                            }
                        }
                    });
                    rbAllOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked)
                            {
                                rbMelody.setChecked(false);
                                rbAllOff.setChecked(false);
                                viewDummy.requestFocus();
                            }
                        }
                    });
                    rbAllOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked)
                            {
                                rbMelody.setChecked(false);
                                rbAllOn.setChecked(false);
                                viewDummy.requestFocus();
                            }
                        }
                    });

                    AlertDialog.Builder builderInputDialog = new AlertDialog.Builder(context);
                    builderInputDialog.setTitle(context.getString(R.string.ModifyEvent));
                    builderInputDialog.setView(dialogView);
                    builderInputDialog.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Checked in the order on, off, melody. If none is checked, an
                                    // empty string is still sent. Melody with an empty field sends
                                    // "PLAY=".
                                    String fmtMsg = "";
                                    if (rbAllOn.isChecked())
                                        fmtMsg = "DO2=ON";
                                    else if (rbAllOff.isChecked())
                                        fmtMsg = "DO2=OFF";
                                    else if (rbMelody.isChecked())
                                    {
                                        fmtMsg = "PLAY="+editTodo.getText().toString();
                                    }

                                    // Sent even when fmtMsg is empty, so the handler has to cope
                                    // with an empty event string.
                                    Message msg = new Message();
                                    msg.what = Common.MSG_MODIFY_SCHEDULE__EVENT;
                                    msg.arg1 = Position;
                                    msg.obj = fmtMsg;
                                    handler_control.sendMessage(msg);

                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
                                }
                            });
                    builderInputDialog.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
                                }
                            });
                    builderInputDialog.show();
                }
            }
        });


        // The cached holder keeps the position it was built for; because rows are cached by
        // position, the value written here is that same position.
        holder._position = Position;
        return rowView;
    }

    /**
     * Emptying the cache first makes every position inflate a fresh row on its next getView. That
     * way no view state or listener from before the data change survives, and positions are bound
     * against the new list.
     */
    public void notifyDataSetChanged(){
        PosViewMap.clear();
        super.notifyDataSetChanged();
    }
}
