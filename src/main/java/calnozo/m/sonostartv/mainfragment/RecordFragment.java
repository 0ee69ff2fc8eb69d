/*
 * Lists the stored records for the "tvtype" fragment argument in one of two modes. In browsing
 * mode, unread rows carry an "N" badge, and a tap marks the record read, saves it and opens
 * ResultActivity with its jpeg, tvtype and matchdata. In delete mode, each row has a checkbox
 * whose state is kept per position through setCheck, and a click on the delete text removes every
 * checked record. Both modes query the database afresh, reuse row views through a ViewHolder kept
 * in the view tag, and show the thumbnail from the record's jpeg path. As an UpdataInterface, it
 * answers update broadcasts by calling the inherited views(), ignoring the passed string.
 */
package calnozo.m.sonostartv.mainfragment;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.renvanix.ui.BadgeView;

import calnozo.m.sonostartv.R;
import calnozo.m.sonostartv.ResultActivity;
import calnozo.m.sonostartv.database.RecordData;
import calnozo.m.sonostartv.database.Value;

import updata.m.UpdataInterface;

public class RecordFragment extends ImageLoadFragment implements UpdataInterface {
	BroadcastReceiver broadcastReceiver;

	@Override
	public void init() {
		adapter = null;
		// The list is read once here, and getView indexes this captured list directly, so the rows
		// shown stay fixed until init runs again.
		List<RecordData> recordDatas = dbHelper.getRecordData(getArguments()
				.getString("tvtype"));
		adapter = new DataAdapter<RecordData>(recordDatas, getActivity()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				// A new row is inflated and its views looked up only when there is no recycled
				// view; the holder goes into the tag so recycled rows skip findViewById.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_record_item,
							null);
					viewHolder = new ViewHolder(
							(ImageView) convertView
									.findViewById(R.id.activity_googlecards_card_imageview),
							(TextView) convertView
									.findViewById(R.id.activity_googlecards_card_text),
							(TextView) convertView
									.findViewById(R.id.activity_googlecards_card_url),
							(TextView) convertView
									.findViewById(R.id.activity_time),
							new BadgeView(getActivity(), convertView
									.findViewById(R.id.bag)));
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				RecordData recordData = recordDatas.get(position);
				ImageLoader.getInstance().displayImage(
						"file:///" + recordData.getJpeg(),
						viewHolder.activity_googlecards_card_imageview,
						options, animateFirstListener);
				viewHolder.activity_googlecards_card_text.setText(recordData
						.getvideoprogram());

				// Name and time are set as hints, not text, so they show in hint style while each
				// TextView holds no text.
				viewHolder.activity_googlecards_card_url.setHint(recordData
						.getvideoname());
				viewHolder.activity_time.setHint(recordData.getRecvTime());
				// The else branch hides the badge because a recycled row may still show the badge
				// of an earlier unread record.
				if (recordData.isUnread()) {
					viewHolder.badgeView.setText("N");
					viewHolder.badgeView.show();
				} else {
					viewHolder.badgeView.hide();
				}
				return convertView;
			}

			class ViewHolder {
				public ViewHolder(ImageView activity_googlecards_card_imageview,
						TextView activity_googlecards_card_text,
						TextView activity_googlecards_card_url,
						TextView activity_time, BadgeView badgeView) {
					this.badgeView = badgeView;
					this.activity_time = activity_time;
					this.activity_googlecards_card_imageview = activity_googlecards_card_imageview;
					this.activity_googlecards_card_text = activity_googlecards_card_text;
					this.activity_googlecards_card_url = activity_googlecards_card_url;
				}

