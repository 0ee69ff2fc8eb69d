package org.renvanix.ui.view;

import android.content.Context;
import android.widget.ImageView;

import calnozo.m.sonostartv.R;

/**
 * The small view the overlay windows show: the app's icon unless a background is given.
 */
public class FloatView extends ImageView {

	public FloatView(Context context) {
		super(context);
		setImageResource(R.drawable.ic_launcher);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
