package Task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import calnozo.m.sonostartv.R;
import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.RecordData;
import calnozo.m.sonostartv.database.UserValues;

import updata.m.UpdataMessageBroadCast;

/**
 * Sends one picture to the server for recognition. The picture is saved as a JPEG file when the
 * task is made, so getJpegFileName() can be read at once; the answer is stored as a Record row,
 * handed to the BaseHttpResp and broadcast to the open screens.
 */
public class CDVSTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private String jpegFileName;
	// Screenshots set no type: the server then matches the picture against its catalogue.
	private String type = "999";
	private String tvtype = "";
	private int cdvsMode = 1;
	private BaseHttpResp baseHttpResp;
	private boolean success = false;

	public CDVSTask(Bitmap bitmap, Context context) throws IOException {
		this.context = context;
		saveJpeg(bitmap);
	}

	/**
	 * A picture chosen from the album. If it cannot be read no file is written,
	 * getJpegFileName() stays null and the upload fails.
	 */
	public CDVSTask(Uri uri, Context context) {
		this.context = context;
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			saveJpeg(bitmap);
		} catch (Exception e) {
			Log.d("CDVSTask", "can't read " + uri + ": " + e);
		}
	}

	private void saveJpeg(Bitmap bitmap) throws IOException {
		File dir = new File(context.getFilesDir(), "CDVS");
		dir.mkdirs();
		File file = File.createTempFile("CDVS_", ".jpg", dir);
		jpegFileName = file.getAbsolutePath();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	public String getJpegFileName() {
		return jpegFileName;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTvType(String tvtype) {
		this.tvtype = tvtype;
	}

	public void setCdVsMode(int mode) {
		this.cdvsMode = mode;
	}

	public void setBaseHttpResp(BaseHttpResp baseHttpResp) {
		this.baseHttpResp = baseHttpResp;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			File file = new File(jpegFileName);
			byte[] jpeg = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				for (int n = 0; n < jpeg.length;) {
					n += in.read(jpeg, n, jpeg.length - n);
				}
			} finally {
				in.close();
			}
			String answer = API.request("CDVS?type=" + API.encode(type) + "&tvtype="
					+ API.encode(tvtype) + "&mode=" + cdvsMode + "&sessionkey="
					+ API.encode(UserValues.getInstance(context).getSessionKey()), jpeg,
					"image/jpeg");
			success = true;
			return answer;
		} catch (Exception e) {
			return String.valueOf(e.getMessage());
		}
	}

	/**
	 * Runs on the main thread, so the Record row is written where the screens read it. A failed
	 * upload is told to the screens as no result, so a waiting ResultActivity ends.
	 */
	@Override
	protected void onPostExecute(String result) {
		DBHelper dbHelper = DBHelper.createDBHelper(context);
		String matchdata = "[]";
		try {
			if (success) {
				RecordData recordData = new RecordData(new JSONObject(result), tvtype, type,
						jpegFileName);
				dbHelper.SaveValue("Record", recordData);
				matchdata = recordData.getMatchdata();
			}
		} catch (JSONException e) {
			success = false;
		}
		if (success) {
			if (baseHttpResp != null) {
				baseHttpResp.onHttpRespSuccess(result);
			}
		} else {
			Log.d("CDVSTask", result);
			if (baseHttpResp != null) {
				baseHttpResp.onHttpRespFailure(result);
			}
		}
		if (matchdata != null) {
			Intent intent = new Intent(UpdataMessageBroadCast.UPDATE);
			intent.putExtra("result", matchdata);
			dbHelper.sendBroadCast(intent);
			// An empty match is told as the no-result message, which the screens show as their
			// error dialog.
			if (matchdata.equals("[]")) {
				Intent pop = new Intent(UpdataMessageBroadCast.POP_WINDOWS);
				pop.putExtra("title", new String[] { "" });
				pop.putExtra("message",
						new String[] { context.getString(R.string.no_result_text1) });
				dbHelper.sendBroadCast(pop);
			}
		}
	}
}
