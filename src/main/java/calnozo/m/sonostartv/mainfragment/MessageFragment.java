/*
 * Shows ticket and message records from a local database as a list, filtered by the "tvtype"
 * argument. Each list build reads that argument from getArguments(), so the fragment must be
 * created with that key. init builds the browsing view: each row is a ticket or message card with
 * an unread badge, and tapping a row opens a detail dialog that marks the record read, saves it,
 * and can open TourViewActivity on the record's URL. deleteInit swaps in a checkbox adapter whose
 * checked positions drive deletion. The UpdataInterface update callback, the row tap and the
 * delete action all end by calling views().
 */
package calnozo.m.sonostartv.mainfragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.renvanix.ui.BadgeView;

import calnozo.m.sonostartv.R;
import calnozo.m.sonostartv.TourViewActivity;
import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.MessageData;
import calnozo.m.sonostartv.database.TicketData;
import calnozo.m.sonostartv.database.Value;

import updata.m.UpdataInterface;

/**
 * The adapter, onItemClickListener, dbHelper, options, animateFirstListener and deleteTextView
 * used below are assigned or read here but not declared in this class, so they come from
 * ImageLoadFragment or its ancestors.
 */
public class MessageFragment extends ImageLoadFragment implements UpdataInterface {

    /**
     * This and the following lifecycle overrides only delegate to the superclass and add no
     * behavior of their own.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onStart() {
        super.onStart();
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The url argument is ignored; any update notice just triggers views().
     */
    @Override
    public void updata(String url) {
        views();
    }

    @Override
    public void pop(String popMessage, String popTitle) {

    }

