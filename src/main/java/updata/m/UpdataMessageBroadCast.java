/*
 * Forwards two app broadcast actions to an UpdataInterface. UPDATE passes the "result" extra to
 * updata. POP_WINDOWS calls pop once per title and message pair, or once with two empty strings
 * when either array extra is missing.
 */
package updata.m;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import calnozo.m.sonostartv.database.DBHelper;

public class UpdataMessageBroadCast extends BroadcastReceiver {

	public static final String POP_WINDOWS = "m.calnozo.pop";
	public static final String UPDATE = "m.calnozo.updata";
	UpdataInterface updataInterface;

	public UpdataMessageBroadCast(UpdataInterface updataInterface) {
		this.updataInterface = updataInterface;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("broadcast", intent.getAction());
		DBHelper.createDBHelper(context);
		// With a null interface, every intent is only logged and otherwise ignored.
		if (updataInterface != null) {
			if (intent.getAction().equals(UPDATE)) {
				updataInterface.updata(intent.getStringExtra("result"));
			}
			if (intent.getAction().equals(POP_WINDOWS)) {
				String[] title = intent.getStringArrayExtra("title");
				String[] message = intent.getStringArrayExtra("message");

				if (title != null && message != null) {
					// The loop runs over title's length, so message needs at least as many
					// entries; the push receiver fills both to the same ticket count.
					for (int i = 0; i < title.length; i++) {
						updataInterface.pop(title[i], message[i]);
					}
				} else {
					updataInterface.pop("", "");
				}
			}
		}
	}
}
