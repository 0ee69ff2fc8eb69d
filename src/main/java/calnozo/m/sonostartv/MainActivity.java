/*
 * Hosts the app's tab screen. onCreate shows a progress dialog, adds the home tab at once and
 * requests home-page data. Whether that request succeeds or fails, its callback fetches push data,
 * creates the MainHandler and adds the other tabs through setView. getPush saves push results
 * through DBHelper and sends them as "m.calnozo.updata" and "m.calnozo.pop" intents, which the
 * receiver registered in onStart listens for. SHOW_COUNT messages, posted from setView, pop and
 * onResume, reselect the remembered tab and refresh the unread badges. The title and visibility of
 * the action-bar delete item follow the selected tab and the fragment's delete mode.
 */
package calnozo.m.sonostartv;

import Task.API;
import Task.BaseHttpResp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.renvanix.ui.ActionBarUtil;
import org.renvanix.ui.BadgeView;

import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.MessageData;
import calnozo.m.sonostartv.database.RecordData;
import calnozo.m.sonostartv.database.TicketData;
import calnozo.m.sonostartv.database.UserValues;
import calnozo.m.sonostartv.database.Value;
import calnozo.m.sonostartv.mainfragment.HomePageFragment;
import calnozo.m.sonostartv.mainfragment.ImageLoadFragment;
import calnozo.m.sonostartv.mainfragment.InfoFragment;
import calnozo.m.sonostartv.mainfragment.KeepFragment;
import calnozo.m.sonostartv.mainfragment.MessageFragment;
import calnozo.m.sonostartv.mainfragment.RecordFragment;

import updata.m.UpdataInterface;
import updata.m.UpdataMessageBroadCast;

