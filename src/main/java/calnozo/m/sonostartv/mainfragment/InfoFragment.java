/*
 * Shows a product web page in a WebView and lets the user keep the product it shows. onCreateView
 * loads the "info_url" argument with the session key appended, and Listener sets up the WebView,
 * whose link handler shows or hides MainActivity's keep item depending on whether the page's pid
 * is already kept. loadJavaScript asks myHandler to inject script that passes the page's HTML to
 * the HTMLOUT bridge. showHTML accepts that HTML only while htmlRequested is set, reads the
 * product fields with Jsoup and sends a KeepData back to myHandler, which stores it and sends it
 * to the server. The handler and the bridge share htmlRequested and tempUrl, so a read must start
 * through the handler before the bridge will act.
 */
package calnozo.m.sonostartv.mainfragment;

import Task.API;
import Task.BaseHttpResp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.marshalchen.common.commonUtils.moduleUtils.SampleWebViewClient;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.renvanix.util.Util;

import calnozo.m.sonostartv.MainActivity;
import calnozo.m.sonostartv.controlinterface.FragmentWebViewControl;
import calnozo.m.sonostartv.controlinterface.WebLocal;
import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.KeepData;
import calnozo.m.sonostartv.database.UserValues;

public class InfoFragment extends Fragment implements FragmentWebViewControl {
    WebView webView;
    WebLocal nowWebLocal;
    private float mDownPosX;
    private float mDownPosY;
    private float mUpPosX;
    private float mUpPosY;
    private float MOVE_THRESHOLD_DP;
    /**
     * Set on the handler's thread just before the script is injected and cleared by getAndSet in
     * showHTML, so each loadJavaScript call lets the bridge act on at most one page read; a
     * showHTML call from the page itself without a pending request is ignored.
     */
    private final AtomicBoolean htmlRequested = new AtomicBoolean(false);
    /**
     * URL of the page at the moment the read was requested; showHTML stores it as the kept item's
     * "url".
     */
    String tempUrl;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The WebView is the fragment's whole view and is created anew on each onCreateView.
        webView = new WebView(getActivity());

