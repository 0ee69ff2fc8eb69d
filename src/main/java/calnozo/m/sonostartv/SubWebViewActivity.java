/*
 * Shows a product page in a WebView and lets the user collect the product shown. onPageFinished
 * reads a pid from the URL and shows the plus item only when DBHelper reports that id as not yet
 * collected for this tvtype. Tapping plus arms htmlRequested, records the URL and injects script
 * that passes the page HTML to the HTMLOUT bridge. showHTML scrapes the product fields with Jsoup
 * into a KeepData and posts it to myHandler. myHandler stores the record, reports it through
 * API.keepAPI and hides plus again.
 */
package calnozo.m.sonostartv;

import Task.API;
import Task.BaseHttpResp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.marshalchen.common.commonUtils.moduleUtils.SampleWebViewClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.renvanix.ui.ActionBarUtil;
import org.renvanix.util.Util;

import calnozo.m.sonostartv.controlinterface.WebLocal;
import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.KeepData;
import calnozo.m.sonostartv.database.UserValues;

public class SubWebViewActivity extends ActionBarActivity {
	WebLocal nowWebLocal;

	protected ProgressDialog FragmentDialog;
	DBHelper dbHelper = null;
	/**
	 * Twenty density-independent pixels expressed in pixels, set in onCreate. For example, at
	 * density 2.0 it is 40.
	 */
	private float MOVE_THRESHOLD_DP;
	private float mDownPosX;
	private float mDownPosY;
	private float mUpPosX;
	private float mUpPosY;

	 WebView webView;
	MenuItem PlusItem;
	protected View mainView;

	String urlString;

	/**
	 * URL of the page being collected. It is saved when plus is tapped and read later by showHTML
	 * for the "url" field.
	 */
	String tempUrl;
	private static final String URL_STRING = "http://203.0.113.10:88/";

	/**
	 * True only between a plus tap and the next showHTML call. Because showHTML clears it
	 * atomically, one tap yields at most one save, and bridge calls the page makes on its own are
	 * ignored.
	 */
	private final AtomicBoolean htmlRequested = new AtomicBoolean(false);

	protected DisplayImageOptions options;
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private String tvtype;
	ImageView web_item_image;
	ActionBar actionBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		MOVE_THRESHOLD_DP = 20 * dm.density;
		// The WebView is built in code and is the whole content view. The JavaScript setting below
		// is what lets the HTMLOUT bridge be called.
		webView=new WebView(this);
		setContentView(webView);
		actionBar =getSupportActionBar();
		ActionBarUtil.LayoutUtil(this, actionBar);
		
		// Collection checks and saved records carry this tvtype extra, which is null if the intent
		// has none.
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
		
		// Without a "url" extra nothing is loaded.
		urlString = getIntent().getStringExtra("url");
		String titleString =getIntent().getStringExtra("title");
		if(titleString!=null)
		ActionBarUtil.TextUtil(this, actionBar, titleString);
		Listener();
		if (urlString != null) {
			webView.loadUrl(urlString);
		}
		Util.netWorkStatus(this);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		PlusItem=menu.findItem(R.id.action_plus);
		// Stays hidden until onPageFinished finds an uncollected pid. Pages that finish before the
		// menu exists skip the visibility update because PlusItem is still null.
		PlusItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_plus:

			Log.d("insertData", "");
			if (webView != null) {
				// Armed before the script is injected so that the bridge call it produces is
				// accepted.
				htmlRequested.set(true);
				// read here: the bridge runs on its own thread, where WebView calls aren't allowed
				tempUrl = webView.getUrl();
				// The script wraps the inner HTML of the html element back in html tags and passes
				// the whole page to HTMLOUT.showHTML.
				webView.loadUrl("javascript:window.HTMLOUT.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

			}
			result = false;
			break;
		case android.R.id.home:
			if (webView != null) {
				// On the first page the activity finishes. goBack below still runs and has no
				// history to move through.
				if (!webView.canGoBack()) {
					finish();
				}
				webView.goBack();
			}
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	
	private void Listener() {
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {

				// Returning false leaves alerts to the WebView's default handling.
				return false;
			}

		});
		// Exposes DemoJavaScriptInterface to page script as window.HTMLOUT, the name the injected
		// script calls.
		webView.addJavascriptInterface(new DemoJavaScriptInterface(), "HTMLOUT");

