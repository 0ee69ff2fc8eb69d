/*
 * Sets up process-wide state once at start: API.SERVER_URL from the manifest's server_url
 * meta-data, which stays null when the manifest has none, and the image loader's default setup.
 */
package calnozo.m.sonostartv;

import Task.API;

import android.app.Application;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class UILApplication extends Application {

	/**
	 * The one set of layout parameters that every overlay window is added with.
	 */
	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

	@Override
	public void onCreate() {
		super.onCreate();
		API.SERVER_URL = Utils.getMetaValue(this, "server_url");
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(getApplicationContext()));
	}

	/**
	 * Returns the same instance on each call, so a change made by one caller is seen by every
	 * later caller.
	 */
	public WindowManager.LayoutParams getMywmParams() {
		return wmParams;
	}
}