    /**
     * Builds the browsing adapter and its tap handler. The records are loaded once here, so the
     * list reflects the database as it was when this method ran.
     */
    @Override
    public void init() {
        // The query mixes TicketData and MessageData under the common Value type, and getView
        // picks the card layout per row by checking the runtime type.
        List<Value> recordDatas = DBHelper.createDBHelper(getActivity()).getAllMessageData(getArguments().getString("tvtype"));
        adapter = new DataAdapter<Value>(recordDatas, getActivity()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                // Rows are recycled: a row is inflated and its child views looked up only once,
                // and the holder kept in the row's tag is reused on later binds.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_message_item, null);
                    holder =
                            new ViewHolder(
                                    (RelativeLayout) convertView.findViewById(R.id.activity_googlecards_ticket_relativeLayout),
                                    (RelativeLayout) convertView.findViewById(R.id.activity_googlecards_message_relativeLayout),
                                    (ImageView) convertView.findViewById(R.id.activity_googlecards_card_imageview),
                                    (TextView) convertView.findViewById(R.id.activity_googlecards_card_text),
                                    (TextView) convertView.findViewById(R.id.activity_googlecards_card_text_type),
                                    (TextView) convertView.findViewById(R.id.activity_googlecards_card_url),
                                    (TextView) convertView.findViewById(R.id.activity_googlecards_card_from),
                                    (TextView) convertView.findViewById(R.id.activity_googlecards_conetext),
                                    (TextView) convertView.findViewById(R.id.activity_googlecards_card_time),
                                    (TextView) convertView.findViewById(R.id.item_text),
                                    new BadgeView(getActivity(), convertView.findViewById(R.id.bag)));
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Each row contains both a ticket layout and a message layout. Both visibilities
                // are set on every bind because a recycled row may have last shown the other
                // record type.
                if (recordDatas.get(position) instanceof TicketData) {
                    holder.activity_googlecards_ticket_relativeLayout.setVisibility(View.VISIBLE);
                    holder.activity_googlecards_message_relativeLayout.setVisibility(View.GONE);
                    final TicketData ticketData = (TicketData) recordDatas.get(position);

                    // The shared ImageLoader loads the picture asynchronously into the row's image
                    // view, using the inherited display options and first-display listener.
                    ImageLoader.getInstance().displayImage(ticketData.get_activity_image(),
                            holder.activity_googlecards_card_imageview,
                            options,
                            animateFirstListener);

                    holder.activity_googlecards_card_text.setText(ticketData.get_activity_name());
                    holder.activity_googlecards_card_text_type.setText(ticketData.get_activity_type_name());
                    // Color.parseColor throws IllegalArgumentException unless the trimmed string
                    // is a form it accepts, such as "#RRGGBB", so a malformed stored color stops
                    // this row from binding.
                    holder.activity_googlecards_card_text_type.setBackgroundColor(Color.parseColor(ticketData.get_activity_color().trim()));

                    // Ticket number and serial are combined into hint text; a ticket 123 with
                    // serial AB9 shows "票號:123,認證碼:AB9".
                    holder.activity_googlecards_card_url.setHint("票號:" + ticketData.get_ticket_number() +
                            ",認證碼:" + ticketData.get_ticket_serial_number());

                    holder.activity_googlecards_card_time.setHint(ticketData.getRecvtime());
                    // The badge is hidden explicitly in the else branch because a recycled row may
                    // still show the badge of an unread record it displayed earlier.
                    if (ticketData.isUnread()) {
                        holder.badgeView.setText("N");
                        holder.badgeView.show();
                    } else
                        holder.badgeView.hide();

                } else if (recordDatas.get(position) instanceof MessageData) {
                    // Same visibility swap as the ticket branch, in the opposite direction, so
                    // recycled ticket rows become message rows.
                    holder.activity_googlecards_ticket_relativeLayout.setVisibility(View.GONE);
                    holder.activity_googlecards_message_relativeLayout.setVisibility(View.VISIBLE);
                    final MessageData messageData = (MessageData) recordDatas.get(position);

                    holder.activity_googlecards_card_text_type.setText(messageData.getTypeName());
                    holder.activity_googlecards_card_text_type.setBackgroundColor(Color.parseColor(messageData.getTypeColor().trim()));


                    ImageLoader.getInstance().displayImage(messageData.getMessageImage(),
                            holder.activity_googlecards_card_imageview,
                            options,
                            animateFirstListener);

                    holder.activity_googlecards_card_text.setText(messageData.getMessageTitle());

                    // The message body appears as hint text in the row's content view rather than
                    // as its text.
                    holder.activity_googlecards_conetext.setHint(messageData.getMessageContent());

                    holder.activity_googlecards_card_time.setHint(messageData.getTime());
                    if (messageData.isUnread()) {
                        holder.badgeView.setText("N");
                        holder.badgeView.show();
                    } else
                        holder.badgeView.hide();
                }

                return convertView;
            }

            // Holds the child views of one inflated row; getView stores it in the row's tag and
            // reads it back on reuse.
            class ViewHolder {
                TextView activity_googlecards_card_from;
                TextView activity_googlecards_card_text_type;
                TextView activity_googlecards_card_url;
                TextView activity_googlecards_card_text;
                TextView activity_googlecards_card_time;
                TextView activity_googlecards_conetext;
                ImageView activity_googlecards_card_imageview;

                BadgeView badgeView;
                TextView item_text;

                RelativeLayout activity_googlecards_ticket_relativeLayout;
                RelativeLayout activity_googlecards_message_relativeLayout;

                public ViewHolder(RelativeLayout activity_googlecards_ticket_relativeLayout,
                                  RelativeLayout activity_googlecards_message_relativeLayout,
                                  ImageView activity_googlecards_card_imageview,
                                  TextView activity_googlecards_card_text,
                                  TextView activity_googlecards_card_text_type,
                                  TextView activity_googlecards_card_url,
                                  TextView activity_googlecards_card_from,
                                  TextView activity_googlecards_conetext,
                                  TextView activity_googlecards_card_time,
                                  TextView item_text,
                                  BadgeView badgeView) {
                    this.activity_googlecards_card_text_type = activity_googlecards_card_text_type;
                    this.activity_googlecards_card_imageview = activity_googlecards_card_imageview;
                    this.activity_googlecards_card_text = activity_googlecards_card_text;
                    this.activity_googlecards_card_url = activity_googlecards_card_url;
                    this.item_text = item_text;
                    this.activity_googlecards_card_from = activity_googlecards_card_from;
                    this.activity_googlecards_conetext = activity_googlecards_conetext;
                    this.activity_googlecards_card_time = activity_googlecards_card_time;
                    this.activity_googlecards_ticket_relativeLayout = activity_googlecards_ticket_relativeLayout;
                    this.activity_googlecards_message_relativeLayout = activity_googlecards_message_relativeLayout;
                    this.badgeView = badgeView;
                }
            }
        };

        // Tapping a row inflates sonotv_dialog, shows either its ticket section or its message
        // section depending on the record's type, and saves the record as read.
        onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialogview = inflater.inflate(R.layout.sonotv_dialog, null);
                ImageView sonotv_icon = (ImageView) dialogview.findViewById(R.id.sonotv_icon);
                LinearLayout sonotv_ticket_linear = (LinearLayout) dialogview.findViewById(R.id.sonotv_ticket_linear);
                LinearLayout sonotv_message_linear = (LinearLayout) dialogview.findViewById(R.id.sonotv_message_linear);
                // Stays null when the item is neither subtype; AlertDialog then shows a positive
                // button that only dismisses the dialog.
                DialogInterface.OnClickListener onclick = null;