        // With no "info_url" argument the WebView stays blank and unconfigured, since Listener is
        // only called inside this branch.
        String url = getArguments().getString("info_url", null);
        if (url != null){
            // The session key is joined with "&", which forms a valid query only if the passed URL
            // already has a "?" part.
            webView.loadUrl(url + "&sessionkey=" + UserValues.getInstance(getActivity()).getSessionKey());
            Listener();
        }
        return webView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Twenty density-independent pixels converted to screen pixels, e.g. 40 on a screen
        // density of 2.0.
        MOVE_THRESHOLD_DP = 20 * getResources().getDisplayMetrics().density;
        Util.netWorkStatus(getActivity());
    }

    private void Listener(){
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning false leaves page alerts to the WebView's default handling.
                return false;
            }
        });
        // Exposes the bridge to page script as window.HTMLOUT, the name the script injected by
        // myHandler calls.
        webView.addJavascriptInterface(new DemoJavaScriptInterface(), "HTMLOUT");
        webView.setWebViewClient(new SampleWebViewClient(){
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.i("onLoadResource", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i("onReceivedError", failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("shouldOverrideUrl", url);
                // Every link is loaded in this same WebView and reported as handled by returning
                // true, so no outside browser opens; the keep item is then updated for the new
                // URL.
                view.loadUrl(url);
                // The id starts four characters after "pid", which skips "pid=": for
                // "...?pid=123&c=2" the substring is "123&c=2", and cutting at "&" leaves "123".
                // Any URL containing "pid" anywhere passes this test.
                if(url.indexOf("pid") != -1){
                    String id = url.substring(url.indexOf("pid") + 4);
                    // pid 可能是最後一個參數
                    int end = id.indexOf("&");
                    if (end != -1) {
                        id = id.substring(0, end);
                    }
                    Log.d("id", id);

                    // The keep item is offered only for products not yet in the collection; pages
                    // without a pid hide it.
                    if (!DBHelper.createDBHelper(getActivity()).isCollect(id, "")){
                        ((MainActivity)getActivity()).setItemShow(true);
                    }else{
                        ((MainActivity)getActivity()).setItemShow(false);
                    }
                }else{
                    ((MainActivity)getActivity()).setItemShow(false);
                }
                return true;
            }

            @Override
            @SuppressLint("NewApi")
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.i("shouldInterceptRequest", url);
                return super.shouldInterceptRequest(view, url);
            }
        });
    }

    @Override
    public boolean lastPage() {
        // Steps back in the WebView history and returns false in every case.
        webView.goBack();
        return false;
    }

    /**
     * Created without a Looper argument, so its messages run on the thread that builds the
     * fragment; it serves both the read request (what 1) and the save of a parsed item (what 0).
     */
    Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    htmlRequested.set(true);
                    // read here: the bridge runs on its own thread, where WebView calls aren't allowed
                    tempUrl = webView.getUrl();
                    // The script wraps the first html element's inner markup back in html tags and
                    // passes it to showHTML as one string argument.
                    webView.loadUrl("javascript:window.HTMLOUT.showHTML('"+"<html>"+"'+document.getElementsByTagName(\'html\')[0].innerHTML+'</html>');");
                    break;
                case 0:
                    Log.d("aaaa", "msg:" + msg.what);
                    // The KeepData is first written to the local "Keep" store, then sent to the
                    // server with the session key; both callbacks are empty, so the server's
                    // answer changes nothing here, and the keep item is hidden afterwards.
                    if (DBHelper.createDBHelper(getActivity())!=null){
                        DBHelper.createDBHelper(getActivity()).SaveValue("Keep", (KeepData) msg.obj);
                        //發送收藏至伺服器
                        API.keepAPI(new BaseHttpResp() {
                            @Override
                            public void onHttpRespSuccess(String response) {

                            }

                            @Override
                            public void onHttpRespFailure(String response) {

                            }
                        }, ((KeepData) msg.obj).getId(), UserValues.getInstance(getActivity()).getSessionKey(), true);
                        ((MainActivity)getActivity()).setItemShow(false);
                    }
                    break;
            }
        }
    };

    /**
     * Entry point for keeping the current page: it only posts message 1, so the WebView is touched
     * on the handler's thread.
     */
    public void loadJavaScript(){
        Log.d("aaaaaaa", "log");
        myHandler.sendEmptyMessage(1);
    }

    final class DemoJavaScriptInterface {

        DemoJavaScriptInterface() {
        }

        @JavascriptInterface
        public void showHTML(String html)
                throws Exception {
            Log.d("aaaaaa", "DemoJavaScriptInterface");
            // getAndSet clears the flag in the same step that tests it, so two calls racing for
            // one request can't both proceed.
            if (!htmlRequested.getAndSet(false)) {
                return;
            }
            try {
                // Each field is the first element with the given name attribute; if one is
                // missing, first() returns null, the exception is caught below, and nothing is
                // kept.
                Document doc = Jsoup.parse(html);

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
                // The product name's first word is the brand: "Acme Lamp" gives brand "Acme" and
                // name "Lamp", while "Acme Desk Lamp" gives name "Desk" because only the second
                // word is taken.
                jsonObject.put("itembrand", product_name.text().split(" ")[0]);
                // a name without a space is the item's name as a whole
                jsonObject.put("itemname", product_name.text().contains(" ") ? product_name.text().split(" ")[1] : product_name.text());
                jsonObject.put("_recvtime", DBHelper.dateFormat.format(new Date()));
                jsonObject.put("tvtype", "");
                jsonObject.put("item_color", product_type_color.text());
                jsonObject.put("item_type", product_type_name.text());
                KeepData keepData = new KeepData(jsonObject);
                // shown once the page has been read
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView textView = new TextView(getActivity());
                textView.setText("收藏成功");
                textView.setTextSize(20);
                textView.setPadding(40, 40, 40, 40);
                textView.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
                textView.setGravity(Gravity.CENTER);
                builder.setView(textView);
                final Dialog dialog = builder.show();
                // The confirmation dialog closes itself 1500 ms later through myHandler.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 1500);
                // The parsed item goes back to myHandler as message 0, so the save and the server
                // call run on the handler's thread, not on the bridge thread.
                Message message = myHandler.obtainMessage();
                message.obj = keepData;
                message.what = 0;
                message.sendToTarget();
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        //改變 toString() 回傳值
        @JavascriptInterface
        public String toString() {
            return "HTMLOUT";
        }

    }
}
