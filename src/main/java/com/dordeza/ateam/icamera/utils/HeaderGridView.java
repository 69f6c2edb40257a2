package com.dordeza.ateam.icamera.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The events tab's grid, inflated from fragment_camera_detail under the date header.
 */
public class HeaderGridView extends GridView {

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
