package com.example.viewtest;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class AnimationText extends TextView {

	Context context = null;
	
	public AnimationText(Context context) {
		super(context);
		WeakReference<Context> weakReference = new WeakReference<Context>(context);
		this.context = weakReference.get();
	}
	
	boolean change = false;
	Timer timer;
	
	// Blinks the text by toggling between transparent and black every 300 ms
	public void setTextAnimation()
	{
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		// The timer runs this task on a background thread, so the colour change is posted to the
		// UI thread. The context must be an Activity, or the cast fails.
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				((Activity)context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// change starts false, so the first tick shows black. A full blink takes
						// 600 ms.
						if(change)
						{
							change = false;
							AnimationText.this
									.setTextColor(Color.TRANSPARENT);
						}else
						{
							change = true;
							AnimationText.this
									.setTextColor(Color.BLACK);
						}
					}
				});
			}
		};
		
		// The first tick fires after 1 ms, then every 300 ms. A new call replaces the running Timer.
		timer.schedule(task, 1, 300);
	}

	// The blinking stops when the view leaves the window.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (timer != null)
			timer.cancel();
	}
}
