/*
 * Shows the activity_main layout and, for as long as the activity lives, a separate 140x140
 * FloatView overlay window pinned to the top-left corner of the screen. showView adds the overlay
 * in onCreate and onDestroy removes it.
 */
package calnozo.m.sonostartv;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import org.renvanix.ui.view.FloatView;

/**
 * Activity that, on creation, also adds a separate 140x140 overlay window to the screen through
 * the WindowManager, and removes it when destroyed.
 */
public class POPMessage_Actitivty extends Activity {
	private FloatView mLayout;
	private WindowManager mWindowManager;
	private LayoutParams param;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		showView();
	}

	@Override
	protected void onDestroy() {
		// This needs the view that showView added in onCreate. Removing it here keeps the overlay
		// window from outliving the activity.
		mWindowManager.removeView(mLayout);
		super.onDestroy();
	}
	
	
    private void showView() {     
        mLayout = new FloatView(getApplicationContext());
        mWindowManager=(WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The params object comes from the application and PopmessageBroadcast uses it too, so
        // every field used here is set again before addView.
        param = ((UILApplication) getApplicationContext()).getMywmParams();
        param.type = LayoutParams.TYPE_SYSTEM_ALERT;
        param.format = PixelFormat.RGBA_8888;
        // Plain assignment clears any flags left from earlier use of the params object; the next
        // two lines OR more flags onto it.
        param.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        param.flags = param.flags | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        param.flags = param.flags | LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        param.alpha = 1.0f;
        param.gravity = Gravity.TOP | Gravity.LEFT;
        param.x = 0;
        param.y = 0;
        param.width = 140;
        param.height = 140;
        mWindowManager.addView(mLayout, param);
    }

}