				BadgeView badgeView;
				TextView activity_googlecards_card_text;
				TextView activity_googlecards_card_url;
				ImageView activity_googlecards_card_imageview;
				TextView activity_time;
			}
		};
		onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), ResultActivity.class);
				// The item is taken from the list view's current adapter, not the captured list,
				// so it follows whichever adapter is attached when the tap happens.
				RecordData recordData = (RecordData) parent
						.getAdapter().getItem(position);
				// The read flag is written to the "Record" table before ResultActivity starts, so
				// a list rebuilt from the database no longer badges this record.
				recordData.setRead(1);
				dbHelper.UpdataValue("Record", recordData);
				intent.putExtra("jpeg", recordData.getJpeg());
				intent.putExtra("tvtype", recordData.getTvtype());
				intent.putExtra("matchdata", recordData.getMatchdata());
				getActivity().startActivity(intent);
				// Calling updata with an empty string only triggers views() after the record was
				// saved as read.
				updata("");
			}
		};
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void updata(String url) {
		views();
	}

	@Override
	public void pop(String popMessage, String popTitle) {
		// Logs only when at least one argument is non-empty, so the pop("", "") sent for a
		// message-count broadcast logs nothing; a null popMessage would throw at equals.
		if (!popMessage.equals("") || !popTitle.equals("")) {
			Log.d("Message-test", popTitle);
		}
	}

	@Override
	public void deleteInit() {
		adapter = null;
		// Delete mode runs the same query as init, so positions here match the rows of the normal
		// list at the time it was built.
		List<RecordData> recordDatas = dbHelper.getRecordData(getArguments()
				.getString("tvtype"));
		adapter = new DataAdapter<RecordData>(recordDatas, getActivity()) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_delete_item,
							null);
					viewHolder = new ViewHolder(
							(ImageView) convertView
									.findViewById(R.id.activity_googlecards_card_imageview),
							(TextView) convertView
									.findViewById(R.id.activity_googlecards_card_text),
							(TextView) convertView
									.findViewById(R.id.activity_googlecards_card_url),
							(TextView) convertView
									.findViewById(R.id.activity_time),
							(CheckBox) convertView
									.findViewById(R.id.delete_selete));
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				// The position goes into the tag before setChecked because setChecked on a
				// recycled row can fire the shared listener, which reads this tag to know which
				// position to update.
				viewHolder.delete_select.setTag(position);
				// The checked state is read back from the inherited sparse map by position, so a
				// recycled checkbox shows its new row's state and not the old one's.
				viewHolder.delete_select.setChecked(sparse.get(position));
				RecordData recordData = recordDatas.get(position);
				ImageLoader.getInstance().displayImage(
						"file:///" + recordData.getJpeg(),
						viewHolder.activity_googlecards_card_imageview,
						options, animateFirstListener);
				viewHolder.activity_googlecards_card_text.setText(recordData
						.getvideoprogram());

				viewHolder.activity_googlecards_card_url.setHint(recordData
						.getvideoname());
				viewHolder.activity_time.setHint(recordData.getRecvTime());
				return convertView;
			}

			class ViewHolder {
				public ViewHolder(ImageView activity_googlecards_card_imageview,
						TextView activity_googlecards_card_text,
						TextView activity_googlecards_card_url,
						TextView activity_time, CheckBox delete_select) {
					this.activity_time = activity_time;
					this.activity_googlecards_card_imageview = activity_googlecards_card_imageview;
					this.activity_googlecards_card_text = activity_googlecards_card_text;
					this.activity_googlecards_card_url = activity_googlecards_card_url;
					this.delete_select = delete_select;
					// Every row's checkbox shares one listener, which tells rows apart only
					// through the position tag.
					this.delete_select
							.setOnCheckedChangeListener(onCheckedChangeListener);
				}

				CheckBox delete_select;
				TextView activity_googlecards_card_text;
				TextView activity_googlecards_card_url;
				ImageView activity_googlecards_card_imageview;
				TextView activity_time;
			}

			// This field is set when the adapter object is created, before any getView call builds
			// a ViewHolder, so the constructor never receives a null listener.
			CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					int id = (Integer) buttonView.getTag();
					setCheck(id, isChecked);
				}
			};

		};
		// Taps on a row do nothing in delete mode; only the checkbox changes what is selected.
		onItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}

		};

		deleteTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each adapter position is checked and each selected item deleted from "Record",
				// then views() runs; every position read here must hold a Boolean in the adapter's
				// sparse array, or the unboxing cast fails.
				for (int i = 0; i < adapter.getCount(); i++) {
					if ((Boolean) adapter.getSparseArray().get(i)) {
						dbHelper.deleteValue("Record",
								(Value) adapter.getItem(i));
					}
				}
				views();
			}
		});
		// The base deleteInit is called last, after this method has replaced adapter,
		// onItemClickListener and the delete click handler.
		super.deleteInit();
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

}