                // A new Intent is made per tap and gets its title now. The URL is added only
                // inside the positive-button handler, so the intent is complete only at launch
                // time.
                final Intent intent = new Intent(getActivity(), TourViewActivity.class);

                intent.putExtra("title", "訊息內容");
                // The item comes from the AdapterView's adapter, so the type check is made on the
                // record bound at the tapped position.
                if (parent.getAdapter().getItem(position) instanceof TicketData) {
                    final TicketData ticketData = (TicketData) parent.getAdapter().getItem(position);
                    ImageLoader.getInstance().displayImage(ticketData.get_activity_image(),
                            sonotv_icon,
                            options,
                            animateFirstListener);
                    sonotv_ticket_linear.setVisibility(View.VISIBLE);
                    sonotv_message_linear.setVisibility(View.GONE);

                    TextView sonotv_ticket_title = (TextView) dialogview.findViewById(R.id.sonotv_ticket_title);
                    sonotv_ticket_title.setVisibility(View.GONE);

                    TextView sonotv_ticket_date = (TextView) dialogview.findViewById(R.id.sonotv_ticket_date);
                    TextView sonotv_ticket_context = (TextView) dialogview.findViewById(R.id.sonotv_ticket_context);


                    // Each dialog line is a string resource label, a newline, then the record's
                    // value.
                    sonotv_ticket_title.setText(getString(R.string.ticket_title) + "\n" + ticketData.get_activity_name());
                    // The date line joins start and end with "~"; a start of S and an end of E
                    // gives the label, a newline, then "S~E".
                    sonotv_ticket_date.setText(getString(R.string.ticket_date) + "\n" + ticketData.get_activity_start() + "~" + ticketData.get_activity_end());
                    sonotv_ticket_context.setText(getString(R.string.ticket_context) + "\n" + ticketData.get_activity_content());

                    // The handler captures the final ticketData, so the URL read when the button
                    // is pressed belongs to the record that was tapped.
                    onclick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            intent.putExtra("url", ticketData.get_activity_url());
                            getActivity().startActivity(intent);
                        }
                    };

                    // The read flag is saved to the Ticket table as soon as the dialog opens. The
                    // record therefore counts as read even if the user only presses the close
                    // button.
                    ticketData.setRead(1);
                    dbHelper.UpdataValue("Ticket", ticketData);
                } else if (parent.getAdapter().getItem(position) instanceof MessageData) {
                    final MessageData messageData = (MessageData) parent.getAdapter().getItem(position);
                    ImageLoader.getInstance().displayImage(messageData.getMessageImage(),
                            sonotv_icon,
                            options,
                            animateFirstListener);
                    sonotv_ticket_linear.setVisibility(View.GONE);
                    sonotv_message_linear.setVisibility(View.VISIBLE);

                    TextView sonotv_message_title = (TextView) dialogview.findViewById(R.id.sonotv_message_title);
                    TextView sonotv_message_context = (TextView) dialogview.findViewById(R.id.sonotv_message_context);


                    // Unlike the ticket lines, the message label and value are joined with no
                    // newline.
                    sonotv_message_title.setText(getString(R.string.message_title) + messageData.getMessageTitle());
                    sonotv_message_context.setText(getString(R.string.message_context) + messageData.getMessageContent());

                    onclick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            intent.putExtra("url", messageData.getUrl());
                            getActivity().startActivity(intent);
                        }
                    };

                    // Message records are saved under the table name passed here, separate from
                    // the "Ticket" name used for tickets.
                    messageData.setRead(1);
                    dbHelper.UpdataValue("Messaage", messageData);
                }

                // The positive button ("查看") launches TourViewActivity through the branch's
                // handler. The negative button ("關閉") has an empty handler, so it only dismisses
                // the dialog.
                builder.setPositiveButton("查看", onclick);

                builder.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });


                // The custom view replaces the default message area. It is filled in completely
                // before show() is called.
                builder.setView(dialogview);
                builder.show();
                // views() runs right after show(), so any refresh it triggers happens while the
                // dialog is open and after the read flag has been saved.
                views();
            }
        };
    }

    /**
     * Switches the list into delete mode: a new adapter with one checkbox per row, a row tap that
     * does nothing, and a delete action on deleteTextView. super.deleteInit() is called last,
     * after all three have been replaced.
     */
    @Override
    public void deleteInit() {
        adapter = null;
        // Reruns the same tvtype query, so the rows match the current database rather than the
        // list that init built.
        List<Value> recordDatas = dbHelper.getAllMessageData(getArguments().getString("tvtype"));
        adapter = new DataAdapter<Value>(recordDatas, getActivity()) {

            // One listener is shared by every row's checkbox. It finds the row through the Integer
            // position stored in the checkbox tag and records the new state with setCheck.
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The cast assumes getView has already set the tag, which it does before it
                    // calls setChecked.
                    int position = (Integer) buttonView.getTag();
                    setCheck(position, isChecked);
                }
            };

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_delete_item, null);
                    holder =
                            new ViewHolder((ImageView) convertView.findViewById(R.id.activity_googlecards_card_imageview),
                                    (TextView) convertView.findViewById(R.id.activity_googlecards_card_text),
                                    (TextView) convertView.findViewById(R.id.activity_googlecards_card_url),
                                    (TextView) convertView.findViewById(R.id.activity_time),
                                    (CheckBox) convertView.findViewById(R.id.delete_selete));
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // The tag must be updated before setChecked. setChecked fires the listener when
                // the state changes. If a recycled row from checked position 2 is rebound to
                // unchecked position 9, the tag becomes 9 first, so the listener calls setCheck(9,
                // false) instead of clearing position 2.
                holder.delete_select.setTag(position);
                // The checkbox state comes from the adapter's stored selection for this position,
                // not from the recycled view.
                holder.delete_select.setChecked(sparse.get(position));

                // Delete rows show only image, title, detail hint and time. There is no type label
                // or unread badge, so no visibility swapping is needed.
                if (recordDatas.get(position) instanceof TicketData) {
                    final TicketData ticketData = (TicketData) recordDatas.get(position);

                    ImageLoader.getInstance().displayImage(ticketData.get_activity_image(),
                            holder.activity_googlecards_card_imageview,
                            options,
                            animateFirstListener);

                    holder.activity_googlecards_card_text.setText(ticketData.get_activity_name());

                    // Uses the same "票號:…,認證碼:…" hint format as the browsing list.
                    holder.activity_googlecards_card_url.setHint("票號:" + ticketData.get_ticket_number() +
                            ",認證碼:" + ticketData.get_ticket_serial_number());

                    holder.activity_time.setHint(ticketData.getRecvtime());

                } else if (recordDatas.get(position) instanceof MessageData) {
                    final MessageData messageData = (MessageData) recordDatas.get(position);


                    ImageLoader.getInstance().displayImage(messageData.getMessageImage(),
                            holder.activity_googlecards_card_imageview,
                            options,
                            animateFirstListener);

                    holder.activity_googlecards_card_text.setText(messageData.getMessageTitle());
                    // For messages, the detail line shows the message body where tickets show
                    // their number and serial.
                    holder.activity_googlecards_card_url.setHint(messageData.getMessageContent());
                    holder.activity_time.setHint(messageData.getTime());
                }

                return convertView;
            }

            // Holds the child views of one delete-mode row and wires its checkbox to the shared
            // listener.
            class ViewHolder {
                ImageView activity_googlecards_card_imageview;
                TextView activity_googlecards_card_text;
                TextView activity_googlecards_card_url;
                TextView activity_time;
                CheckBox delete_select;

                public ViewHolder(ImageView activity_googlecards_card_imageview,
                                  TextView activity_googlecards_card_text,
                                  TextView activity_googlecards_card_url,
                                  TextView activity_time,
                                  CheckBox delete_select) {
                    this.activity_time = activity_time;
                    this.activity_googlecards_card_imageview = activity_googlecards_card_imageview;
                    this.activity_googlecards_card_text = activity_googlecards_card_text;
                    this.activity_googlecards_card_url = activity_googlecards_card_url;
                    this.delete_select = delete_select;
                    // The listener is attached once, when a row is first inflated. Recycled rows
                    // keep it and depend on getView refreshing the position tag.
                    this.delete_select.setOnCheckedChangeListener(onCheckedChangeListener);
                }
            }
        };
        // Row taps do nothing in delete mode; rows are selected only through their checkboxes.
        onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        };
        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks every position from 0 to getCount()-1 and deletes each record whose
                // selection entry is true. With five rows and positions 1 and 3 checked,
                // DeleteMessage runs twice. The adapter is not rebuilt inside the loop, so the
                // indices stay valid throughout.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if ((Boolean) adapter.getSparseArray().get(i)) {
                        dbHelper.DeleteMessage((Value) adapter.getItem(i));
                    }
                }
                // views() runs once after all selected records are deleted, not once per record.
                views();
            }
        });
        // Runs after the new adapter, the no-op row listener and the delete action are in place.
        super.deleteInit();
    }


}
