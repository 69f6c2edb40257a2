/*
 * Binds group rows, each entry a {name, numeric ID string} pair, to views showing the name with
 * edit and delete icons. An icon click parses the ID to a long and reports it, together with the
 * name for edits, to OnActionSelectListener. setOnActionSelectListener has to be called before any
 * click, since the handlers call the listener directly.
 */
package com.dordeza.ateam.icamera.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordeza.ateam.icamera.R;

import java.util.List;

public class GroupListAdapter extends BaseAdapter {

    private String TAG = "GROUP-LIST-ADAPTER";

    /**
     * Taken once from the activity and reused for every inflated row.
     */
    private LayoutInflater inflater;
    /**
     * Entry 0 is the group name shown; entry 1 is the group ID as decimal text.
     */
    private List<String[]> data;
    private OnActionSelectListener onActionSelectListener;

    public interface OnActionSelectListener {
        void onEditSelected(long gid, String oldName);
        void onDeleteSelected(long gid);
    }

    public GroupListAdapter(Activity activity, List<String[]> data) {
        this.data = data;
        this.inflater = activity.getLayoutInflater();
    }

    public void setOnActionSelectListener(OnActionSelectListener listener) {
        this.onActionSelectListener = listener;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public String[] getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder {
        public TextView groupName;
        public ImageView edit;
        public ImageView delete;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // A recycled row already carries its holder in its tag; only new rows are inflated.
        if (convertView!=null)
            holder = (ViewHolder) convertView.getTag();
        else {
            convertView = this.inflater.inflate(R.layout.row_grouplist, null);
            holder = new ViewHolder();
            holder.groupName = (TextView) convertView.findViewById(R.id.row_grouplist_textView1);
            holder.edit = (ImageView) convertView.findViewById(R.id.row_grouplist_imageView1);
            holder.delete = (ImageView) convertView.findViewById(R.id.row_grouplist_imageView2);
            convertView.setTag(holder);
        }

        // Final so the click listeners capture this row's name and ID.
        final String[] temp = this.data.get(position);

        holder.groupName.setText(temp[0]);

        // Listeners are replaced on every bind so a recycled row reports its current group, not
        // the one it showed before.
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Long.parseLong throws NumberFormatException if entry 1 is not a decimal number.
                onActionSelectListener.onEditSelected(Long.parseLong(temp[1]), temp[0]);
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionSelectListener.onDeleteSelected(Long.parseLong(temp[1]));
            }
        });

        return convertView;
    }
}
