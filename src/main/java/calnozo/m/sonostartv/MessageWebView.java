package calnozo.m.sonostartv;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.marshalchen.common.commonUtils.moduleUtils.SampleWebViewClient;

import org.renvanix.ui.ActionBarUtil;

import calnozo.m.sonostartv.database.DBHelper;

public class MessageWebView extends ActionBarActivity {
	private static final String URL_STRING = "http://203.0.113.35:88/";
	protected ProgressDialog FragmentDialog;
	protected View mainView;
	ActionBar actionBar;
	DBHelper dbHelper = null;
	WebView webView;
	protected String tvtype;
	private String urlString = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(MessageWebView.this);
		setContentView(webView);
		actionBar = getSupportActionBar();
		ActionBarUtil.LayoutUtil(this, actionBar);

		tvtype = getIntent().getStringExtra("tvtype");
		dbHelper = DBHelper.createDBHelper(this);

		// JavaScript and DOM storage are on for the pages; a wide viewport with overview mode
		// opens each page zoomed out to the screen width.
		WebSettings webSettings = webView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);
		urlString = getIntent().getStringExtra("url");
		if (urlString == null) {
			urlString = dbHelper.getIntroUrl();
		}
		ActionBarUtil.TextUtil(this, actionBar, "");

		// When neither source gives a URL, nothing is loaded and the view stays blank.
		if (urlString != null)
			webView.loadUrl("http:" + urlString);
		listener();
	}

	public void listener() {
		webView.setWebViewClient(new SampleWebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the URL keeps navigation inside this WebView.
				webView.loadUrl(url);
				return true; // then it is not handled by default action
			}

		});
	}

}
