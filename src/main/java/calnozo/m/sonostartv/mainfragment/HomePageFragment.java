/*
 * Builds the home screen fragment from a home-page JSON object that DBHelper looks up by the
 * tvtype argument. onCreate reads tvtype and creates the DBHelper. onCreateView then picks one of
 * two UI_Control subclasses and renders the cached JSON through setView. InTvType shows a web page
 * and a row of fixed-width pictures, while NoType packs pictures into rows of a fifth of the
 * screen height. Both strategies share one click listener that opens CameraActivity with the
 * tapped picture's fields. They also implement BaseHttpResp, so an HTTP result re-renders the same
 * view.
 */
package calnozo.m.sonostartv.mainfragment;

import Task.BaseHttpResp;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.marshalchen.common.commonUtils.moduleUtils.SampleWebViewClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.renvanix.activity.CameraActivity;
import org.renvanix.util.Util;

import calnozo.m.sonostartv.R;
import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.UserValues;

import updata.m.UpdataInterface;

public class HomePageFragment extends Fragment implements UpdataInterface {
    /**
     * Set in onCreate from the "tvtype" argument, defaulting to "TV999". It is the key for every
     * DBHelper home-page lookup and is forwarded to CameraActivity.
     */
    String tvtype = null;
    DBHelper dbHelper;
    /**
     * The active rendering strategy; it stays null until onCreateView runs, which is why showHome
     * checks for null.
     */
    UI_Control control;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        control = null;
        // Any tvtype other than the default "TV999" gets the web view layout. A missing argument
        // or "TV999" gets the picture-grid layout.
        if (!getArguments().getString("tvtype", "TV999").equals("TV999")) {
            control = new InTvType(R.layout.home_page_intvtype, inflater);
        } else {
            control = new NoType(R.layout.home_page_notvtype, inflater);
        }

