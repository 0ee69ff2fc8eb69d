package Task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Requests to the recognition server. Each call runs on LIMIT_ExecutorService and answers its
 * BaseHttpResp on the main thread.
 */
public class API {

	/**
	 * Shared by every request and AsyncTask; ResultActivity's waiting task holds one thread until
	 * its result comes.
	 */
	public static final ExecutorService LIMIT_ExecutorService = Executors.newFixedThreadPool(5,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "API");
					thread.setDaemon(true);
					return thread;
				}
			});

	/**
	 * The server address, ending in "/": the manifest's server_url, set by UILApplication at
	 * start.
	 */
	public static String SERVER_URL = null;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void HomeGetPic(BaseHttpResp resp, String tvtype, String updatetime) {
		get(resp, "HomeGetPic?tvtype=" + encode(tvtype) + "&updatetime=" + encode(updatetime));
	}

	public static void GetPushData(String sessionkey, BaseHttpResp resp) {
		get(resp, "GetPushData?sessionkey=" + encode(sessionkey));
	}

	public static void keepAPI(BaseHttpResp resp, String id, String sessionkey, boolean isKeep) {
		get(resp, "keep?id=" + encode(id) + "&sessionkey=" + encode(sessionkey) + "&iskeep="
				+ isKeep);
	}

	public static void Login(BaseHttpResp resp, String baiduKey, String deviceType, String deviceId) {
		get(resp, "Login?baidukey=" + encode(baiduKey) + "&devicetype=" + encode(deviceType)
				+ "&deviceid=" + encode(deviceId));
	}

	private static void get(final BaseHttpResp resp, final String path) {
		LIMIT_ExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				String answer;
				try {
					answer = request(path, null, null);
					ok = true;
				} catch (IOException e) {
					answer = String.valueOf(e.getMessage());
				}
				answer(resp, ok, answer);
			}
		});
	}

	/**
	 * Hands the answer to resp on the main thread.
	 */
	static void answer(final BaseHttpResp resp, final boolean ok, final String answer) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					resp.onHttpRespSuccess(answer);
				} else {
					resp.onHttpRespFailure(answer);
				}
			}
		});
	}

	/**
	 * Sends one request on the calling thread: a GET, or a POST of body when it is not null.
	 * Anything but HTTP 200 throws.
	 */
	static String request(String path, byte[] body, String contentType) throws IOException {
		Log.d("HttpTask", SERVER_URL + path);
		HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + path)
				.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		try {
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
