/*
 * Backs a list of camera event rows, each showing a snapshot loaded through Picasso, an alarm-type
 * icon, a time and a download button. The data rows and selectStates are parallel lists that the
 * constructor and appendNewEvent keep the same length. currentSelectedIndex tracks the one
 * selected row, so selecting another row, by click or by forceSelect, clears the old one. A row
 * click reports to onVideoSelected only when that row was not already selected. A download click
 * passes a filename-style time and both clip URLs to onRequestDownload.
 * setOnEventVideoSelectListener has to be called before any click, since both click handlers call
 * the listener directly.
 */
package com.dordeza.ateam.icamera.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordeza.ateam.icamera.R;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Grid of event rows with at most one selected. Each data entry is {time millis, type, time zone
 * ID, snapshot URL, first clip URL, second clip URL}, the order appendNewEvent builds.
 */
public class EventGridAdapter extends BaseAdapter {

    /**
     * Tag for the debug messages logged when a snapshot load succeeds or fails.
     */
    private String TAG = "EVENT-GRID-ADAPTER";

    private Activity activity;
    /**
     * The caller's list is kept, not copied, so rows added to it elsewhere get no matching entry
     * in selectStates; add rows through appendNewEvent.
     */
    private List<String[]> data;
    /**
     * Entry i is true when row i is selected; getView and getSelectState index it with the same
     * position as data.
     */
    private List<Boolean> selectStates;
    /**
     * -1 means no row is selected.
     */
    private int currentSelectedIndex;
    private OnEventVideoSelectListener onEventVideoSelectListener;

    //---------------//
    //  Constructor  //
    //---------------//
    public EventGridAdapter(Activity activity, List<String[]> data) {
        this.activity = activity;
        this.data = data;
        this.selectStates = new ArrayList<>();
        // Starts with one unselected entry per existing row, so the two lists line up.
        for (int i = 0; i<data.size(); i++) {
            this.selectStates.add(false);
        }
        currentSelectedIndex = -1;
    }


    //----------------//
    //  Event action  //
    //----------------//
    public interface OnEventVideoSelectListener {
        /**
         * timeTitle is the locale date-time text, videoTimeStamp is the raw millis string from
         * entry 0, and the two URLs are entries 4 and 5.
         */
        void onVideoSelected(int index, View clickedView, String timeTitle, String videoTimeStamp, String eventVideoUrl1, String eventVideoUrl2);
        /**
         * downloadFileName uses the pattern yyyy.MM.dd HH-mm-ss, with dashes in place of colons in
         * the time part.
         */
        void onRequestDownload(String downloadFileName, String downloadEventVideoUrl1, String downloadEventVideoUrl2);
    }


    //----------------//
    //  Overrides     //
    //----------------//
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public String[] getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable IDs; every position reports 0.
        return 0;
    }

    public boolean getSelectState(int position) {
        return selectStates.get(position);
    }

    public void appendNewEvent(String time, String type, String tz, String snapshotUrl, String eventVideoUrl1, String eventVideoUrl2) {

        // time must be an epoch-millis string, because getView parses it with Long.parseLong.
        data.add(new String[]{time, type, tz, snapshotUrl, eventVideoUrl1, eventVideoUrl2});
        selectStates.add(false);

        notifyDataSetChanged();
    }

    /**
     * Selects a row in code without calling onVideoSelected. For example, with row 2 selected,
     * forceSelect(5) marks 5, unmarks 2 and records 5; forceSelect(2) leaves row 2 marked.
     */
    public void forceSelect(int position) {
        selectStates.set(position, true);
        if (currentSelectedIndex != -1 && currentSelectedIndex != position) {
            selectStates.set(currentSelectedIndex, false);
        }
        currentSelectedIndex = position;
        notifyDataSetChanged();
    }

    /**
     * Clears the flag and the index but does not call notifyDataSetChanged, so backgrounds change
     * only when the list next redraws.
     */
    public void resetSelection() {
        if (currentSelectedIndex != -1) {
            selectStates.set(currentSelectedIndex, false);
            currentSelectedIndex = -1;
        }
    }

    /**
     * Stored as the row view's tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        public ImageView snapshot;
        public ImageView type;
        public ImageView download;
        public TextView time;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // A recycled view already carries its holder; only new views are inflated and wired.
        if (convertView!=null)
            holder = (ViewHolder) convertView.getTag();
        else {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_eventlist, null);
            holder = new ViewHolder();
            holder.snapshot = (ImageView) convertView.findViewById(R.id.row_eventlist_imageView1);
            holder.type = (ImageView) convertView.findViewById(R.id.row_eventlist_imageView2);
            holder.download = (ImageView) convertView.findViewById(R.id.row_eventlist_imageView3);
            holder.time = (TextView) convertView.findViewById(R.id.row_eventlist_textView1);
            convertView.setTag(holder);
        }

        // Declared final so the click listeners below capture this row's entry.
        final String[] temp = data.get(position);

        // Alarm type
        holder.type.setImageResource(temp[1].equals("pir") ? R.drawable.toggle_alarm_pir_on : R.drawable.toggle_alarm_audio_on);

        // Snapshot
        Picasso.with(activity).load(temp[3]).placeholder(R.drawable.empty).into(holder.snapshot, new Callback() {
            @Override
            public void onSuccess() {
                Logger.dlog(TAG, "Load event snapshot success.");
            }

            @Override
            public void onError() {
                Logger.dlog(TAG, "Load event snapshot error.");
            }
        });

        // Time
        DateFormat df = DateFormat.getTimeInstance();
        // Subtracts the raw offset of the zone in entry 2 and then formats in the device zone. For
        // example, millis 100,000,000 with an offset of 28,800,000 gives 71,200,000. An unknown
        // zone ID resolves to GMT, so nothing is subtracted.
        Date date = new Date(Long.parseLong(temp[0]) - TimeZone.getTimeZone(temp[2]).getRawOffset());
        holder.time.setText(df.format(date));

        // Download onclick action
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH-mm-ss");
        // Built from the same shifted date as the displayed time.
        final String simpleTimeTitle = sdf.format(date);
        // Set again on every bind, because a recycled view would otherwise still hold the previous
        // row's URLs.
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEventVideoSelectListener.onRequestDownload(simpleTimeTitle, temp[4], temp[5]);
            }
        });

        // Row onclick action
        final String timeTitle = DateFormat.getDateTimeInstance().format(date);
        // A click on the row that is already selected does nothing, so onVideoSelected fires once
        // per change of selection.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!selectStates.get(position)) {
                    onEventVideoSelectListener.onVideoSelected(position, view, timeTitle, temp[0], temp[4], temp[5]);
                    selectStates.set(position, true);
                    if (currentSelectedIndex != -1 && currentSelectedIndex != position) {
                        selectStates.set(currentSelectedIndex, false);
                    }
                    currentSelectedIndex = position;
                    notifyDataSetChanged();
                }
            }
        });

        // Set on every bind, since a recycled view keeps the background of the row it showed
        // before.
        if (selectStates.get(position)) {
            convertView.setBackground(activity.getResources().getDrawable(R.drawable.editbox_dropdown_background_selected));
        } else {
            convertView.setBackground(activity.getResources().getDrawable(R.drawable.editbox_dropdown_background));
        }

        return convertView;
    }

    public void setOnEventVideoSelectListener(OnEventVideoSelectListener l) {
        this.onEventVideoSelectListener = l;
    }

}
