/*
 * Shows one seek bar per image setting; rows are added with a min and max and hold {min, max,
 * current}. Each bar runs from 0 to max-min, with progress offset by min. When a drag is released,
 * the shared seek-bar listener stores min+progress as current and reports it to the listener
 * method picked by the row's position. Row text comes from labelTexts by position, in the fixed
 * order brightness, contrast, hue, saturation, sharpness, gamma, backlight. Items must therefore
 * be added in that order for text and callbacks to match. The labels passed in serve only as
 * lookup keys for adjustItemValue.
 */
package com.dordeza.ateam.icamera.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dordeza.ateam.icamera.R;

import java.util.ArrayList;
import java.util.List;

public class VideoSettingAdapter extends BaseAdapter {

    private String TAG = "VIDEO-SETTING-ADAPTER";

    private Activity activity;
    /**
     * Lookup keys for adjustItemValue, in row order.
     */
    private List<String> labels;
    /**
     * Per row {min, max, current}, in the same order as labels.
     */
    private List<Integer[]> values;
    /**
     * getView reads this by position, so only seven rows can be shown.
     */
    private String[] labelTexts;

    public interface OnVideoSettingChangeListener {
        void onBrightnessChanged(int value);
        void onContrastChanged(int value);
        void onHueChanged(int value);
        void onSaturationChanged(int value);
        void onSharpnessChanged(int value);
        void onGammaChanged(int value);
        void onBacklightCompensationChanged(int value);
    }
    private OnVideoSettingChangeListener onVideoSettingChangeListener;

    public VideoSettingAdapter(Activity activity) {
        this.activity = activity;
        this.labels = new ArrayList<>();
        this.values = new ArrayList<>();
        labelTexts = new String[] {
                activity.getResources().getString(R.string.inapp_setting_brightness),
                activity.getResources().getString(R.string.inapp_setting_contrast),
                activity.getResources().getString(R.string.inapp_setting_hue),
                activity.getResources().getString(R.string.inapp_setting_saturation),
                activity.getResources().getString(R.string.inapp_setting_sharpness),
                activity.getResources().getString(R.string.inapp_setting_gamma),
                activity.getResources().getString(R.string.inapp_setting_backlight)
        };
    }

    /**
     * One listener shared by every bar; the row is found from the position stored in the bar's
     * tag.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int seekBarIndex = (int) seekBar.getTag();
            Integer[] integers = values.get(seekBarIndex);
            // Converts progress back to a setting value, e.g. min -64 and progress 70 give 6.
            integers[2] = seekBar.getProgress() + values.get(seekBarIndex)[0];
            if (onVideoSettingChangeListener != null) {
                // Position picks the callback; a position above 6 still stores its value but
                // reports nothing.
                switch (seekBarIndex) {
                    case 0:
                        onVideoSettingChangeListener.onBrightnessChanged(values.get(0)[0] + seekBar.getProgress());
                        break;
                    case 1:
                        onVideoSettingChangeListener.onContrastChanged(values.get(1)[0] + seekBar.getProgress());
                        break;
                    case 2:
                        onVideoSettingChangeListener.onHueChanged(values.get(2)[0] + seekBar.getProgress());
                        break;
                    case 3:
                        onVideoSettingChangeListener.onSaturationChanged(values.get(3)[0] + seekBar.getProgress());
                        break;
                    case 4:
                        onVideoSettingChangeListener.onSharpnessChanged(values.get(4)[0] + seekBar.getProgress());
                        break;
                    case 5:
                        onVideoSettingChangeListener.onGammaChanged(values.get(5)[0] + seekBar.getProgress());
                        break;
                    case 6:
                        onVideoSettingChangeListener.onBacklightCompensationChanged(values.get(6)[0] + seekBar.getProgress());
                        break;
                }
            }
        }
    };

    /**
     * The value starts at min, so with min 0 and max 255 the bar shows max 255 and progress 0.
     */
    public void addSettingItem(String label, int min, int max) {
        labels.add(label);
        values.add(new Integer[]{min, max, min});
        notifyDataSetChanged();
    }

    public void adjustItemValue(String label, int adjust) {
        // An unknown label makes indexOf return -1, and get throws IndexOutOfBoundsException; with
        // duplicate labels the first match is changed.
        Integer[] integers = values.get(labels.indexOf(label));
        // Takes an absolute setting value, not a delta, and stores it as given.
        integers[2] = adjust;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public String getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder {
        public TextView label;
        public SeekBar bar;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (view!=null)
            holder = (ViewHolder) view.getTag();
        else {
            view = activity.getLayoutInflater().inflate(R.layout.row_videosetting, null);
            holder = new ViewHolder();
            holder.bar = (SeekBar) view.findViewById(R.id.row_videosetting_seekBar1);
            holder.label = (TextView) view.findViewById(R.id.row_videosetting_textView1);
            view.setTag(holder);
        }

        // Each value is read again on every bind, so a value changed by adjustItemValue or a drag
        // shows after the next redraw.
        Integer[] temp = values.get(position);

        holder.label.setText(labelTexts[position]);
        // The tag must match the row position, because onStopTrackingTouch uses it to pick the
        // entry and callback.
        holder.bar.setTag(position);
        holder.bar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        // Range and progress are shifted by min, e.g. min -10, max 10 and current 0 give bar max
        // 20 and progress 10.
        holder.bar.setMax(temp[1] - temp[0]);
        holder.bar.setProgress(temp[2] - temp[0]);

        return view;
    }

    public void setOnVideoSettingChangeListener(OnVideoSettingChangeListener l) {
        this.onVideoSettingChangeListener = l;
    }
}
