/*
 * Shows the photo from the "jpeg" extra above a list of matching products. If the intent carries
 * "matchdata" JSON, the list is filled at once. Otherwise a progress view is shown and a
 * background task spins until isResult turns true. updata and pop are the UpdataInterface
 * callbacks; the UpdataMessageBroadCast receiver registered in onResume is given this activity as
 * that interface. updata hands its JSON text to myHandler, which builds the list on the main
 * thread. Tapping a row opens SubWebViewActivity, and tapping a star toggles the product in the
 * local Keep table and reports the change through API.keepAPI.
 */
package calnozo.m.sonostartv;

import Task.API;
import Task.BaseHttpResp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.util.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.renvanix.ui.ActionBarUtil;

import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.KeepData;
import calnozo.m.sonostartv.database.UserValues;

import updata.m.UpdataInterface;
import updata.m.UpdataMessageBroadCast;

public class ResultActivity extends ActionBarActivity implements UpdataInterface {

	ActionBar actionBar;
	
	ListView listView;
	
	ImageView web_item_image;
	
	LinearLayout layout_LinearLayout;
	
    ProgressBar pBar;
    
    TextView pTextView,match_text;
	
    UserValues userValues;
    
	/**
	 * Each item is the JSONObject returned by RecordAdapter.getItem. If a key is missing, the
	 * exception is printed and the extras put before it stay, so the activity still starts with
	 * tvtype.
	 */
	AdapterView.OnItemClickListener onItemClickListener= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {
			Intent intent=new Intent(ResultActivity.this,SubWebViewActivity.class);
			JSONObject jsonObject=(JSONObject)parent.getAdapter().getItem(position);
			try {
				intent.putExtra("url", jsonObject.getString("Product_Pageurl"));
				intent.putExtra("title", jsonObject.getString("Product_Name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("tvtype", tvtype);
			
			startActivity(intent);
		}
	};
	
	/**
	 * This is created on the first onResume and then reused. It is registered in onResume and
	 * unregistered in onPause, so it receives only while the screen is in front.
	 */
	BroadcastReceiver broadcastReceiver;
	
	/**
	 * onCreate overwrites this with the "tvtype" extra, or with TV999 when the extra is absent. It
	 * keys star lookups and saves.
	 */
	String tvtype="";
	String matchdata=null;
	protected DisplayImageOptions options;
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Set by updata(), or by onDestroy when the screen goes away first; the background task
	 * started in onCreate ends once it reads true and gives its pool thread back.
	 */
	public volatile boolean isResult = false;  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_result);
		onViewInit();
		tvtype=getIntent().getStringExtra("tvtype");
		String uri = getIntent().getStringExtra("jpeg");
		String jpegLocal="file:///"+getIntent().getStringExtra("jpeg");
		
		match_text=(TextView) findViewById(R.id.match_text);
		// Loading and empty URIs show the loading drawable and failures show ic_error.
		// RecordAdapter reuses these options for row images.
		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.loading)
        .showImageForEmptyUri(R.drawable.loading)
        .showImageOnFail(R.drawable.ic_error)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .considerExifParams(true)
        .displayer(new SimpleBitmapDisplayer())
        .build();
		
		
		try {
			ImageLoader.getInstance().displayImage(jpegLocal, web_item_image, options,animateFirstListener);
		} catch (Exception e) {
			ImageLoader.getInstance().displayImage(uri, web_item_image, options,animateFirstListener);
		}
		
		// A null tvtype would give null keys to dbHelper.isCollect and dbHelper.deleteKeep, so it
		// falls back to TV999.
		if (tvtype==null) {
			tvtype="TV999";
		}
		
