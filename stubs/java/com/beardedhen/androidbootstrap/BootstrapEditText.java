/*
 * Stand-in for the bootstrap widget library's text field (not served by any registry): an
 * EditText with a default state and a "danger" state, shown in plainly different colours.
 */
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.EditText;

public class BootstrapEditText extends EditText {
	public static final int DEFAULT_COLOR = Color.parseColor("#F2F2F2");
	public static final int DANGER_COLOR = Color.parseColor("#F8C8C8");

	public BootstrapEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextColor(Color.BLACK);
		setDefault();
	}

	public void setDanger() {
		setBackgroundColor(DANGER_COLOR);
	}

	public void setDefault() {
		setBackgroundColor(DEFAULT_COLOR);
	}
}