		webView.setWebViewClient(new SampleWebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {

				super.onLoadResource(view, url);
				Log.i("onLoadResource", url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				view.getUrl();
				Log.i("onPageFinished", url);
				// Takes the text from four characters after the start of "pid" up to the first
				// "&". For example, "...?pid=123&c=2" gives "123", and "...?pid=123" gives "123".
				// Any URL containing "pid" anywhere reaches this branch.
				if(url.indexOf("pid")!=-1){
					String id=url.substring(url.indexOf("pid")+4);
					if(id.indexOf("&")!=-1)
					id=id.substring(0, id.indexOf("&"));
					Log.d("id", id);
					// Plus shows only for an id not yet collected. Every other page hides it, so
					// the item follows the page currently shown.
					if(PlusItem!=null&&!DBHelper.createDBHelper(SubWebViewActivity.this).isCollect(id,tvtype)){
						PlusItem.setVisible(true);
					}else if(PlusItem!=null){
						PlusItem.setVisible(false);
					}
				}else{
					if(PlusItem!=null)
					PlusItem.setVisible(false);
				}
				
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.i("onReceivedError", failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("shouldOverrideUrl", url);
				// Every link is loaded in this same WebView, so navigation stays inside the
				// activity.
				view.loadUrl(url);

				return true;
			}

			@SuppressLint("NewApi")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {

				Log.i("shouldInterceptRequest", url);

				return super.shouldInterceptRequest(view, url);
			}

		});
 

	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	/**
	 * Fades an image in over 500 ms only the first time its URI is shown. The list is static and
	 * synchronized, so all instances share it, and it grows with each new URI for the life of the
	 * process.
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

	final class DemoJavaScriptInterface {

		@JavascriptInterface
		public void showHTML(String html) throws Exception {
			// Proceeds only if a plus tap is pending, and clears the flag in the same atomic step.
			if (!htmlRequested.compareAndSet(true, false)) {
				return;
			}

			Document doc = Jsoup.parse(html);
			// Elements are found by their name attribute. first() returns null when the page has
			// no match.
			Element product_img = doc.select("img[name=product_img]").first();
			Element product_name = doc.select("div[name=product_name]").first();
			Element product_id = doc.select("label[name=product_id]").first();
			Element product_type_name = doc.select("label[name=product_type_name]").first();
			Element product_type_color = doc.select("label[name=product_type_color]").first();
			Log.d("link", product_img.attr("src"));
			Log.d("link", product_name.text().split(" ")[0]);	
			Log.d("link", product_id.text());
			 
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", product_id.text());
			jsonObject.put("JPEG", product_img.attr("src"));
			jsonObject.put("url", tempUrl);
			// Brand is the first space-separated word of the product name. For example, "Acme
			// Kettle Pro" gives brand "Acme" and item name "Kettle"; only the second word is kept.
			jsonObject.put("itembrand", product_name.text().split(" ")[0]);
			// a name without a space is the item's name as a whole
			jsonObject.put("itemname", product_name.text().contains(" ") ? product_name.text().split(" ")[1] : product_name.text());
			// The receive time uses DBHelper's shared date format.
			jsonObject.put("_recvtime", DBHelper.dateFormat.format(new Date()));
			jsonObject.put("tvtype", tvtype);
			jsonObject.put("item_color", product_type_color.text());
			jsonObject.put("item_type", product_type_name.text());
			
			// KeepData is only built here. Saving happens in myHandler.
			KeepData keepData = new KeepData(jsonObject);
			
			// shown once the page has been read
			AlertDialog.Builder adb = new AlertDialog.Builder(SubWebViewActivity.this);
			TextView tv = new TextView(SubWebViewActivity.this);
			tv.setText("收藏成功");
			tv.setTextSize(20);
			tv.setPadding(40,40,40,40);
			tv.setLayoutParams(new ViewGroup.LayoutParams(100,100));
			tv.setGravity(Gravity.CENTER);
			
			adb.setView(tv);
			final AlertDialog ad =adb.show();
			Handler handler = new Handler();
			// The confirmation dismisses itself after 1500 ms.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					ad.dismiss();
				}
			}, 1500);
			
			// Posting the record hands the database write and the network call to the looper that
			// owns myHandler.
			Message message = myHandler.obtainMessage();
			message.obj=keepData;
			message.what =0;
			message.sendToTarget();
			
		}

		@Override
		@JavascriptInterface
		public String toString() {
			return "HTMLOUT";
		}

	}
	/**
	 * Created among the field initializers while the activity is constructed, so it runs on that
	 * thread's looper. Messages with what 0 carry a KeepData.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				if (dbHelper != null) {
					// The record is saved locally under "Keep" first, then sent with the user's
					// session key through API.keepAPI. Both callbacks are empty, so the server's
					// reply changes nothing.
					dbHelper.SaveValue("Keep", (KeepData) msg.obj);
					API.keepAPI(new BaseHttpResp() {
						
						@Override
						public void onHttpRespSuccess(String string) {
							
						}
						
						@Override
						public void onHttpRespFailure(String string) {
							
						}
					},((KeepData)msg.obj).getId(),UserValues.getInstance(SubWebViewActivity.this).getSessionKey(), true);
					// Hiding plus stops the same product from being saved twice from this page
					// view.
					PlusItem.setVisible(false);
				}
				break;
			}
		}
	};
}
