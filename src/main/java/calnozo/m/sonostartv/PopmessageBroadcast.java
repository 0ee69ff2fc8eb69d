package calnozo.m.sonostartv;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.List;

import org.renvanix.ui.view.FloatView;

/**
 * Receiver that shows a 140x140 overlay window at the top-left of the screen for each "message"
 * broadcast, one window at a time.
 */
public class PopmessageBroadcast extends BroadcastReceiver {
	/** The one overlay window these broadcasts show; each receiver instance lives for one call. */
	private static FloatView mLayout;
	private WindowManager mWindowManager;
	private LayoutParams param;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The incoming intent must carry an action, because equals is called on it directly.
		if (intent.getAction().equals("message")) {
			showView(context);
		}
	}

	/**
	 * Each call creates a new view and adds its window in place of the one shown before.
	 */
	private void showView(Context context) {
		mWindowManager = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);//應用程式
		if (mLayout != null)
			mWindowManager.removeView(mLayout);
		mLayout = new FloatView(context.getApplicationContext());
		param = ((UILApplication) context.getApplicationContext())
				.getMywmParams();
		param.type = LayoutParams.TYPE_SYSTEM_ALERT;
		param.format = PixelFormat.RGBA_8888;
		// Plain assignment clears any flags already on the returned params before the two OR steps
		// below.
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

	/**
	 * Logs the class name of the top activity of the most recent task. getRunningTasks(1) returns
	 * at most one entry, and get(0) needs at least one.
	 */
	public void name(Context con) {
		
		ActivityManager manager = (ActivityManager) con
				.getSystemService(Context.ACTIVITY_SERVICE);
		
		List<RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
		
		Log.d("topActivity",
				"CURRENT Activity ::"
						+ taskInfo.get(0).topActivity.getClassName());

		
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		
		componentInfo.getPackageName();

	}
}
