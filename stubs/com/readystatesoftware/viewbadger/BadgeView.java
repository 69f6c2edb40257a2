package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * Stand-in for the viewbadger library (not served): a count label placed on one tab of a
 * TabWidget, hidden until shown.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target, int tabIndex) {
		super(context);
		setVisibility(GONE);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.RED);
		((ViewGroup) ((TabWidget) target).getChildTabViewAt(tabIndex)).addView(this);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void toggle() {
		setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
	}
}