        // When nothing is cached for this tvtype, Util.netWorkStatus is called with the activity
        // before rendering.
        if (dbHelper.getHomePageJsonObject(tvtype) == null)
            Util.netWorkStatus(getActivity());
        // A null JSON makes setView throw inside its own try block, where the exception is caught,
        // so the view is returned with an empty picture area.
        control.setView(dbHelper.getHomePageJsonObject(tvtype));
        return control.getView();
    }

    /**
     * Re-renders the current strategy from the cached JSON; it does nothing before onCreateView
     * has created the control.
     */
    public void showHome() {
        if (control != null) {
            control.setView(dbHelper.getHomePageJsonObject(tvtype));
        }
    }

    /**
     * Base strategy that owns the inflated layout, the shared image options and the click
     * handling. Subclasses only implement setView to turn a home-page JSON object into views.
     */
    abstract class UI_Control implements BaseHttpResp {
        protected View mainView;

        public UI_Control(int layoutID, LayoutInflater inflater) {
            // Inflated with a null root, so layout params from the XML root are not applied
            // against a parent here.
            mainView = inflater.inflate(layoutID, null);
            // Shows the loading drawable while loading and for an empty URI, and the error
            // drawable on failure. Images are cached in memory and on disc and are shown without
            // animation, because the fade is handled by animateFirstListener.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.loading)
                    .showImageForEmptyUri(R.drawable.loading)
                    .showImageOnFail(R.drawable.ic_error)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }

        protected DisplayImageOptions options;


        public View getView() {
            return mainView;
        }


        /**
         * Renders from the JSON that the two-argument DBHelper lookup returns for the response
         * text.
         */
        @Override
        public void onHttpRespSuccess(String result) {
            setView(dbHelper.getHomePageJsonObject(tvtype, result));
        }

        /**
         * On failure it falls back to the cached JSON, with the same empty-cache handling as in
         * onCreateView.
         */
        @Override
        public void onHttpRespFailure(String res) {
            if (dbHelper.getHomePageJsonObject(tvtype) == null)
                Util.netWorkStatus(getActivity());
            setView(dbHelper.getHomePageJsonObject(tvtype));
        }

        /**
         * Each instance is separate, but they all share the listener's static list of already
         * shown URIs.
         */
        protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        /**
         * Relies on every clickable view carrying a Pic as its tag, which both setView
         * implementations set.
         */
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Pic pic = (Pic) view.getTag();
                String type = pic.type.toString();
                // Any type containing "999" opens no activity. It shows a dialog whose text is the
                // type999 string, passed as pop's title argument.
                if (type.contains("999"))
                    pop("", getString(R.string.type999));
                else {
                    // Passes type, program_content, program_url and this fragment's tvtype as
                    // extras; the two program fields may be null.
                    Intent intent = new Intent(getActivity(), CameraActivity.class);
                    intent.putExtra("type", type);
                    intent.putExtra("program_content", pic.program_content);
                    intent.putExtra("program_url", pic.program_url);
                    intent.putExtra("tvtype", tvtype);
                    startActivity(intent);
                }

            }
        };

        public abstract void setView(JSONObject json);

        /**
         * One picture entry from the "pic" array; each field is a string copied from the JSON
         * object.
         */
        class Pic {
            String type = null;
            String program = null;
            String picurl = null;
            String size = null;
            String program_content;
            String program_url;

            public Pic(JSONObject object) {
                try {
                    // getString throws JSONException when a key is missing. The catch then leaves
                    // that field and every later one at null, because assignments stop at the
                    // first failure.
                    type = object.getString("type");
                    program = object.getString("program");
                    picurl = object.getString("picurl");
                    size = object.getString("size");
                    // isNull is true for a missing key as well as an explicit JSON null, so these
                    // two optional fields become null instead of throwing.
                    program_content = (object.isNull("program_content") ? null : object.getString("program_content"));
                    program_url = (object.isNull("program_url") ? null : object.getString("program_url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Picture-grid strategy: it rebuilds the vertical container into horizontal rows whose height
     * is a fifth of the screen height.
     */
    class NoType extends UI_Control {

        public NoType(int layoutID, LayoutInflater inflater) {
            super(layoutID, inflater);
            Log.d("UI_Control", "NoType");
            home_page_title_LinearLayout = (LinearLayout) mainView.findViewById(R.id.home_page_title_LinearLayout);
            home_page_title_LinearLayout.removeAllViews();
            DisplayMetrics metrics = new DisplayMetrics();
            HomePageFragment.this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Row height in pixels; for example, a 1920-pixel-tall display gives 384 per row.
            height = metrics.heightPixels / 5;
        }

        int height = 0;
        /**
         * Reused across renders; setView clears it before refilling.
         */
        List<Pic> pics = new ArrayList<>();

        /**
         * Makes one empty row with weightSum 10, so a child of weight 5 takes half the row width
         * and a child of weight 10 takes all of it.
         */
        private LinearLayout getLinearLayout() {
            LinearLayout linearLayout = new LinearLayout(getActivity().getApplicationContext());
            linearLayout.removeAllViews();
            LinearLayout.LayoutParams llayoutLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            linearLayout.setWeightSum(10);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(llayoutLayoutParams);
            return linearLayout;
        }

        /**
         * Builds a block two rows tall on a black background. It holds a looping VideoView that
         * fills it and an "X" text in the top-right corner.
         */
        private RelativeLayout addVideoView() {
            RelativeLayout videoLayout = new RelativeLayout(getActivity().getApplicationContext());
            videoLayout.removeAllViews();
            LinearLayout.LayoutParams llayoutLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height * 2);
            videoLayout.setBackgroundColor(Color.BLACK);
            videoLayout.setLayoutParams(llayoutLayoutParams);
            final VideoView videoView = new VideoView(getActivity());
            final TextView textView = new TextView(getActivity());
            // Tapping the X empties the block, removes it from the home container and calls
            // UserValues.setVideoShow.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    videoLayout.removeAllViews();
                    home_page_title_LinearLayout.removeView(videoLayout);
                    UserValues.getInstance(getActivity()).setVideoShow();

                }
            });
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            videoView.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            textView.setLayoutParams(textLayoutParams);


            // Plays a bundled resource addressed by an android.resource URI. Playback starts right
            // away.
            videoView.setVideoURI(Uri.parse("android.resource://calnozo.m.sonostartv/2131099648"));
            videoView.requestFocus();
            videoView.start();
            textView.setText("X");
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(24);
            // Loop the video by restarting it on completion
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // On completion the player is reset and the same URI is set and started again,
                    // which makes the video loop.
                    mediaPlayer.reset();
                    videoView.setVideoURI(Uri.parse("android.resource://calnozo.m.sonostartv/2131099648"));
                    videoView.start();
                }
            });

            videoLayout.addView(textView);
            videoLayout.addView(videoView);
            return videoLayout;
        }

        private void addPlayView() {
        }

        LinearLayout home_page_title_LinearLayout;

        /**
         * Adds one picture to a row. Its width comes entirely from its weight, because the width
         * is 0, and it gets a 5-pixel margin on each side.
         */
        private void addView(LinearLayout linearLayout, Pic mPic) {
            ImageView imageView = new ImageView(getActivity().getApplicationContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(5, 5, 5, 5);
            imageView.setTag(mPic);
            // A size of "1" gives weight 5, which is half of the row's 10. Any other size gives
            // weight 10.
            if (mPic.size.equals("1"))
                layoutParams.weight = 5;
            else
                layoutParams.weight = 10;
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(onClickListener);
            // Loads asynchronously, so the placeholder shows until the bitmap arrives and then
            // fades in the first time.
            ImageLoader.getInstance().displayImage(mPic.picurl, imageView, options, animateFirstListener);
            linearLayout.addView(imageView);
        }

        // Fills rows recursively: a row holds two size "1" pictures or a single size "2" picture
        public void addView(LinearLayout linearLayout, final List<Pic> pics, int position, int count) {
            // After two pictures the full row is appended and a fresh one started. For example,
            // sizes [1,1,2,1] give the rows [1,1], [2] and [1].
            if (count == 2) {
                home_page_title_LinearLayout.addView(linearLayout);
                linearLayout = getLinearLayout();
                count = 0;
            }
            if (position < pics.size()) {
                Log.d("debug", position + " " + count + " ");
                // A size "2" picture is added to the current row, which is closed at once. For
                // example, [1,2] places both pictures in one row, because that row already held
                // the size 1 picture.
                if (pics.get(position).size.equals("2")) {
                    addView(linearLayout, pics.get(position));
                    home_page_title_LinearLayout.addView(linearLayout);
                    linearLayout = getLinearLayout();
                    addView(linearLayout, pics, position + 1, 0);
                } else {
                    addView(linearLayout, pics.get(position));
                    count++;
                    addView(linearLayout, pics, position + 1, count);
                }
            } else
                home_page_title_LinearLayout.addView(linearLayout);
        }

        /**
         * Rebuilds the grid from the JSON's "pic" array. Any exception, including a null json or a
         * malformed entry, ends the render silently with whatever rows were already added.
         */
        @Override
        public void setView(JSONObject json) {
            try {
                home_page_title_LinearLayout.removeAllViews();
                JSONArray jsonArray = json.getJSONArray("pic");
                pics.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Pic pic = new Pic(jsonArray.getJSONObject(i));
                    pics.add(pic);
                }
                addView(getLinearLayout(), pics, 0, 0);
            } catch (Exception e) {
            }
        }


    }

    /**
     * Web-view strategy: it loads the JSON's "activity_url" into a WebView and lays the pictures
     * side by side below it.
     */
    class InTvType extends UI_Control {

        WebView home_page_webview;
        LinearLayout home_page_title_LinearLayout;
        int count;
        String activity_url;
        int width = 0;

        public InTvType(int layoutID, LayoutInflater inflater) {
            super(layoutID, inflater);
            Log.d("UI_Control", "InTvType");
            home_page_webview = (WebView) mainView.findViewById(R.id.home_page_webview);
            // JavaScript is enabled so the loaded page can run scripts. Link handling is left to
            // SampleWebViewClient.
            home_page_webview.getSettings().setJavaScriptEnabled(true);
            home_page_webview.setWebViewClient(new SampleWebViewClient());
            home_page_title_LinearLayout = (LinearLayout) mainView.findViewById(R.id.home_page_title_LinearLayout);
            home_page_title_LinearLayout.removeAllViews();
            DisplayMetrics metrics = new DisplayMetrics();
            HomePageFragment.this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Each picture gets half of the screen width minus 10 pixels, so two of them fit per
            // screen. For example, 1080 pixels gives (1080 - 10) / 2 = 535.
            width = (metrics.widthPixels - 10) / 2;
        }


        /**
         * The steps run in order inside one try block. A missing "activity_url" stops the render
         * before any picture is added, and a bad "count" is read only after all the pictures have
         * been added.
         */
        @Override
        public void setView(JSONObject json) {
            try {
                home_page_title_LinearLayout.removeAllViews();
                activity_url = json.getString("activity_url");
                home_page_webview.loadUrl(activity_url);
                JSONArray jsonArray = json.getJSONArray("pic");
                for (int i = 0; i < jsonArray.length(); i++) {
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Each picture has the fixed computed width and the full height of the
                    // container.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                    imageView.setLayoutParams(layoutParams);
                    Pic pic = new Pic(jsonArray.getJSONObject(i));
                    imageView.setTag(pic);
                    imageView.setOnClickListener(onClickListener);
                    ImageLoader.getInstance().displayImage(pic.picurl, imageView, options, animateFirstListener);
                    home_page_title_LinearLayout.addView(imageView);
                }
                // "count" is stored as a string in the JSON and parsed here; a non-numeric value
                // throws NumberFormatException, which is caught below.
                count = Integer.parseInt(json.getString("count"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Runs before onCreateView, so tvtype and dbHelper are ready when the strategy first renders.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvtype = getArguments().getString("tvtype", "TV999");
        dbHelper = DBHelper.createDBHelper(getActivity());
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fades an image in over 500 ms only the first time its URI finishes loading. Later loads of
     * the same URI show it without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so the first-shown record is shared by every instance in the
         * process and stays safe to update from the loader's callback threads.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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

    @Override
    public void updata(String updataUrl) {

    }

    /**
     * Shows popTitle centered in a dialog; popMessage only takes part in the emptiness check.
     */
    @Override
    public void pop(final String popMessage, final String popTitle) {
        // When both strings are empty, no dialog is shown.
        if (!popMessage.equals("") || !popTitle.equals("")) {
            // Posted to the UI thread, so pop may be called from a background thread such as an
            // HTTP callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder arbBuilder = new AlertDialog.Builder(getActivity());
                    TextView textView = new TextView(getActivity());
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(16);
                    textView.setPadding(0, 10, 0, 0);
                    textView.setText(popTitle);
                    arbBuilder.setView(textView);
                    // The negative button has no listener, so tapping it only dismisses the
                    // dialog.
                    arbBuilder.setNegativeButton("關閉", null);
                    arbBuilder.show();
                }
            });
        }

    }
}
