package calnozo.m.sonostartv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;

/**
 * Started by MainActivity while no push key is stored: starts the push service, whose bind
 * answer reaches BaiduPushMessageBroadCast.onBind, which stores the key and logs in.
 */
public class LoginService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("LoginService", "startWork");
		PushManager.startWork(getApplicationContext(), 0,
				Utils.getMetaValue(this, "api_key"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