		matchdata=getIntent().getStringExtra("matchdata");
		// When the result is already in the intent, no waiting task is started and the progress
		// views are hidden at once.
		if (matchdata!=null) {
			pBar.setVisibility(View.GONE);
	        pTextView.setVisibility(View.GONE);
	        layout_LinearLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(new RecordAdapter(ResultActivity.this, matchdata));
			// Only the exact text "[]" counts as no result. The adapter is still set and shows
			// zero rows under the error dialog.
			if (matchdata.equals("[]")) {
				popErrorMessage(ResultActivity.this);
			}else {
		        ActionBarUtil.TextUtil(ResultActivity.this, actionBar, "辨識結果");
		        ((TextView)findViewById(R.id.match_text)).setText("以下是最符合的資訊");
			}
		}else {
	        ActionBarUtil.TextUtil(ResultActivity.this, actionBar, "辨識中");
	        pBar.setVisibility(View.VISIBLE);
	        pTextView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			layout_LinearLayout.setVisibility(View.VISIBLE);
			// waits until updata() delivers a result, then shows the list
			new AsyncTask<Void, Integer, Void>() {
				// This only swaps visibility. The adapter itself is set by myHandler on message
				// 15, which updata posts after setting isResult.
				@Override
				protected void onPostExecute(Void result) {
					pBar.setVisibility(View.GONE);
	                pTextView.setVisibility(View.GONE);
	                layout_LinearLayout.setVisibility(View.GONE);
	                listView.setVisibility(View.VISIBLE);
				}
				@Override
				protected Void doInBackground(Void... params) {
					while (!isResult);
					return null;
				}
				@Override
				protected void onProgressUpdate(Integer... progress) {
					pBar.setProgress(progress[0]);
				}
			}.executeOnExecutor(API.LIMIT_ExecutorService);
		}
	}
	
	/**
	 * Must run after setContentView. It fills the view fields that onCreate, myHandler and the
	 * task callbacks rely on.
	 */
	public void onViewInit(){
		listView=(ListView)findViewById(R.id.layout_result_list);
		listView.setOnItemClickListener(onItemClickListener);
		web_item_image=(ImageView)findViewById(R.id.web_item_image);
		layout_LinearLayout=(LinearLayout)findViewById(R.id.layout_LinearLayout);
       	pBar=(ProgressBar)findViewById(R.id.progressBar1);
       	pTextView=(TextView)findViewById(R.id.textView1);
       	listView.setDivider(null);
       	actionBar=getSupportActionBar();
       	ActionBarUtil.LayoutUtil(ResultActivity.this, actionBar);
	}
	
	/**
	 * The Handler is created with the activity on the main thread, so handleMessage can touch
	 * views. Message 15 carries the JSON array text from updata; any other code is ignored.
	 */
	Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.d("test", msg.what+"");
			Log.d("test", msg.obj+"");
			switch (msg.what) {
			case  15:
					String jsonString=(String)msg.obj;
					pBar.setVisibility(View.GONE);
			        pTextView.setVisibility(View.GONE);
			        layout_LinearLayout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					listView.setAdapter(new RecordAdapter(ResultActivity.this, jsonString));
					match_text.setText("以下是最符合的資訊");
					ActionBarUtil.TextUtil(ResultActivity.this, actionBar, "辨識結果");
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button closes this screen.
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A receiver kept from an earlier onResume is registered again after the matching
		// unregister in onPause.
		if (broadcastReceiver==null) {
			broadcastReceiver=new UpdataMessageBroadCast(this);
		}
		IntentFilter intentFilter = new IntentFilter();  
	    intentFilter.addAction("m.calnozo.updata");  
	    intentFilter.addAction("m.calnozo.pop");  
	    registerReceiver(broadcastReceiver, intentFilter); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (broadcastReceiver!=null) {
			unregisterReceiver(broadcastReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This ends the spinning background task when the screen closes before any result arrives.
		isResult = true;
	}

	@Override
	public void updata(String url) {
		isResult = true;
		Message message=new Message();
		message.obj=url;
		message.what=15;
		myHandler.sendMessage(message);
	}

	/**
	 * The static list is shared by all instances in the process, and this class never removes
	 * entries from it. The first completed load of a URI fades in over 100 ms; later loads of the
	 * same URI appear without animation.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 100);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
	
	/**
	 * runOnUiThread lets this be called from any thread. "回首頁" sets the home tab and finishes con.
	 * "前往資訊" is added only when getInfo_show is true, and it does nothing beyond closing the
	 * dialog when MainActivity.mTabHost is null.
	 */
	public void popErrorMessage(final Activity con) {
		con.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder arbBuilder = new AlertDialog.Builder(con); 
	            View v1 = LayoutInflater.from(con).inflate(R.layout.error_result,null);  
	            arbBuilder.setView(v1);
	            arbBuilder.setNegativeButton("回首頁", new DialogInterface.OnClickListener(){
	            	 @Override  
		             public void onClick(DialogInterface dialog, int which) { 
	            		 MainActivity.currentTagString = getString(R.string.home_text);
	            		 con.finish();
		             }
	            });
	            if (DBHelper.createDBHelper(con).getInfo_show()) {
	            	 arbBuilder.setPositiveButton("前往資訊", new DialogInterface.OnClickListener(){  
		            	 @Override  
			             public void onClick(DialogInterface dialog, int which) { 
		            		 if (MainActivity.mTabHost!=null) {
			            		 MainActivity.currentTagString = getString(R.string.info_text);
			            		 con.finish();
		            		 }
			             }
		            });
				}
	            
	            arbBuilder.show();	
			}
		});
	}
	
	@Override
	public void pop(final String popMessage,final String popTitle) {
		if (popMessage.equals("")&&popTitle.equals("")) {
			return;
		}
		if (popTitle.equals(getString(R.string.no_result_text1))) {
			popErrorMessage(ResultActivity.this);
		}else {
			ResultActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder arbBuilder=new AlertDialog.Builder(ResultActivity.this);
				if (!popMessage.equals("")) {
					arbBuilder.setTitle(popMessage);
				}
				arbBuilder.setMessage(popTitle);//setMessage顯示內容
				arbBuilder.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A body containing "恭喜" leaves the screen open on "關閉" and adds "查看",
						// which selects the message tab and finishes. Any other body makes "關閉"
						// finish the activity.
						if (popTitle.indexOf("恭喜")==-1) {
							finish();
						}
					}
				});
				if (popTitle.indexOf("恭喜")!=-1) {
					arbBuilder.setPositiveButton("查看", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.currentTagString = getString(R.string.message_text);
							finish();
						}
					});
				}
				arbBuilder.show();
			}
		});
		}
		
	}
	
	/**
	 * The JSON text is parsed once in the constructor. If parsing fails, jsonArray stays null and
	 * getCount reports zero rows. keyString is the session key read at construction and is sent
	 * with every keep request.
	 */
	class RecordAdapter extends BaseAdapter{
		WeakReference<Context> contextReference;
		LayoutInflater layoutInflater;
		JSONArray jsonArray;
		String keyString;
		DBHelper dbHelper;

		public RecordAdapter(Context context, String string) {
			contextReference=new WeakReference<Context>(context);
			dbHelper=DBHelper.createDBHelper(contextReference.get());
			keyString=UserValues.getInstance(contextReference.get()).getSessionKey();
			layoutInflater=LayoutInflater.from(contextReference.get());
			try {
				jsonArray=new JSONArray(string);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public int getCount() {
			return jsonArray!=null?jsonArray.length():0;
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the element at position is not a JSON object.
			JSONObject jsonObject=null;
			try {
				jsonObject = jsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so row clicks have to use the item itself, as
			// onItemClickListener does.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject jsonObject=(JSONObject)getItem(position);
			if (jsonObject==null) {
				return null;
			}
			ViewTag viewTag;
			// A new row is inflated only when there is no recycled view. Its child views are
			// looked up once and kept in a ViewTag.
			if (convertView==null) {
				convertView=layoutInflater.inflate(R.layout.list_result_item, null);
				viewTag=new ViewTag((ImageView) convertView.findViewById(R.id.activity_googlecards_card_imageview),
						(TextView) convertView.findViewById(R.id.activity_googlecards_card_text),
						(TextView) convertView.findViewById(R.id.activity_googlecards_card_url),
						(TextView) convertView.findViewById(R.id.activity_googlecards_card_text_type),
						(ImageView) convertView.findViewById(R.id.activity_googlecards_card_star_icon));
				convertView.setTag(viewTag);
			}else {
				viewTag=(ViewTag) convertView.getTag();
			}
			try {
				// Clearing first stops a recycled row from showing the previous product's image
				// while loading or when Product_Imgurl is null.
				viewTag.activity_googlecards_card_imageview.setImageBitmap(null);
				String imageURL=null;
				// 若 Json 為 null,則不加載url
				if (!jsonObject.isNull("Product_Imgurl")) {
					imageURL=jsonObject.getString("Product_Imgurl");
				}
				if (imageURL!=null) {
					ImageLoader.getInstance().displayImage(imageURL, viewTag.activity_googlecards_card_imageview, options, animateFirstListener);
				}
				viewTag.activity_googlecards_card_text.setText(jsonObject.getString("Product_Brand")+"\n"+jsonObject.getString("Product_Name"));
				viewTag.activity_googlecards_card_text_type.setText(jsonObject.getString("Product_Type_Name"));
				// Expects a Color.parseColor format such as "#RRGGBB"; a colour it can't read leaves
				// the type without a background.
				try {
					viewTag.activity_googlecards_card_text_type.setBackgroundColor(Color.parseColor(jsonObject.getString("Product_Type_Color")));
				} catch (RuntimeException e) {
					viewTag.activity_googlecards_card_text_type.setBackgroundColor(Color.TRANSPARENT);
				}
				viewTag.activity_googlecards_card_url.setText("\n"+jsonObject.getString("Video_Name"));
				// The star reflects the local Keep table, keyed by Product_ID and tvtype.
				if (dbHelper.isCollect(jsonObject.getString("Product_ID"), tvtype)) {
					viewTag.activity_googlecards_card_star_icon.setImageResource(R.drawable.star);
				}else {
					viewTag.activity_googlecards_card_star_icon.setImageResource(R.drawable.star_noselect);
				}
				// Storing the row's object on the star lets the click listener, which is set once
				// per inflated view, act on whichever product the recycled row now shows.
				viewTag.activity_googlecards_card_star_icon.setTag(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		class ViewTag{
			ImageView activity_googlecards_card_imageview,activity_googlecards_card_star_icon;
			TextView activity_googlecards_card_text,activity_googlecards_card_text_type,activity_googlecards_card_url;
			public ViewTag(ImageView activity_googlecards_card_imageview
					,TextView activity_googlecards_card_text,TextView activity_googlecards_card_url
					,TextView activity_googlecards_card_text_type,ImageView activity_googlecards_card_star_icon) {
				this.activity_googlecards_card_imageview=activity_googlecards_card_imageview;
				this.activity_googlecards_card_star_icon=activity_googlecards_card_star_icon;
				this.activity_googlecards_card_text=activity_googlecards_card_text;
				this.activity_googlecards_card_text_type=activity_googlecards_card_text_type;
				this.activity_googlecards_card_url=activity_googlecards_card_url;
				// The tap reads its data from the view tag rather than from constructor fields,
				// because recycled rows change products.
				this.activity_googlecards_card_star_icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						boolean isKeep;
						JSONObject jsonObject=(JSONObject) view.getTag();
						String idString=null;
						try {
							idString=jsonObject.getString("Product_ID");
							// This changes the JSONObject held by the adapter, so tvtype is stored
							// in the KeepData saved below.
							jsonObject.put("tvtype", tvtype);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The tap toggles the star. A stored product is deleted and the empty star
						// shown; otherwise it is saved and the filled star shown.
						if (dbHelper.isCollect(idString,tvtype)) {
							activity_googlecards_card_star_icon.setImageResource(R.drawable.star_noselect);
							dbHelper.deleteKeep(idString,tvtype);
							isKeep=false;
						}else {
							activity_googlecards_card_star_icon.setImageResource(R.drawable.star);
							isKeep=true;
							dbHelper.SaveValue("Keep", new KeepData(jsonObject));
							//收藏成功
							AlertDialog.Builder builder=new AlertDialog.Builder(ResultActivity.this);
							TextView textView=new TextView(ResultActivity.this);
							textView.setText("收藏成功");
							textView.setTextSize(20);
							textView.setPadding(40, 40, 40, 40);
							textView.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
							textView.setGravity(Gravity.CENTER);
							builder.setView(textView);
							// The confirmation dismisses itself after 1500 ms, using a Handler on
							// the main thread.
							final Dialog dialog=builder.show();
					         Handler handler=new Handler();
							handler.postDelayed(new Runnable() {
						         public void run() {  
						             dialog.dismiss();  
						         }  
						         }, 1500); 
						}
						// Both callbacks are empty, so the server's answer never changes the star
						// or the local table.
						API.keepAPI(new BaseHttpResp() {
							@Override
							public void onHttpRespSuccess(String response) {
							}
							@Override
							public void onHttpRespFailure(String response) {
							}
						}, idString, keyString,isKeep);
					}
				});
			}
		}
		
	}
	
}
