/*
 * Binds camera entries held as String arrays to list rows. setCameraListType switches between a
 * new-camera layout and a bound-camera layout that adds an online icon and an unread alarm count.
 * The list given to the constructor is kept and changed in place by appendItem and
 * deleteItemByIdentifier, each of which asks the list view to redraw. getView recycles rows
 * through a ViewHolder stored in the row's tag, and loads snapshots with Picasso, showing a
 * spinner until each load ends.
 */
package com.dordeza.ateam.icamera.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordeza.ateam.icamera.R;
import com.dordeza.ateam.icamera.utils.PersistentService;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of cameras. Each entry is {identifier, name, status, snapshot URL}: the identifier is the
 * CUID of a bound camera or the serial number of a new one, status is "online" or "offline", and
 * a null snapshot URL shows no snapshot. Bound cameras also show their unread alarm count.
 */
public class CameraListAdapter extends BaseAdapter {

    private String TAG = "CAMERA-LIST-ADAPTER";

    private Activity activity;
    private List<String[]> data;
    /**
     * Defaults to the bound-camera layout.
     */
    private boolean isNewCameraList = false;

    public CameraListAdapter(Activity activity, List<String[]> data) {
        this.activity = activity;
        this.data = data;
    }

    /**
     * true lists new cameras: no status icon and no alarm count.
     */
    public void setCameraListType(boolean isNewCameraList) {
        this.isNewCameraList = isNewCameraList;
        notifyDataSetChanged();
    }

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
        // Ids are positions, so they shift when an earlier entry is deleted.
        return position;
    }

    /**
     * A linear search that returns the first entry whose identifier matches, or null. Every
     * entry's identifier must be non-null, since equals is called on it.
     */
    public String[] getItemByCUID(String identifier) {
        for (String[] item : data) {
            if (item[0].equals(identifier)) {
                return item;
            }
        }
        return null;
    }

    public void appendItem(String[] item) {
        // Adds to the caller's own list, so the caller sees the new entry too.
        data.add(item);
        notifyDataSetChanged();
    }

    public void deleteItemByIdentifier(String identifier) {
        String[] item = getItemByCUID(identifier);
        if (item != null) {
            // List.remove compares with equals, which for arrays is identity, so exactly the array
            // found above is removed even if another entry has the same contents.
            data.remove(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views so that a recycled row skips findViewById.
     */
    private class ViewHolder {
        public TextView name;
        public ImageView snapshot;
        public ImageView status;
        public ProgressBar loading;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView != null)
            holder = (ViewHolder) convertView.getTag();
        else {
            // Inflated with no parent; the ListView attaches the row itself.
            convertView = activity.getLayoutInflater().inflate(R.layout.row_cameralist, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.row_cameralist_textView1);
            holder.snapshot = (ImageView) convertView.findViewById(R.id.row_cameralist_imageView1);
            holder.status = (ImageView) convertView.findViewById(R.id.row_cameralist_imageView2);
            holder.loading = (ProgressBar) convertView.findViewById(R.id.row_cameralist_progressBar1);
            convertView.setTag(holder);
        }

        String[] item = data.get(position);
        // A null or unknown status counts as offline.
        boolean isOnline = "online".equals(item[2]);

        // A null name shows as an empty label.
        String name = item[1] == null ? "" : item[1];
        if (isNewCameraList) {
            holder.name.setText(name);
            holder.status.setVisibility(View.GONE);
        } else {
            // Looked up on each bind, so a redraw shows the current count; e.g. "Front door" with
            // 2 unread shows "Front door (2)".
            int unread = PersistentService.getUnreadEventCount(item[0]);
            holder.name.setText(unread > 0 ? name + " (" + unread + ")" : name);
            // Set on every bind because a recycled row may come from the new-camera layout, where
            // the icon was hidden.
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setImageResource(isOnline ? R.drawable.cam_online_icon : R.drawable.cam_offline_icon);
        }

        if (item[3] == null) {
            // Cancels any load still pending for this recycled view, so it cannot replace the
            // empty image later.
            Picasso.with(activity).cancelRequest(holder.snapshot);
            holder.snapshot.setImageResource(R.drawable.empty);
            holder.loading.setVisibility(View.GONE);
        } else {
            holder.loading.setVisibility(View.VISIBLE);
            // Both outcomes hide the spinner; a failed load leaves the placeholder.
            Picasso.with(activity).load(item[3]).placeholder(R.drawable.empty).into(holder.snapshot, new Callback() {
                @Override
                public void onSuccess() {
                    holder.loading.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    holder.loading.setVisibility(View.GONE);
                }
            });
        }

        return convertView;
    }
}
