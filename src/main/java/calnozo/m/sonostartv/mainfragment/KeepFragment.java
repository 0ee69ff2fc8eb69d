/*
 * Lists the kept products for one tvtype from the database and lets the user open or delete them.
 * init fills the adapter with the records getKeepData returns for the "tvtype" argument, and it
 * opens a tapped item's URL in SubWebViewActivity. deleteInit reloads the same records into a
 * checkbox list and records each box's state through setCheck. When the delete button is pressed,
 * it removes every checked row from "Keep" and then calls views(). At the end, deleteInit hands
 * over to the parent's deleteInit.
 */
package calnozo.m.sonostartv.mainfragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import calnozo.m.sonostartv.R;
import calnozo.m.sonostartv.SubWebViewActivity;
import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.KeepData;
import calnozo.m.sonostartv.database.Value;

public class KeepFragment extends ImageLoadFragment {


    /**
     * 初始化資料
     */
    @Override
    public void init() {
        // The fragment needs arguments, and their "tvtype" string picks which kept records are
        // listed.
        List<KeepData> keepDatas = DBHelper.createDBHelper(getActivity()).getKeepData(getArguments().getString("tvtype"));
        adapter = new DataAdapter<KeepData>(keepDatas, getActivity()) {
            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                ViewHolder holder = null;
                // Rows are recycled: a new row is inflated and its ViewHolder stored as the tag
                // only when no view is passed in; otherwise the stored holder is reused.
                if (view == null) {
                    //找布局
                    view = inflater.inflate(R.layout.list_message_item, null);
                    //存控件
                    holder = new ViewHolder((ImageView) view.findViewById(R.id.activity_googlecards_card_imageview), (TextView) view.findViewById(R.id.activity_googlecards_card_text), (TextView) view.findViewById(R.id.activity_googlecards_card_text_type), (TextView) view.findViewById(R.id.activity_googlecards_card_url), (TextView) view.findViewById(R.id.activity_googlecards_card_time), (RelativeLayout) view.findViewById(R.id.activity_googlecards_ticket_relativeLayout));
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                //找資料源
                KeepData keepData = recordDatas.get(position);
                //對View的回饋


                holder.relativeLayout.setVisibility(View.VISIBLE);

                ImageLoader.getInstance().displayImage(keepData.getJpegURL(), holder.activity_googlecards_card_imageview, options, animateFirstListener);
                // Brand and item name are shown on two lines of the same text view.
                holder.activity_googlecards_card_text.setText(keepData.getItemBrand()
                        + "\n" + keepData.getItemname());
                holder.activity_googlecards_card_text_type.setText(keepData.getItemType());
                // A colour that Color.parseColor can't read leaves the type without a background.
                try {
                    // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", so a stored
                    // "#FF0000" shows a red background behind the type.
                    holder.activity_googlecards_card_text_type.setBackgroundColor(Color.parseColor(keepData.getItemColor()));
                } catch (RuntimeException e) {
                    holder.activity_googlecards_card_text_type.setBackgroundColor(Color.TRANSPARENT);
                }
                // The receive time is set as the hint, not the text, so it appears in hint styling
                // while the view's text stays empty.
                holder.activity_googlecards_card_time.setHint(keepData.getRecvTime());

                return view;
            }

            // Holds a row's views so findViewById runs only once per inflated row rather than on
            // every bind.
            class ViewHolder {
                ImageView activity_googlecards_card_imageview;
                TextView activity_googlecards_card_text;
                TextView activity_googlecards_card_text_type;
                TextView activity_googlecards_card_url;
                TextView activity_googlecards_card_time;
                RelativeLayout relativeLayout;

                public ViewHolder(ImageView activity_googlecards_card_imageview, TextView activity_googlecards_card_text, TextView activity_googlecards_card_text_type, TextView activity_googlecards_card_url, TextView activity_googlecards_card_time, RelativeLayout relativeLayout) {
                    this.activity_googlecards_card_text_type = activity_googlecards_card_text_type;
                    this.activity_googlecards_card_imageview = activity_googlecards_card_imageview;
                    this.activity_googlecards_card_text = activity_googlecards_card_text;
                    this.activity_googlecards_card_url = activity_googlecards_card_url;
                    this.activity_googlecards_card_time = activity_googlecards_card_time;
                    this.relativeLayout = relativeLayout;
                }
            }
        };
        onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(),
                        SubWebViewActivity.class);
                // The item is taken from the adapter at the clicked position, and its name, tvtype
                // and stored URL are passed as "title", "tvtype" and "url" so the kept page can be
                // reopened.
                KeepData keepData = (KeepData) adapterView.getAdapter().getItem(i);
                intent.putExtra("title", keepData.getItemname());
                intent.putExtra("tvtype", keepData.getTvType());
                intent.putExtra("url", keepData.getUrl());
                getActivity().startActivity(intent);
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
    @Override
    public void deleteInit(){
        adapter = null;
        // The records are read again rather than reusing init's list, so the delete list shows the
        // current database contents.
        List<KeepData> keepDatas = dbHelper.getKeepData(getArguments().getString("tvtype"));
        adapter = new DataAdapter<KeepData>(keepDatas, getActivity()) {
            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                ViewHolder holder = null;
                if (view == null) {
                    //找布局
                    view = inflater.inflate(R.layout.list_delete_item, null);
                    //存控件
                    holder = new ViewHolder((ImageView) view.findViewById(R.id.activity_googlecards_card_imageview), (TextView) view.findViewById(R.id.activity_googlecards_card_text), (TextView) view.findViewById(R.id.activity_googlecards_card_url), (CheckBox) view.findViewById(R.id.delete_selete));
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                // The tag must be set before setChecked: setChecked can fire the listener, which
                // reads the tag as the row index, and on a recycled row the old tag would write
                // this row's state to another index.
                holder.delete_select.setTag(position);
                holder.delete_select.setChecked(sparse.get(position));
                KeepData keepData = recordDatas.get(position);
                ImageLoader.getInstance().displayImage(keepData.getJpegURL(), holder.activity_googlecards_card_imageview, options, animateFirstListener);
                holder.activity_googlecards_card_text.setText(keepData.getItemBrand()
                        + "\n" + keepData.getItemname());
                // The leading "\n" puts the time on the second line of the hint.
                holder.activity_googlecards_card_url.setHint("\n" + keepData.getRecvTime());

                return view;
            }

            class ViewHolder {
                ImageView activity_googlecards_card_imageview;
                TextView activity_googlecards_card_text;
                TextView activity_googlecards_card_url;
                CheckBox delete_select;

                public ViewHolder(ImageView activity_googlecards_card_imageview, TextView activity_googlecards_card_text, TextView activity_googlecards_card_url, CheckBox delete_select) {
                    this.activity_googlecards_card_imageview = activity_googlecards_card_imageview;
                    this.activity_googlecards_card_text = activity_googlecards_card_text;
                    this.activity_googlecards_card_url = activity_googlecards_card_url;
                    this.delete_select = delete_select;
                    // The listener is attached once per inflated row; the row it acts on comes
                    // from the tag at the time of the change, not from the holder.
                    this.delete_select.setOnCheckedChangeListener(onCheckedChangeListener);
                }
            }
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Unboxes the tag set in getView back to the row position, e.g. ticking the
                    // box on row 3 calls setCheck(3, true).
                    int index = (int)compoundButton.getTag();
                    setCheck(index,b);
                }
            };

        };
        // Taps on rows do nothing in delete mode; rows are selected only through their checkboxes.
        onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        };


        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                List<Value> valueList = new ArrayList<>();
                // Walks every row and collects the items whose flag in the adapter's sparse array
                // is true, then deletes them from "Keep" in one deleteValue call before views()
                // redraws; e.g. with rows 0 to 4 and boxes 1 and 3 ticked, two records are
                // removed.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if ((Boolean) adapter.getSparseArray().get(i)) {
                        valueList.add((Value) adapter.getItem(i));

                    }
                }
                dbHelper.deleteValue("Keep", valueList);
                views();
            }
        });

        // The parent's deleteInit runs last, after the adapter, the click listener and the delete
        // button's handler have been replaced.
        super.deleteInit();

    }
}
