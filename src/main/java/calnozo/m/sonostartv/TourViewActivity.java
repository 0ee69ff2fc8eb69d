/*
 * Shows an intro or tour page in a full-screen WebView, using the "url" extra or, when there is
 * none, the intro URL from DBHelper. While the activity is resumed, it listens for
 * "m.calnozo.updata" and "m.calnozo.pop" broadcasts through UpdataMessageBroadCast, which is built
 * with this activity as its UpdataInterface. pop shows the broadcast text in a dialog. onResume
 * registers the receiver and onPause unregisters it, so the two must stay paired.
 */
package calnozo.m.sonostartv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.marshalchen.common.commonUtils.moduleUtils.SampleWebViewClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.renvanix.ui.ActionBarUtil;
import org.renvanix.util.Util;

import calnozo.m.sonostartv.database.DBHelper;

import updata.m.UpdataInterface;
import updata.m.UpdataMessageBroadCast;

public class TourViewActivity extends ActionBarActivity implements UpdataInterface {

	WebView webView;
	MenuItem PlusItem;
	/**
	 * Made on the first resume and reused across later resume and pause cycles.
	 */
	BroadcastReceiver broadcastReceiver;

	protected View mainView;
	protected String tvtype;
	ActionBar actionBar;
	String urlString;

	DBHelper dbHelper = null;
	protected ProgressDialog FragmentDialog;
	String tempUrl;
	/**
	 * Base URL put in front of scraped image paths in showHTML.
	 */
	private static final String URL_STRING = "http://203.0.113.10:88/";
	protected DisplayImageOptions options;
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView=new WebView(this);
		setContentView(webView);
		actionBar =getSupportActionBar();
		ActionBarUtil.LayoutUtil(this, actionBar);
		tvtype = getIntent().getStringExtra("tvtype");
		dbHelper = DBHelper.createDBHelper(this);

		WebSettings webSettings = webView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings
		.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSaveFormData(true);

		webSettings.setJavaScriptEnabled(true);
		 
		urlString = getIntent().getStringExtra("url");
		// Falls back to the stored intro URL. If that is null too, nothing is loaded.
		if(urlString==null)
			urlString=dbHelper.getIntroUrl();
		Log.d("test",  String.valueOf(urlString));
		ActionBarUtil.TextUtil(this, actionBar, getIntent().getStringExtra("title"));
		Listener();
		if (urlString != null) {
			webView.loadUrl(urlString);
		}
		Util.netWorkStatus(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The up button always closes the activity and does not step back through WebView history.
		case android.R.id.home:

			finish();
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * Makes a new non-cancelable ProgressDialog on each call and drops the reference to any
	 * earlier one. BadTokenException from show() is swallowed, so calling this after the window is
	 * gone does not crash.
	 */
	public void showProgress() {
		FragmentDialog = new ProgressDialog(this);
		try {
			FragmentDialog.show();
		} catch (WindowManager.BadTokenException e) {
		}

		FragmentDialog.setCancelable(false);
	}

	/**
	 * Dismisses only a dialog that exists and is showing, so calling this twice, or before
	 * showProgress, is harmless.
	 */
	public void dismissProgress() {

		if (FragmentDialog != null && FragmentDialog.isShowing())
			FragmentDialog.dismiss();

	}

	final class DemoJavaScriptInterface {

		@JavascriptInterface
		public void showHTML(String html) throws Exception {
			
			Document doc = Jsoup.parse(html);
			Element product_img = doc.select("img[name=product_img]").first();
			Element product_name = doc.select("span[name=product_name]").first();
			Element product_id = doc.select("span[name=product_id]").first();
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", product_id.text());
			// The image path loses its first two characters before the base URL is prepended. For
			// example, "./img/a.jpg" becomes the base URL plus "img/a.jpg".
			jsonObject.put("JPEG",
					URL_STRING + product_img.attr("src").substring(2));
			jsonObject.put("url", tempUrl);
			jsonObject.put("itemname", product_name.text());
		}

		@Override
		@JavascriptInterface
		public String toString() {
			return "HTMLOUT";
		}

	}

	private void Listener() {
		// A plain WebChromeClient with no overrides.
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new SampleWebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {

				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links load in this activity's own WebView. Returning true keeps the system from
				// handing them to another app.
				webView.loadUrl(url);

				return true;
			}

			@SuppressLint("NewApi")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {

				return super.shouldInterceptRequest(view, url);
			}

		});

	}

	@Override
	public void updata(String message) {
		
		
	}

	@Override
	public void pop(String popMessage, String popTitle) {
		// Nothing is shown when both strings are empty. Otherwise popMessage becomes the dialog
		// title and popTitle its body, with one button that just closes the dialog.
		if(popMessage.equals("")&&popTitle.equals("")){
		}else{	
		AlertDialog.Builder arbBuilder = new AlertDialog.Builder(this);
		arbBuilder.setTitle(popMessage);
		arbBuilder.setMessage(popTitle);
		arbBuilder.setNegativeButton("關閉", null);
		
		arbBuilder.show();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();

		if (broadcastReceiver == null) {
			broadcastReceiver = new UpdataMessageBroadCast(this);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("m.calnozo.updata");
		intentFilter.addAction("m.calnozo.pop");
		// Registered on every resume for both actions. The matching unregister is in onPause.
		registerReceiver(broadcastReceiver, intentFilter);

	}

	@Override
	protected void onPause() {

		super.onPause();

		// Unregistering here pairs with each registration in onResume, so the receiver is never
		// registered twice.
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
	

	}

	/**
	 * Fades an image in over 500 ms the first time its URI is shown. It keeps its own static list,
	 * separate from the one in SubWebViewActivity.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
