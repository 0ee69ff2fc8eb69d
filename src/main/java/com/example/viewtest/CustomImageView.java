/*
 * Shows a normally hidden image only while it slides: startAnimation makes the view visible and
 * plays a one-second translation, and the listener hides it again when it ends. The _animation
 * flag is true while a run is playing, and it keeps a new run from starting during that time.
 */
package com.example.viewtest;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

	TranslateAnimation translateAnimation = null;


	public CustomImageView(Context context) {
		super(context);

		this.setVisibility(View.GONE);
	}

	boolean _animation = false;

	public void startAnimation(int startX, int startY, int endx, int endy) {

		// The values are pixel offsets from the view's laid-out position, so (0,0) to (100,50)
		// moves the image 100 right and 50 down.
		translateAnimation = new TranslateAnimation(startX, endx, startY, endy);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				_animation = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				_animation = false;

				CustomImageView.this.setVisibility(View.GONE);
			}
		});

		translateAnimation.setDuration(1000);

		this.setVisibility(View.VISIBLE);

		if (translateAnimation != null && _animation == false)
			this.startAnimation(translateAnimation);
	}
}