public class MainActivity extends ActionBarActivity implements UpdataInterface,
		TabHost.OnTabChangeListener {

	/**
	 * Default tvtype, used whenever the launching intent has no "tvtype" extra; it goes to the
	 * home-page request and to every tab fragment's bundle.
	 */
	public static final String TVTYPE = "TV999";

	/**
	 * Handler message codes: SHOW_COUNT reselects the current tab and refreshes the badges, and
	 * UPDATE calls updata(null) on the fragment carried in msg.obj.
	 */
	public final static int SHOW_COUNT = 10;
	public final static int UPDATE = 11;

	/**
	 * Static and reassigned on every onCreate; the popErrorMessage buttons and the handler use it
	 * to switch tabs.
	 */
	public static FragmentTabHost mTabHost = null;

	String updatetime = "";
	String tvTypeString = null;
	DBHelper dbHelper;
	ActionBar actionBar;

	BadgeView messageBadgeView;
	BadgeView recordBadgeView;

	BroadcastReceiver broadcastReceiver;
	/**
	 * Tag of the last selected tab, kept static so a new instance of the activity reselects it on
	 * SHOW_COUNT; tags are tab label strings, so this starting value has to equal
	 * getString(R.string.home_text) for the home tab to be found.
	 */
	public static String currentTagString = "首頁";
	/**
	 * Stays null until the home-page request returns, so pop, updata and onResume check it before
	 * posting.
	 */
	private MainHandler handler;

	public static boolean isInfoShow = false;

	UserValues userValues;

	BaseHttpResp httpResp = new BaseHttpResp() {

		@Override
		public void onHttpRespSuccess(String response) {

			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response);
				userValues.setLoginData(jsonObject.getString("sessionkey"),
						jsonObject.getString("userid"));
			} catch (JSONException e) {
				TextView contentTextView = new TextView(MainActivity.this);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				contentTextView.setGravity(Gravity.CENTER);
				contentTextView.setLayoutParams(layoutParams);
				setContentView(contentTextView);
				e.printStackTrace();
			}

		}

		@Override
		public void onHttpRespFailure(String response) {
			Log.d("HttpTask", response);

		}
	};
	/**
	 * True from onStart until onPause; pop shows dialogs only while it is set.
	 */
	boolean isActivity = false;
	private int count = 0;

	/**
	 * Replaced by each showProgress call, so dismissProgress closes only the most recent dialog.
	 */
	protected ProgressDialog FragmentDialog;

	/**
	 * Catching BadTokenException keeps the call from crashing when the window can't host the
	 * dialog yet; the dialog is then made non-cancelable, so only dismissProgress closes it.
	 */
	public void showProgress() {
		FragmentDialog = new ProgressDialog(MainActivity.this);
		FragmentDialog.setMessage("請稍後");
		try {
			FragmentDialog.show();
		} catch (WindowManager.BadTokenException e) {

		}
		FragmentDialog.setCancelable(false);
	}

	public void dismissProgress() {
		if (FragmentDialog != null && FragmentDialog.isShowing())
			FragmentDialog.dismiss();
	}

	/**
	 * Requests pending push data with the stored session key. Messages from PushMsgList are saved
	 * in one batch, then a pop broadcast carries their count. Each PushRecList record saves its
	 * tickets and sends a pop broadcast, then updates the record and broadcasts its match data.
	 * Any JSON error skips every entry that has not been handled yet, because one catch wraps all
	 * the steps.
	 */
	public void getPush(final Context context) {
		API.GetPushData(UserValues.getInstance(context).getSessionKey(),
				new BaseHttpResp() {

					@Override
					public void onHttpRespSuccess(String response) {

						final DBHelper dbHelper = DBHelper.createDBHelper(context);
						
						Log.d("baidu", response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							JSONArray jsonArray = null;
							JSONArray PushMsgList = null;
							// A missing or JSON-null key leaves the list null, and its section is
							// skipped; an empty PushMsgList is skipped by the length check, and an
							// empty PushRecList runs no iterations.
							if (jsonObject.isNull("PushRecList")) {
								jsonArray = null;
							} else {
								jsonArray = jsonObject
										.getJSONArray("PushRecList");
							}
							if (jsonObject.isNull("PushMsgList")) {
								PushMsgList = null;
							} else {
								PushMsgList = jsonObject
										.getJSONArray("PushMsgList");
							}
							if (PushMsgList != null) {
								if (PushMsgList.length() > 0) {
									List<Value> messageDatas = new ArrayList<Value>();
									String[] title = new String[PushMsgList
											.length()];
									String[] message = new String[PushMsgList
											.length()];
									for (int j = 0; j < PushMsgList.length(); j++) {
										MessageData messageData = new MessageData(
												PushMsgList.getJSONObject(j));
										messageDatas.add(messageData);
										title[j] = messageData
												.getMessageTitle();
										message[j] = messageData
												.getMessageContent();
									}
									// Saved before the broadcast, so a receiver that reads the
									// database finds the new messages.
									dbHelper.SaveValue("Messaage", messageDatas);
									Intent intent2 = new Intent("m.calnozo.pop");
									intent2.putExtra("count",
											PushMsgList.length());
									// A read flag of 0 marks messages as unseen for the badge
									// logic; opening the message tab sets it back to 1.
									UserValues.getInstance(context).setMessageRead(
											0);
									dbHelper.sendBroadCast(intent2);
								}
							}
							if (jsonArray != null) {
								// One intent is reused for all records; putExtra overwrites
								// "result", so each send carries only the current record's match
								// data.
								Intent intent = new Intent("m.calnozo.updata");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject pushRecListObject = jsonArray
											.getJSONObject(i);
									RecordData recordData = new RecordData(
											pushRecListObject, null, null, null);
									// getJSONArray throws when a record has no "ticket" key, which
									// ends the loop through the outer catch.
									JSONArray ticketArray = pushRecListObject
											.getJSONArray("ticket");
									
									if(ticketArray.length()>0)
									{
										List<Value> messageDatas = new ArrayList<Value>();
										String[] title = new String[ticketArray
												.length()];
										String[] message = new String[ticketArray
												.length()];
										for (int j = 0; j < ticketArray.length(); j++) {
											TicketData messageData = new TicketData(ticketArray
													.getJSONObject(j));
											messageDatas.add(messageData);
											title[j] = "";
											// Titles are left empty and each message names the
											// ticket's activity; the two arrays stay
											// index-aligned, so three tickets give three titles
											// and three messages.
											message[j] = "恭喜您成功拍到活動畫面\n獲得"+messageData.get_activity_name()+"趕快前往訊息查看吧！";
										}
										dbHelper.SaveValue("Ticket", messageDatas);
										Intent intent2 = new Intent("m.calnozo.pop");
										intent2.putExtra("title", title);
										intent2.putExtra("message", message);
										UserValues.getInstance(context).setMessageRead(
												0);
										dbHelper.sendBroadCast(intent2);
									}
									
									
									
									// Clearing the record read flag lets SHOW_COUNT show the
									// record badge again.
									UserValues.getInstance(context).setRecordRead(0);
									dbHelper.UpdataValue("Record", recordData);
									intent.putExtra("result",
											recordData.getMatchdata());
									dbHelper.sendBroadCast(intent);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onHttpRespFailure(String response) {
						Log.d("baidu", response);
					}
				});
	}

	/**
	 * The home tab is added synchronously; the remaining tabs wait for the network callback, so
	 * setView runs after the response has gone to getHomePageJsonObject, and its getInfo_show and
	 * getInfo_url reads follow that call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		setContentView(R.layout.main_table);

		showProgress();
		dbHelper = DBHelper.createDBHelper(this);
		userValues = UserValues.getInstance(this);
		final String homeTvType = getIntent().getStringExtra("tvtype") == null ? TVTYPE
				: getIntent().getStringExtra("tvtype");
		// The stored update time for this tvtype is sent with the request.
		updatetime = dbHelper.getUpdateTime(homeTvType);
		// Both callbacks create the handler before setView, because setView ends by posting
		// SHOW_COUNT to it; the failure path skips getHomePageJsonObject.
		API.HomeGetPic(new BaseHttpResp() {

			@Override
			public void onHttpRespSuccess(String response) {
				getPush(MainActivity.this);
				handler = new MainHandler();
				dbHelper.getHomePageJsonObject(homeTvType, response);
				setView();
				dismissProgress();
			}

			@Override
			public void onHttpRespFailure(String response) {
				getPush(MainActivity.this);
				handler = new MainHandler();
				setView();
				dismissProgress();

			}
		}, homeTvType, updatetime);

		// setView adds its tabs to this host, so it has to be set up with the fragment manager and
		// container before the callback runs.
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, this.getSupportFragmentManager(), R.id.realtabcontent);

		actionBar = getSupportActionBar();
		ActionBarUtil.LayoutUtil(this, actionBar);

		if (actionBar != null) {
			ActionBarUtil.TextUtil(this, actionBar, getString(R.string.home_title));
		}

		String tvTypeString;
		if (getIntent().getStringExtra("tvtype") == null) {
			tvTypeString = TVTYPE;
		} else {
			tvTypeString = getIntent().getStringExtra("tvtype");
		}

		Bundle bundle = new Bundle();
		bundle.putString("tvtype", tvTypeString);
		View homeView;
		homeView = getIndicatorView(R.string.home_text, R.layout.home_page_tabwd);
		mTabHost.addTab(
				mTabHost.newTabSpec(getString(R.string.home_text))
						.setIndicator(homeView), HomePageFragment.class, bundle);

		
		// When no push key is stored, LoginService is started; onDestroy stops it.
		if (userValues.getBaiduKey() == null) {
			Intent intent = new Intent(this, LoginService.class);
			startService(intent);
		}
		// resumeWork is called only when there is no session key.
		if (userValues.getSessionKey() == null) {
			Log.d("MainActivity", " userValues == null");
			PushManager.resumeWork(getApplicationContext());
		} else {
			Log.d("MainActivity", userValues.getSessionKey());
		}
		if (userValues.getBaiduKey() == null) {
			Log.d("MainActivity", " BaiduKey == null");
		}

	}

	/**
	 * Adds the info tab only when the database says to show it, then the message, keep and record
	 * tabs in that order, all sharing one bundle. The message and record indicators get BadgeViews
	 * attached to their R.id.bag views. Tab tags are the label strings, and the rest of the class
	 * compares against them.
	 */
	public void setView() {
		String s;
		if (getIntent().getStringExtra("tvtype") == null) {
			s = TVTYPE;
		} else {
			s = getIntent().getStringExtra("tvtype");
		}

		Bundle bundle1 = new Bundle();
		bundle1.putString("tvtype", s);
		// The info tab is the only one that gets "info_url", and it also gets the "tvtype" value
		// put in the shared bundle.
		if (dbHelper.getInfo_show())
		{
			View infoView;
			infoView = getIndicatorView(R.string.info_text, R.layout.info_tabwd);
			bundle1.putString("info_url", dbHelper.getInfo_url());
			mTabHost.addTab(
					mTabHost.newTabSpec(getString(R.string.info_text)).setIndicator(
							infoView), InfoFragment.class, bundle1);
		}
		View messageView;
		messageView = getIndicatorView(R.string.message_text,
				R.layout.message_tabwd);
		messageBadgeView = new BadgeView(this,
				messageView.findViewById(R.id.bag));
		mTabHost.addTab(
				mTabHost.newTabSpec(getString(R.string.message_text)).setIndicator(
						messageView), MessageFragment.class, bundle1);

		View keepView;
		keepView = getIndicatorView(R.string.keep_text, R.layout.favorites_tabwd);
		mTabHost.addTab(
				mTabHost.newTabSpec(getString(R.string.keep_text)).setIndicator(
						keepView), KeepFragment.class, bundle1);

		View recordView;
		recordView = getIndicatorView(R.string.record_text, R.layout.backup_tabwd);
		recordBadgeView = new BadgeView(this,
				recordView.findViewById(R.id.bag));
		mTabHost.addTab(
				mTabHost.newTabSpec(getString(R.string.record_text)).setIndicator(
						recordView), RecordFragment.class, bundle1);

		mTabHost.setOnTabChangedListener(this);
		// The tabs now exist, so the handler can reselect currentTagString even when it names one
		// of them.
		handler.sendEmptyMessage(SHOW_COUNT);
	}

	/**
	 * Returns true before any tabs exist. The Up button finishes the activity on the home tab,
	 * steps the InfoFragment back one page on the info tab, and otherwise switches to the home
	 * tab. The delete item runs loadJavaScript on the info tab; on an ImageLoadFragment it enters
	 * delete mode, or leaves it and redraws the views, and changes the item's title to match.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		System.gc();

		if (mTabHost == null) {
			return true;
		}
		switch (item.getItemId()) {

		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			if (mTabHost.getCurrentTabTag().equals(
					getString(R.string.home_text))) {
				finish();
			} else if (mTabHost.getCurrentTabTag().equals(
					getString(R.string.info_text))) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(
						mTabHost.getCurrentTabTag());
				if (fragment instanceof InfoFragment) {
					InfoFragment infoFragment = (InfoFragment) fragment;
					infoFragment.lastPage();
				}
			} else

			{
				mTabHost.setCurrentTabByTag(getString(R.string.home_text));

			}

			return true;

		case R.id.action_delete:

			Fragment fragment = getSupportFragmentManager().findFragmentByTag(
					mTabHost.getCurrentTabTag());
			if (mTabHost.getCurrentTabTag().equals(getString(R.string.info_text))) {
				if (fragment instanceof InfoFragment) {
					InfoFragment infoFragment = (InfoFragment) fragment;
					infoFragment.loadJavaScript();
				}
			} else {
				// Tabs whose fragment is not an ImageLoadFragment ignore the item.
				if (fragment instanceof ImageLoadFragment) {
					if (!((ImageLoadFragment) fragment).isDelete()) {
						((ImageLoadFragment) fragment).deleteInit();
						deleteItem.setTitle(getString(R.string.com_text));
					} else {
						((ImageLoadFragment) fragment).setDeleteStatus(false);
						((ImageLoadFragment) fragment).views();
						deleteItem.setTitle("編輯");
					}
				}

			}
			return true;
		}
		return false;
	}

	/**
	 * Lets a fragment leave delete mode and restore the item title; it does nothing before the
	 * menu exists, and nothing when the current fragment is not an ImageLoadFragment.
	 */
	public void setItemName() {

		if (deleteItem != null) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(
					mTabHost.getCurrentTabTag());
			if (fragment instanceof ImageLoadFragment) {
				((ImageLoadFragment) fragment).setDeleteStatus(false);
				deleteItem.setTitle("編輯");
			}
		}
	}

	/**
	 * Null until onCreateOptionsMenu runs; setItemName and setItemShow check for that.
	 */
	MenuItem deleteItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_delete, menu);
		// Starts hidden; onTabChanged and setItemShow set its visibility later.
		deleteItem = menu.findItem(R.id.action_delete);
		deleteItem.setVisible(false);
		return true;
	}

	/**
	 * Forwards only when the current fragment also implements UpdataInterface and the handler
	 * exists. The call is posted through the handler, so the fragment's updata(null) runs later on
	 * the handler's looper; the url argument is not passed on.
	 */
	@Override
	public void updata(String url) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				mTabHost.getCurrentTabTag());
		if (fragment instanceof UpdataInterface) {

			if (handler != null) {

				Message msg = handler.obtainMessage();
				msg.obj = fragment;
				msg.what = UPDATE;
				msg.sendToTarget();

			}
		}

	}

	// TabLabel
	private View getIndicatorView(int name, int layoutId) {
		// The layout must contain an R.id.tabText TextView; name is a string resource id.
		View v = getLayoutInflater().inflate(layoutId, null);
		TextView tv = ((TextView) v.findViewById(R.id.tabText));
		tv.setText(name);
		return v;
	}

	private View getIndicatorView(String name, int layoutId) {
		View v = getLayoutInflater().inflate(layoutId, null);
		TextView tv = ((TextView) v.findViewById(R.id.tabText));
		tv.setText(name);
		return v;
	}

	private View getIndicatorView(int name, int layoutId, BadgeView view) {
		View v = getLayoutInflater().inflate(layoutId, null);
		TextView tv = ((TextView) v.findViewById(R.id.tabText));
		new BadgeView(MainActivity.this, v.findViewById(R.id.bag));
		tv.setText(name);
		return v;
	}

	private View getIndicatorView(String name, int layoutId, BadgeView view) {
		View v = getLayoutInflater().inflate(layoutId, null);
		TextView tv = ((TextView) v.findViewById(R.id.tabText));
		messageBadgeView = new BadgeView(MainActivity.this,
				v.findViewById(R.id.bag));
		tv.setText(name);
		return v;
	}

	/**
	 * Posts SHOW_COUNT first, so the badges refresh even when no dialog follows. It returns when
	 * both strings are empty. While the activity is visible, a title equal to no_result_text1
	 * opens the error dialog; otherwise popMessage becomes the dialog title when it is non-empty,
	 * and popTitle becomes the body.
	 */
	@Override
	public void pop(String popMessage, String popTitle) {

		if (handler != null)
			handler.sendEmptyMessage(SHOW_COUNT);

		if (popMessage.equals("") && popTitle.equals("")) {

			return;
		}

		if (isActivity) {
			if (popTitle.equals(getString(R.string.no_result_text1))) {
				popErrorMessage(this);
			} else {
				AlertDialog.Builder arbBuilder = new AlertDialog.Builder(this);
				if (!popMessage.equals("")) {
					arbBuilder.setTitle(popMessage);
				}
				arbBuilder.setMessage(popTitle);
				arbBuilder.setNegativeButton("關閉", null);
				arbBuilder.show();
			}
		}

	}

	/**
	 * Runs on the UI thread through runOnUiThread, so any thread can call it. Each button switches
	 * tabs only when a fragment with that tag exists; for example, no info fragment has been
	 * created when the info tab was never added or never shown.
	 */
	public void popErrorMessage(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder arbBuilder = new AlertDialog.Builder(activity);
				View v1 = LayoutInflater.from(activity).inflate(
						R.layout.error_result, null);
				arbBuilder.setView(v1);

				arbBuilder.setNegativeButton("回首頁",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								if (getSupportFragmentManager()
										.findFragmentByTag(
												getString(R.string.home_text)) != null)
									mTabHost.setCurrentTabByTag(getString(R.string.home_text));
							}
						});

				arbBuilder.setPositiveButton("前往資訊",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								if (getSupportFragmentManager()
										.findFragmentByTag(
												getString(R.string.info_text)) != null)
									mTabHost.setCurrentTabByTag(getString(R.string.info_text));

							}
						});
				arbBuilder.show();

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to the foreground reselects the saved tab and refreshes the badges.
		if (handler != null)
			handler.sendEmptyMessage(SHOW_COUNT);
	}

	@Override
	public void onStart() {
		super.onStart();
		isActivity = true;
		// Registered once, on the first start; onDestroy unregisters it.
		if (broadcastReceiver == null) {
			broadcastReceiver = new UpdataMessageBroadCast(this);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("m.calnozo.updata");
			intentFilter.addAction("m.calnozo.pop");
			registerReceiver(broadcastReceiver, intentFilter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared so that pop skips its dialogs while the activity is not in the foreground.
		isActivity = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		stopService(new Intent(this, LoginService.class));
	}

	/**
	 * Bound to the looper of the thread that constructs it, the network callback in onCreate;
	 * handleMessage does all tab switching and badge updates.
	 */
	private class MainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SHOW_COUNT:
				try {

					// Any exception while selecting the tab or calling showHome is ignored, so the
					// badge refresh below still runs.
					if (mTabHost != null) {
						mTabHost.setCurrentTabByTag(currentTagString);
						Fragment fragment = getSupportFragmentManager()
								.findFragmentByTag(currentTagString);
						if (fragment instanceof HomePageFragment) {
							HomePageFragment home = (HomePageFragment) fragment;
							home.showHome();
						}
					}

				} catch (Exception e) {
				}
				// A badge is shown only when its read flag is 0 and the count is positive; for
				// example, a flag of 0 with 3 unread messages shows "3", and a count of 0 leaves
				// the badge as it was.
				if (UserValues.getInstance(MainActivity.this).getMessage() == 0) {

					int count = dbHelper.getALLUnReadMessage();
					if (messageBadgeView != null && count > 0) {
						messageBadgeView.setText(count + "");
						messageBadgeView.show();

					}
				}
				if (UserValues.getInstance(MainActivity.this).getRecordRead() == 0) {
					int count = dbHelper.getUnReadRecord();
					if (recordBadgeView != null && count > 0) {
						recordBadgeView.setText(count + "");
						recordBadgeView.show();

					}
				}

				break;
			case UPDATE:
				// msg.obj is the fragment captured in updata; clearing it afterwards drops the
				// message's reference to it.
				UpdataInterface target = (UpdataInterface) msg.obj;
				target.updata(null);
				msg.obj = null;
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Lets fragments show or hide the delete item; it does nothing before the menu is created.
	 */
	public void setItemShow(boolean isshow) {
		if (deleteItem != null) {
			deleteItem.setVisible(isshow);
		}
	}

	/**
	 * Saves the tag for later reselection. Opening the message or record tab sets its read flag to
	 * 1 and hides its badge. The delete item is shown with its edit title on the message, keep and
	 * record tabs, and hidden on the others. The action-bar title is the home title on the home
	 * tab and the tab label everywhere else.
	 */
	@Override
	public void onTabChanged(String tabId) {
		Log.d("tabChange", tabId);
		currentTagString = tabId;
		System.gc();

		if (tabId.equals(getString(R.string.message_text))) {

			// With the record flag at 1, SHOW_COUNT skips that badge until getPush sets the flag
			// back to 0.
			UserValues.getInstance(this).setMessageRead(1);
			messageBadgeView.hide();

		}

		if (tabId.equals(getString(R.string.record_text))) {

			UserValues.getInstance(this).setRecordRead(1);
			recordBadgeView.hide();
		}

		if (tabId.equals(getString(R.string.info_text))) {

			deleteItem.setVisible(false);
			deleteItem.setTitle("收藏");
		} else if (tabId.equals(getString(R.string.message_text))
				|| tabId.equals(getString(R.string.keep_text))
				|| tabId.equals(getString(R.string.record_text))) {

			// Switching tabs ends delete mode, so the item's title can be reset without going out
			// of step with the fragment.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(
					mTabHost.getCurrentTabTag());
			if (fragment instanceof ImageLoadFragment) {
				((ImageLoadFragment) fragment).setDeleteStatus(false);
			}
			deleteItem.setTitle("編輯");
			deleteItem.setVisible(true);

		} else {
			deleteItem.setVisible(false);
		}
		if (actionBar != null) {

			if (tabId.equals(getString(R.string.home_text))) {

				ActionBarUtil.TextUtil(this, actionBar, getString(R.string.home_title));

			} else {
				ActionBarUtil.TextUtil(this, actionBar, tabId);

			}
		}

	}

}
