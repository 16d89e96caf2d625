/*
 * Shows one group's chat as a list and keeps it current by polling a server with form-encoded HTTP
 * POST requests whose replies are JSON objects carrying response_code and response_message.
 * onResume starts a Timer that at once, and then every Constant.chat_refresh_rate milliseconds,
 * launches GetGroupChatMessagesAsyncTask and GetChatSaveMessageAsyncTask. The message task clears
 * and refills eleven parallel lists that MyListAdapter reads by index, then launches tasks that
 * report rows as read and post rows for deletion. Sending, deleting one message and switching
 * private mode are further AsyncTasks. Photos from the camera or gallery are downsized,
 * PNG-encoded to Base64 and sent as a message, and onPause and onDestroy cancel the Timer.
 */
package ixdavel.com.naturalchat;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.jackandphantom.circularimageview.CircleImage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requires the intent extras group_id, group_name and group_picture_url, because onCreate calls
 * equals on group_picture_url. The fields below are shared by the UI listeners, the AsyncTask
 * callbacks and the Timer thread, so the order in which tasks finish decides what the screen
 * shows.
 */
public class GroupChatActivity extends AppCompatActivity {
    ListView lv_chat;
    /**
     * The eleven list_ fields are parallel. Index n of each holds one field of the n-th message
     * object from the latest poll, in server order. clearList empties them together and
     * GetGroupChatMessagesAsyncTask fills them together, and MyListAdapter sizes itself by
     * list_message alone.
     */
    List<String>list_attachment_url=new ArrayList<>();
    List<String> list_save_message = new ArrayList<>();
    List<String> list_read_unread = new ArrayList<>();
    List<String> list_reply_from_name = new ArrayList<>();
    List<String> list_reply_text = new ArrayList<>();
    List<String> list_row_index = new ArrayList<>();
    List<String> list_message = new ArrayList<>();
    List<String> list_receiver_user_id = new ArrayList<>();
    List<String> list_sender_user_id = new ArrayList<>();
    List<String> list_full_name = new ArrayList<>();
    List<String> list_created_at = new ArrayList<>();
    /**
     * Backed by the parallel lists instead of ArrayAdapter's own storage, so notifyDataSetChanged
     * has to follow each refill before the ListView shows the new contents.
     */
    MyListAdapter adapter;
    Button btn_send_message;
    ImageView fabScrollToBottom;
    CircleImage ivProfileImage;
    EditText ed_chat_text;
    TextView tv_action_bar_title, tv_reply_text, tv_cancel_reply;
    ImageView ivBackArrow, iv_group_info, iv_add_member;

    SharedPreferences prefs;
    /**
     * A new Timer is made in each onResume and cancelled in onPause and onDestroy. A cancelled
     * java.util.Timer cannot take new tasks, which is why the instance is replaced instead of
     * reused.
     */
    Timer t;
    /**
     * Filled from intent extras in onCreate. group_name is also posted with every sent message and
     * passed to the group profile and add-member screens.
     */
    String group_name = "", group_picture_url = "";

    ProgressDialog progressdialog;

    String group_id;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick (1) from a camera capture
     * (55).
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static int REQUEST_CAMERA = 55;

    Switch sw_personal_info;

    /**
     * Lets the DataSetObserver in onCreate jump to the last row on the first data change only.
     * Later changes are positioned by transcript mode and by the poll callback.
     */
    boolean once_scrolled = false;
    /**
     * Public and static, so it can be read without an instance. It is set true in onCreate and
     * onResume and false in onPause and onDestroy.
     */
    public static boolean is_group_chat_activity_running = false;

    /**
     * Message counts of the current and the previous successful poll. Any difference, whether from
     * added or removed messages, makes the poll redraw the list.
     */
    int current_chat_length = 0, previous_chat_length = 0;
    // how many times the private switch was set; read by the poll on the Timer thread
    volatile int save_message_sets = 0;
    /**
     * Set by a successful send so that the next poll redraws and stays at the bottom even if the
     * user had scrolled up. Every completed poll resets it to false.
     */
    boolean is_message_sent = false;
    /**
     * Output of decodeWithSampleSize, possibly rescaled by chitraChotyaAakaracheKara. It is null
     * when decoding fails, and onActivityResult then produces no bytes to send.
     */
    private Bitmap selectedBitmap;
    private final int RESULT_CROP = 2;
    /**
     * Path of the file most recently named by getOutputMediaFile. The camera result handler reads
     * the captured photo back from this path.
     */
    private String filePath;
    /**
     * True when the last scroll settled anywhere but the last row. A poll that brings a new count
     * then restores the user's position and shows fabScrollToBottom instead of jumping down.
     */
    boolean scrolled = false;
    boolean once = false; // used to call notifyDataSetChanged for the first time


    RelativeLayout rlReply;
    ImageView iv_attachment;

    AlertDialog dialog;

    /**
     * Base64 PNG of the chosen photo, posted as image_string by SendMessageAsyncTask. It is reset
     * only after a send with response_code 0, and is empty for plain text messages.
     */
    String imgStrAttachment = "";
    /**
     * Quote attached to the next sent message. The Reply action in showMessageAlert fills it, and
     * it is posted as reply_text and reply_from.
     */
    private String reply_text = "";
    private String reply_from = "";


    /**
     * Without a stored user_code it opens StartActivity and finishes without inflating a layout.
     * Otherwise it binds views and listeners but makes no network call; the first poll comes from
     * onResume, whose Timer starts with zero delay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // Every identity value used here comes from this preferences file: user_code for the login
        // gate, user_id for ownership and receiver checks, and full_name for sending and replies.
        prefs = getSharedPreferences("majhe_prefs", MODE_PRIVATE);


        if (prefs.getString("user_code", "") == null || prefs.getString("user_code", "").equals("")) {
            startActivity(new Intent(GroupChatActivity.this, StartActivity.class));
            // finish() keeps this activity off the back stack, so pressing back from StartActivity
            // does not return to an empty chat screen.
            finish();
        } else {
            setContentView(R.layout.group_chat_activity);
            Constant.killNotification(this);

            // Set here as well as in onResume, so the flag is already true before the first
            // onResume runs.
            is_group_chat_activity_running = true;
            group_picture_url = getIntent().getStringExtra("group_picture_url");
            group_name = getIntent().getStringExtra("group_name");
            group_id = getIntent().getStringExtra("group_id");


            sw_personal_info = findViewById(R.id.sw_personal_info); // is saved or not
            fabScrollToBottom = findViewById(R.id.fabScrollToBottom); // to scroll to the bottom of chat
            rlReply = findViewById(R.id.rlReply); // visibility of reply layout
            tv_reply_text = findViewById(R.id.tv_reply_text);  // showing the reply text
            tv_cancel_reply = findViewById(R.id.tv_cancel_reply); // to cancel the reply
            iv_attachment = findViewById(R.id.iv_attachment);
            iv_add_member = findViewById(R.id.iv_add_member);
            ivBackArrow = findViewById(R.id.ivBackArrow);
            ivProfileImage = findViewById(R.id.ivProfileImage);
            iv_group_info = findViewById(R.id.iv_group_info);
            tv_action_bar_title = findViewById(R.id.tv_action_bar_title);
            ed_chat_text = findViewById(R.id.ed_chat_text);
            btn_send_message = findViewById(R.id.btn_send_message);
            lv_chat = findViewById(R.id.lv_chat);
            // ALWAYS_SCROLL moves the list to the end on every data change. The poll callback
            // therefore has to restore the old position itself when the user has scrolled up.
            lv_chat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            // The layout id given to the super constructor is never used to build rows, because
            // getView is overridden and inflates its own sent or received layout.
            adapter = new MyListAdapter(GroupChatActivity.this, R.layout.layout_message_sent);
            lv_chat.setAdapter(adapter);
            // Called on every notifyDataSetChanged. Because once_scrolled becomes true after the
            // first call, only the first change forces a jump to the last row.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (!once_scrolled) {
                        super.onChanged();
                        lv_chat.setSelection(adapter.getCount() - 1);
                    }
                    once_scrolled = true;

                }
            });
            // An empty URL leaves the default header image in place. A missing extra would make
            // this equals call throw.
            if (!group_picture_url.equals("")) {
                Glide.with(GroupChatActivity.this)
                        .load(group_picture_url)
                        .fitCenter()
                        .into(ivProfileImage);
            }

            /*Cancel the reply TextView here*/
            tv_cancel_reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hiding the reply bar and clearing reply_text means the next sent message
                    // carries no quote text.
                    rlReply.setVisibility(View.GONE);
                    reply_text = "";
                    tv_reply_text.setText(reply_text);
                }
            });
            // Prefills the input with text handed over through MainActivity.sharedText, then
            // clears it so that the same text is not inserted again the next time this screen
            // opens.
            ed_chat_text.setText("" + MainActivity.sharedText);
            MainActivity.sharedText = "";


            ivBackArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Toggles the soft keyboard before leaving. Any exception is only printed,
                        // so finish() still runs.
                        InputMethodManager inputMethodManager = (InputMethodManager)
                                getSystemService(INPUT_METHOD_SERVICE);
                        inputMethodManager.toggleSoftInput(
                                InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    finish();
                }
            });


            lv_chat.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // When scrolling settles, the last visible position minus the header and
                    // footer counts is compared with the last adapter index. For example, with 20
                    // messages and no headers, resting on position 19 hides the button and clears
                    // scrolled, while resting on 15 shows it. Flinging and touch-scrolling states
                    // also count as scrolled.
                    if (scrollState == SCROLL_STATE_IDLE
                            && lv_chat.getLastVisiblePosition() - lv_chat.getHeaderViewsCount() -
                            lv_chat.getFooterViewsCount() >= (adapter.getCount() - 1)) {
                        // This is your listView's last item
                        scrolled = false;
                        fabScrollToBottom.setVisibility(View.GONE);
                    } else {
                        scrolled = true;
                        fabScrollToBottom.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            lv_chat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Own messages, where the row's sender id equals the stored user_id, get
                    // show_delete 1, which enables Delete. Others get 0. Returning true consumes
                    // the press so no normal click follows.
                    String user_id_prefs = prefs.getString("user_id", "");

                    if (list_sender_user_id.get(position).equals(user_id_prefs)) {
                        // we can delete
                        showMessageAlert(position, 1);
                    } else {
                        showMessageAlert(position, 0);
                        //delete is not enabled
                    }
                    return true;
                }
            });
            // The title doubles as the entry point to GroupProfileActivity through the click
            // listener below.
            tv_action_bar_title.setText(group_name);
            fabScrollToBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps to the last adapter index and hides the button. The scrolled flag is
                    // not changed here.
                    lv_chat.setSelection(adapter.getCount() - 1);
                    fabScrollToBottom.setVisibility(View.GONE);
                }
            });

            // Fires on user taps and also when GetChatSaveMessageAsyncTask calls setChecked.
            // Either way the new state is posted, and save_message_sets is bumped so that
            // private-mode replies started earlier are ignored.
            sw_personal_info.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // this is where is save the information of set save messages
                    new SetChatSaveMessageAsyncTask().execute();
                    save_message_sets++;
                }
            });
            tv_action_bar_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(GroupChatActivity.this, GroupProfileActivity.class);
                    i.putExtra("group_id", group_id);
                    i.putExtra("group_name", group_name);
                    startActivity(i);
                }
            });
            // Hidden, so its listener below cannot be triggered while the view stays GONE.
            iv_add_member.setVisibility(View.GONE);
            iv_add_member.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // open the add member activity here
                    Intent i = new Intent(GroupChatActivity.this, AddGroupMemberActivity.class);
                    i.putExtra("group_id", group_id);
                    i.putExtra("group_name", group_name);
                    startActivity(i);
                }
            });


            btn_send_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input sends nothing. Text made only of spaces still passes this length
                    // check.
                    if (ed_chat_text.getText().toString().length() > 0)
                        new SendMessageAsyncTask().execute();
                }
            });
            iv_attachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If Constant.checkStoragePermission returns false nothing more happens here.
                    // onRequestPermissionsResult shows the same choice dialog once a request with
                    // Constant.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE is granted.
                    if (Constant.checkStoragePermission(GroupChatActivity.this)) {
                        final CharSequence[] items = {"Take photo", "Choose from gallery"};
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(GroupChatActivity.this);
                        builder.setTitle("Add Attachment");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (items[i].equals("Take photo")) {
                                    // getOutputMediaFile also stores the path in filePath, which
                                    // the camera result handler reads later. It returns null when
                                    // the Pictures subfolder cannot be created.
                                    File f = getOutputMediaFile();
                                    if (f == null) {
                                        Toast.makeText(GroupChatActivity.this, "Failed to create the photo file", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // a content URI: a file URI may not leave the app (Android 7 and later)
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(GroupChatActivity.this, getPackageName() + ".fileprovider", f));

                                    // The camera writes the full image to the given URI, so the
                                    // result Intent is not needed; onActivityResult reads the file
                                    // through filePath instead.
                                    startActivityForResult(intent, REQUEST_CAMERA);
                                } else if (items[i].equals("Choose from gallery")) {
                                    // ACTION_PICK on the external images collection returns a
                                    // content Uri in the result Intent's data.
                                    Intent intent = new Intent(
                                            Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                    startActivityForResult(intent, RESULT_LOAD_IMAGE);
                                }
                            }
                        });
                        builder.show();
                    }

                }
            });


        }
    }


    /**
     * Starts polling on the Timer's background thread. Each tick launches one message fetch and
     * one private-mode fetch, and scheduleAtFixedRate does not wait for the previous tick's tasks
     * to finish, so slow replies can overlap.
     */
    @Override
    protected void onResume() {
        super.onResume();
        is_group_chat_activity_running = true;
        t = new Timer();
        // The TimerTask only creates and executes the AsyncTasks; their network work runs in
        // doInBackground and their results are applied in onPostExecute.
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                //here we fetch the messages
                new GetGroupChatMessagesAsyncTask().execute();
                new GetChatSaveMessageAsyncTask().execute();

            }
        }, 0, Constant.chat_refresh_rate);
    }

    /**
     * Shows the custom unread message toast
     */
    void showCustomToast() {
        // Inflates custom_toast_unread_message with custom_toast_container as its root and shows
        // it as a short Toast centred on screen.
        LayoutInflater layoutInflater = getLayoutInflater();

        View toastView = layoutInflater.inflate(R.layout.custom_toast_unread_message,
                findViewById(R.id.custom_toast_container));
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.show();
    }

    /**
     * Draws rows straight from the activity's parallel lists. getCount follows list_message, so
     * every other list must be at least as long whenever the ListView lays out.
     */
    public class MyListAdapter extends ArrayAdapter<String> {

        public MyListAdapter(Context context, int resourceId) {
            super(context, resourceId);
        }


        @Override
        public int getCount() {
            return list_message.size();
        }

        @Override
        public String getItem(int position) {
            return list_message.get(position);
        }


        /**
         * Chooses the sent or received layout by comparing the row's sender id with the stored
         * user_id. It then fills the text, time, private marker, attachment and quoted reply,
         * inflating a fresh row view on each call.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v;

            LayoutInflater inflater = getLayoutInflater();

            // This is the same ownership test that the long-press handler uses to decide whether
            // Delete is offered.
            if (list_sender_user_id.get(position).equals(prefs.getString("user_id", ""))) {
                v = inflater.inflate(R.layout.layout_message_sent, null, false);
                LinearLayout llReply = v.findViewById(R.id.llReply);
                TextView tv_reply_from = v.findViewById(R.id.tv_reply_from);

                TextView tv_date = v.findViewById(R.id.tv_date);
                TextView tv_reply_text = v.findViewById(R.id.tv_reply_text);
                TextView tv_message = v.findViewById(R.id.tv_message);
                tv_message.setText(list_message.get(position));
                // The raw created_at string is shown through
                // Constant.convertDateTimeToHumanreadable.
                tv_date.setText(Constant.convertDateTimeToHumanreadable(list_created_at.get(position)));
                tv_reply_from.setText(list_reply_from_name.get(position));

                ImageView ivTime = v.findViewById(R.id.ivTime);
                // save_message "0" marks a private message and shows the ivTime icon; any other
                // value hides it. This matches the switch, which sends "0" when checked.
                if (list_save_message.get(position).equals("0"))
                    ivTime.setVisibility(View.VISIBLE);
                else
                    ivTime.setVisibility(View.GONE);

                ImageView iv_chat_attachment = v.findViewById(R.id.iv_chat_attachment);
                // An empty attachment_url gives a text row. Otherwise Glide loads the image into
                // the row and the text view is hidden.
                if (list_attachment_url.get(position).equals("")) {
                    iv_chat_attachment.setVisibility(View.GONE);
                } else {
                    Glide.with(GroupChatActivity.this)
                            .load(list_attachment_url.get(position))
                            .fitCenter()
                            .into(iv_chat_attachment);
                    tv_message.setVisibility(View.GONE);
                    // The position is stored in the view's tag and read back at click time to
                    // choose which image URL to open in SeeChatImageActivity.
                    iv_chat_attachment.setTag(position);
                    iv_chat_attachment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View myview) {
                            Intent i = new Intent(GroupChatActivity.this, SeeChatImageActivity.class);
                            i.putExtra("image_url", list_attachment_url.get((int) myview.getTag()));
                            startActivity(i);
                        }
                    });
                }

                Constant.logDakhav("sent position " + position);
                Constant.logDakhav("size " + list_reply_text.size());
                // An empty list_reply_text leaves llReply as the layout inflates it. A blank entry
                // hides the quote, and a non-blank one shows its sender and text.
                if (list_reply_text != null && list_reply_text.size() != 0) {
                    if (list_reply_text.get(position).equals("")) {
                        Constant.logDakhav("blank reply " + position);
                        llReply.setVisibility(View.GONE);
                    } else {
                        Constant.logDakhav("reply visible " + position);
                        llReply.setVisibility(View.VISIBLE);
                        tv_reply_from.setText(list_reply_from_name.get(position));
                        tv_reply_text.setText("" + list_reply_text.get(position));
                    }

                } else {
                    Constant.logDakhav("size 0 ");
                }


            } else {
                // Received rows use their own layout and also show the sender's full_name.
                v = inflater.inflate(R.layout.layout_message_received, null, false);
                LinearLayout llReply = v.findViewById(R.id.llReply);
                TextView tv_reply_from = v.findViewById(R.id.tv_reply_from);


                final LinearLayout llChatReceived = v.findViewById(R.id.llChatReceived);
                final TextView senderName = v.findViewById(R.id.tv_sender_name);
                // senderName first receives the formatted time; it is overwritten with
                // list_full_name at the end of this branch.
                senderName.setText(Constant.convertDateTimeToHumanreadable(list_created_at.get(position)));
                TextView tv_date = v.findViewById(R.id.tv_date);
                tv_date.setText(Constant.convertDateTimeToHumanreadable(list_created_at.get(position)));
                TextView tv_reply_text = v.findViewById(R.id.tv_reply_text);
                TextView tv_message = v.findViewById(R.id.tv_message);
                tv_message.setText(list_message.get(position));


                ImageView ivTime = v.findViewById(R.id.ivTime);
                // The private marker follows the same save_message rule as in sent rows.
                if (list_save_message.get(position).equals("0"))
                    ivTime.setVisibility(View.VISIBLE);
                else
                    ivTime.setVisibility(View.GONE);
                ImageView iv_chat_attachment = v.findViewById(R.id.iv_chat_attachment);
                if (list_attachment_url.get(position).equals("")) {
                    iv_chat_attachment.setVisibility(View.GONE);
                } else {
                    // Attachment handling matches the sent branch: the image replaces the text,
                    // and a tap opens the full image by the tagged position.
                    Glide.with(GroupChatActivity.this)
                            .load(list_attachment_url.get(position))
                            .fitCenter()
                            .into(iv_chat_attachment);
                    tv_message.setVisibility(View.GONE);
                    iv_chat_attachment.setTag(position);
                    iv_chat_attachment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View myview) {
                            Intent i = new Intent(GroupChatActivity.this, SeeChatImageActivity.class);
                            i.putExtra("image_url", list_attachment_url.get((int) myview.getTag()));
                            startActivity(i);
                        }
                    });
                }

                Constant.logDakhav("received position " + position);
                Constant.logDakhav("size " + list_reply_text.size());
                if (list_reply_text != null && list_reply_text.size() != 0) {
                    if (list_reply_text.get(position).equals("")) {
                        Constant.logDakhav("blank reply " + position);
                        llReply.setVisibility(View.GONE);
                    } else {
                        Constant.logDakhav("reply visible " + position);
                        llReply.setVisibility(View.VISIBLE);
                        tv_reply_from.setText(list_reply_from_name.get(position));
                        tv_reply_text.setText("" + list_reply_text.get(position));
                    }

                } else {
                    Constant.logDakhav("size 0 ");
                }

                for (int i = 0; i < background_list.length; i++) {
                    if (list_sender_user_id.get(i).equals(list_sender_user_id.get(position))) {
                        senderName.setTextColor(Color.parseColor("#ffffff"));
                        break;
                    }
                }
                // The final text of senderName is the sender's full name from the latest poll.
                senderName.setText(list_full_name.get(position));
                tv_date.setText(Constant.convertDateTimeToHumanreadable(list_created_at.get(position)));
            }

            return v;
        }

        class ViewHolder {

            private TextView tv_message;
        }
    }

    /**
     * Empties all eleven parallel lists together so they keep equal lengths. The message poll
     * calls it right before parsing each new reply.
     */
    void clearList() {
        list_message.clear();
        list_row_index.clear();
        list_receiver_user_id.clear();
        list_sender_user_id.clear();
        list_full_name.clear();
        list_created_at.clear();
        list_attachment_url.clear();
        list_save_message.clear();
        list_read_unread.clear();
        list_reply_text.clear();
        list_reply_from_name.clear();
    }

    /**
     * Stops polling and resets FrGroupList.opened_group_id to "0". AsyncTasks that were already
     * started are not cancelled and still deliver their results to this activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        is_group_chat_activity_running = false;
        FrGroupList.opened_group_id = "0";

        if (t != null)
            t.cancel();

    }

    /**
     * Repeats the onPause cleanup. Calling cancel on a Timer that is already cancelled has no
     * further effect.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        is_group_chat_activity_running = false;
        FrGroupList.opened_group_id = "0";

        if (t != null)
            t.cancel();
    }

    int[] background_list = {R.drawable.rounded_rectangle_blue1, R.drawable.rounded_rectangle_blue3,
            R.drawable.rounded_rectangle_red4, R.drawable.rounded_rectangle_orange2,
            R.drawable.rounded_rectangle_green3, R.drawable.rounded_rectangle_blue2,
            R.drawable.rounded_rectangle_red2, R.drawable.rounded_rectangle_purple2,
            R.drawable.rounded_rectangle_green2, R.drawable.rounded_rectangle_blue4,
            R.drawable.rounded_rectangle_purple4, R.drawable.rounded_rectangle_green4,
            R.drawable.rounded_rectangle_orange4, R.drawable.rounded_rectangle_blue5,
            R.drawable.rounded_rectangle_red5, R.drawable.rounded_rectangle_purple5,
            R.drawable.rounded_rectangle_green5, R.drawable.rounded_rectangle_orange5,
            R.drawable.rounded_rectangle_red1, R.drawable.rounded_rectangle_purple1,
            R.drawable.rounded_rectangle_orange1, R.drawable.rounded_rectangle_red3,
            R.drawable.rounded_rectangle_purple3, R.drawable.rounded_rectangle_green3,
            R.drawable.rounded_rectangle_orange3};

    int[] background_color_list = {R.color.red_2, R.color.blue_2, R.color.orange_2, R.color.blue_1,
            R.color.green_1, R.color.orange_1, R.color.blue_3};

    /**
     * This is where the long press item is show on the screen
     *
     * @param position
     */
    void showMessageAlert(final int position, int show_delete) {
        // taken now: a poll may refill the lists while the dialog is open
        final String row_index = list_row_index.get(position), message = list_message.get(position), full_name = list_full_name.get(position);

        // Builds a dialog from layout_chat_item_long_press with Reply, Copy and Delete actions.
        // The dialog is kept in the field dialog so each action can dismiss it after running.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.layout_chat_item_long_press, null);
        TextView tv_reply = v.findViewById(R.id.tv_reply);
        TextView tv_copy_message = v.findViewById(R.id.tv_copy_message);
        TextView tv_delete_message = v.findViewById(R.id.tv_delete_message);
        // Delete is offered only when show_delete is 1, which the long-press handler passes for
        // the user's own messages.
        if (show_delete != 1) {
            tv_delete_message.setVisibility(View.GONE);
        }
        tv_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A quote of one's own message is attributed to the stored full_name; any other
                // quote goes to that message's sender name.
                if (show_delete == 1) {
                    reply_from = prefs.getString("full_name", "");
                } else {
                    reply_from = full_name;
                }
                reply_text = message;
                tv_reply_text.setText("" + reply_text);
                // Showing rlReply with the quoted text is the only cue that the next send will
                // carry this reply.
                rlReply.setVisibility(View.VISIBLE);


                dialog.dismiss();

            }
        });
        tv_copy_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The first argument is only the clip's label; the clipboard content is the
                // message text captured when the dialog opened.
                ClipData clip = ClipData.newPlainText("Message copied to clipboard", message);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(GroupChatActivity.this, "Message copied to clipboard", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        tv_delete_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes by the row_index captured when the dialog opened, so a poll that refills
                // the lists in the meantime cannot shift the target to another message.
                new DeleteMessageAsyncTask(row_index).execute();
                dialog.dismiss();
            }
        });

        builder.setView(v);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * This method is used to get the chat message, show it and also schedules the deleting code
     * We are calling this method each time to delete the message
     */
    public class GetGroupChatMessagesAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Set by any IOException during the request. onPostExecute then leaves the lists, the
         * counts and the follow-up tasks untouched.
         */
        boolean error = false;
        int majha_code = 0;

        public GetGroupChatMessagesAsyncTask() {
            super();
        }

        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(final String... args) {
            URL url = null;
            try {
                url = new URL(Constant.url_get_group_chat_messages);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection conn = null;
            try {
                // The connection is only configured here; no network traffic happens until the
                // output stream is opened below.
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Both timeouts are 1 * 60 * 1000 = 60000 ms, so one stalled request can take up
                // to a minute while later ticks keep starting new ones.
                conn.setReadTimeout(1 * 60 * 1000);
                conn.setConnectTimeout(1 * 60 * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);


            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            // Uri.Builder is used only to form-encode the parameters. getEncodedQuery yields a
            // body such as group_id=7&receiver_user_id=12, which is written as the POST body.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("group_id", group_id)
                    .appendQueryParameter("receiver_user_id", prefs.getString("user_id", ""));


            String query = builder.build().getEncodedQuery();


            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                // getResponseCode makes the request complete, but its value is ignored. An HTTP
                // error status surfaces only as an IOException from getInputStream below, which
                // sets error.
                conn.getResponseCode();
                conn.getResponseMessage();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            String responseString = "";
            BufferedReader reader = null;
            try {
                // The lines are joined without separators, which does not change the meaning of a
                // JSON reply.
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                responseString = sb.toString();
                reader.close();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            } finally {
                // Runs in finally, so the connection is released whether reading succeeded or
                // failed.
                conn.disconnect();
            }


            return responseString;

        }

        /**
         * Runs on the main thread, so changing the lists and calling notifyDataSetChanged here
         * cannot interleave with getView.
         */
        public void onPostExecute(String result) {
            Constant.logDakhav(result);
            // After a network failure the previous contents and counts stay as they are, and no
            // read or delete follow-ups start.
            if (!error) {

                //show it here in the listview
                try {

                    // Lists are cleared before parsing. The reply must be a JSON object whose
                    // response_message parses as a JSON array of message objects.
                    clearList();
                    JSONObject mainJson = new JSONObject(result);
                    String response_code = mainJson.getString("response_code");
                    String response_message = mainJson.getString("response_message");
                    JSONArray jData = new JSONArray(response_message);

                    // Counts the messages in this reply. Comparing it with previous_chat_length
                    // detects additions and deletions alike.
                    current_chat_length = jData.length();
                    for (int n = 0; n < jData.length(); n++) {
                        JSONObject requestObj = jData.getJSONObject(n);
                        list_message.add(requestObj.getString("message"));
                        list_row_index.add(requestObj.getString("row_index"));
                        list_receiver_user_id.add(requestObj.getString("receiver_user_id"));
                        list_sender_user_id.add(requestObj.getString("sender_user_id"));
                        list_full_name.add(requestObj.getString("full_name"));
                        list_created_at.add(requestObj.getString("created_at"));
                        list_attachment_url.add(requestObj.getString("attachment_url"));
                        list_save_message.add(requestObj.getString("save_message"));
                        list_read_unread.add(requestObj.getString("read_unread"));
                        list_reply_text.add(requestObj.getString("reply_text"));
                        list_reply_from_name.add(requestObj.getString("reply_from_name"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // here we check if the number of messages has increased
                if (current_chat_length != previous_chat_length) {
                        if (is_message_sent) {
                            fabScrollToBottom.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        } else {
                            if (scrolled) {
                                fabScrollToBottom.setVisibility(View.VISIBLE);
                                // The position is taken before notifyDataSetChanged because
                                // transcript mode will scroll to the end. The posted Runnable
                                // restores it after the next layout pass.
                                int currentPosition = lv_chat.getFirstVisiblePosition();
                                adapter.notifyDataSetChanged();

                                lv_chat.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Set the scroll position
                                        lv_chat.setSelection(currentPosition);
                                        // Optionally, tell the list item to take focus
                                        View v = lv_chat.getChildAt(currentPosition);
                                        if (v != null) {
                                            v.requestFocus();
                                        }
                                    }
                                });
                            } else {
                                fabScrollToBottom.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            }
                        }

                }
                // The first successful poll always redraws, even with zero messages, where the
                // count check alone would compare 0 with 0 and skip the redraw.
                if (!once) { // refresh the list on the first load

                    adapter.notifyDataSetChanged();
                    once = true;
                }
                // Saved after the comparison, so the next poll compares against this reply.
                previous_chat_length = current_chat_length;
                // Reset on every completed poll, so only the poll right after a send is treated as
                // a send.
                is_message_sent = false;
                // Both follow-up tasks copy the lists in their constructors here on the main
                // thread, so they work on exactly this poll's data.
                new DeleteChatMessagesAsyncTask().execute();
                new SetReadMessagesAsyncTask().execute();

            }

        }

    }

    /**
     * Posts the input text along with the user's id and name, the group id and name, the pending
     * reply, any attachment and the switch state. On response_code 0 it clears the reply and
     * attachment, marks is_message_sent and polls at once.
     */
    public class SendMessageAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;

        public SendMessageAsyncTask() {
            super();
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(final String... args) {
            URL url = null;
            try {
                url = new URL(Constant.url_send_group_message);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(1 * 60 * 1000);
                conn.setConnectTimeout(1 * 60 * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);


            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            // The "" + prefix turns a null extra or preference into the text "null" instead of a
            // missing parameter.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("sender_user_id", "" + prefs.getString("user_id", ""))
                    .appendQueryParameter("group_id", "" + group_id)
                    .appendQueryParameter("full_name", "" + prefs.getString("full_name", ""))
                    .appendQueryParameter("message", "" + ed_chat_text.getText().toString())
                    .appendQueryParameter("reply_text", reply_text)
                    .appendQueryParameter("reply_from", reply_from)
                    .appendQueryParameter("group_name", group_name)
                    .appendQueryParameter("image_string", imgStrAttachment)
                    .appendQueryParameter("save_message", sw_personal_info.isChecked() ? "0" : "1");


            String query = builder.build().getEncodedQuery();


            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                conn.getResponseCode();
                conn.getResponseMessage();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            String responseString = "";
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                responseString = sb.toString();
                reader.close();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }


            return responseString;

        }

        public void onPostExecute(String result) {

            // On a network error nothing is cleared, so the input text, reply and attachment
            // remain for another try.
            if (!error) {

                try {

                    JSONObject mainJson = new JSONObject(result);
                    String response_code = mainJson.getString("response_code");
                    String response_message = mainJson.getString("response_message");

                    // Only response_code "0" counts as success. Any other code leaves the input,
                    // reply and attachment unchanged and shows nothing.
                    if (response_code.equals("0")) {
                        // Clearing the attachment here means the next text message will not resend
                        // the photo.
                        imgStrAttachment = "";
                        is_message_sent = true;
                        lv_chat.setSelection(adapter.getCount()); // scroll back to the bottom of the page
                        rlReply.setVisibility(View.GONE);
                        reply_text = "";
                        tv_reply_text.setText("");
                        // This immediate poll picks up the new message. Because is_message_sent is
                        // true, it redraws at the bottom even if the user had scrolled up.
                        new GetGroupChatMessagesAsyncTask().execute();
                        // The input is cleared only after success, so a failed send keeps the
                        // typed text.
                        ed_chat_text.setText("");

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    }


    /**
     * This method is used to get the chat save message,
     * this is used to know if the chat has to be saved or not
     */
    public class GetChatSaveMessageAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        // the switch sets made before this request: if the switch is set again before the reply, the reply is out of date
        int sets_before = save_message_sets;

        public GetChatSaveMessageAsyncTask() {
            super();
        }

        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(final String... args) {
            URL url = null;
            try {
                url = new URL(Constant.url_group_get_chat_save_messages);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(1 * 60 * 1000);
                conn.setConnectTimeout(1 * 60 * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);


            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("group_id", group_id);

            String query = builder.build().getEncodedQuery();


            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                conn.getResponseCode();
                conn.getResponseMessage();


            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            String responseString = "";
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                responseString = sb.toString();
                reader.close();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            } finally {
                conn.disconnect();
            }


            return responseString;

        }

        public void onPostExecute(String result) {
            Constant.logDakhav("send result " + result);
            // A reply is applied only if the switch was not changed after this task was created.
            // For example, a task made when the count was 3 is dropped if a flip raised the count
            // to 4 before the reply arrived, so the stale reply cannot undo that flip.
            if (!error && sets_before == save_message_sets) {

                try {

                    JSONObject mainJson = new JSONObject(result);
                    String response_code = mainJson.getString("response_code");
                    String response_message = mainJson.getString("response_message");

                    if (response_code.equals("0")) {
                        // the get is successful
                        JSONArray jData = new JSONArray(response_message);
                        // Every object in the array is applied in turn, so if there are several,
                        // the last one decides where the switch ends up.
                        for (int x = 0; x < jData.length(); x++) {
                            JSONObject obj = jData.getJSONObject(x);
                            // save_message "0" means private and should leave the switch checked;
                            // any other value should leave it unchecked.
                            if (obj.getString("save_message").equals("0")) {
                                if (!sw_personal_info.isChecked()) {
                                    // the chat became private, show the alert
                                    Constant.generateSimpleDialog(GroupChatActivity.this,
                                           "Chat status changed" ,
                                             "Chat is private now");

                                    // setChecked fires the switch listener, which posts the state
                                    // back and bumps save_message_sets. Replies to tasks created
                                    // before this one are then discarded.
                                    sw_personal_info.setChecked(true);

                                }
                            } else {
                                if (sw_personal_info.isChecked()) {
                                    // the chat is no longer private, show the alert
                                    Constant.generateSimpleDialog(GroupChatActivity.this,
                                           "Chat status changed" ,
                                            "Chat is not private now");
                                    sw_personal_info.setChecked(false);

                                }
                            }

                        }
                    } else {
                        // response code is not successful
                        Constant.generateSimpleDialog(GroupChatActivity.this,
                             "Error" ,
                             "Something went wrong");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }

    }


    /**
     * This is used to set the chat save message information
     */
    public class SetChatSaveMessageAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;

        public SetChatSaveMessageAsyncTask() {
            super();
        }

        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(final String... args) {
            URL url = null;
            try {
                url = new URL(Constant.url_group_set_chat_save_messages);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(1 * 60 * 1000);
                conn.setConnectTimeout(1 * 60 * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);


            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("group_id", group_id)
                    .appendQueryParameter("save_message", sw_personal_info.isChecked() ? "0" : "1");

            String query = builder.build().getEncodedQuery();


            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                conn.getResponseCode();
                conn.getResponseMessage();


            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            String responseString = "";
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                responseString = sb.toString();
                reader.close();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }


            return responseString;

        }

        public void onPostExecute(String result) {
            Constant.logDakhav("send result " + result);
            if (!error) {

                try {

                    JSONObject mainJson = new JSONObject(result);
                    String response_code = mainJson.getString("response_code");
                    String response_message = mainJson.getString("response_message");

                    // Only failure is reported. Success changes nothing locally because the switch
                    // already shows the new state.
                    if (!response_code.equals("0")) {
                        // response code is not successful
                        Constant.generateSimpleDialog(GroupChatActivity.this,
                               "Error",
                             "Something went wrong");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }

    }

    /**
     * This module is used to mark the received unread chat messages as read.
     */
    public class SetReadMessagesAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        // copied on the main thread, which clears and refills the lists at each poll
        List<String> sender_ids = new ArrayList<>(list_sender_user_id), receiver_ids = new ArrayList<>(list_receiver_user_id), read_unread = new ArrayList<>(list_read_unread), row_index = new ArrayList<>(list_row_index);

        public SetReadMessagesAsyncTask() {
            super();
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(final String... args) {
            URL url = null;
            List<String> read_row_list = new ArrayList<>();

            // For example, rows 41, 42 and 43 all addressed to this user, where 41 and 43 have
            // read_unread "0", give a read_list value of 41,43.
            for (int i = 0; i < sender_ids.size(); i++) {
                if ((receiver_ids.get(i).equals(prefs.getString("user_id", ""))) && read_unread.get(i).equals("0")) {
                    read_row_list.add(row_index.get(i));
                }
            }

            // now the row_index has been added to list
            if (read_row_list.size() != 0) {
                if (!read_row_list.equals("")) {
                } else {
                    return "";
                }
            } else {
                // When no row qualifies, no request is made. The empty result then fails JSON
                // parsing in onPostExecute, and that failure is only printed.
                return "";
            }
            try {
                url = new URL(Constant.url_set_read);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(1 * 60 * 1000);
                conn.setConnectTimeout(1 * 60 * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);


            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            // TextUtils.join turns the list into one comma-separated value before it is
            // form-encoded.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("read_list", TextUtils.join(",", read_row_list));


            String query = builder.build().getEncodedQuery();
            Constant.logDakhav("delete query - " + query);

            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                conn.getResponseCode();
                conn.getResponseMessage();


            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            String responseString = "";
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                responseString = sb.toString();
                reader.close();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            return responseString;
        }


        public void onPostExecute(String result) {
            Constant.logDakhav("read unread response = " + result);
            // The reply is parsed but changes no state. The next poll's read_unread values show
            // whether the rows were marked.
            if (!error) {

                try {

                    JSONObject mainJson = new JSONObject(result);
                    String response_code = mainJson.getString("response_code");
                    String response_message = mainJson.getString("response_message");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Sends the row indexes of received messages that are not to be saved
     * to the server so that they get deleted
     */
    public class DeleteChatMessagesAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        // copied on the main thread, which clears and refills the lists at each poll
        List<String> sender_ids = new ArrayList<>(list_sender_user_id), receiver_ids = new ArrayList<>(list_receiver_user_id), save_message = new ArrayList<>(list_save_message), row_index = new ArrayList<>(list_row_index);

        public DeleteChatMessagesAsyncTask() {
            super();
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(final String... args) {
            URL url = null;
            List<String> delete_row_list = new ArrayList<>();
            if (!(save_message.size() == 0)) {

                // For example, row 7 (to this user, save_message "0"), row 8 (to this user, "1")
                // and row 9 (to another user, "0") give a delete_list value of 7.
                for (int i = 0; i < sender_ids.size(); i++) {
                    if ((receiver_ids.get(i).equals(prefs.getString("user_id", "")))) {
                        if (save_message.get(i).equals("0")) {
                            delete_row_list.add(row_index.get(i));
                        }
                    }
                }

                // now the row_index has been added to list
                if (delete_row_list.size() != 0) {
                    if (!delete_row_list.equals("")) {
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            } else {
                // if the list_save_message contains nothing then return
                return "";
            }
            try {
                url = new URL(Constant.url_delete_chat_messages);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(1 * 60 * 1000);
                conn.setConnectTimeout(1 * 60 * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);


            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            // Uses the same join-then-encode step as the read task, under the parameter name
            // delete_list.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("delete_list", TextUtils.join(",", delete_row_list));


            String query = builder.build().getEncodedQuery();
            Constant.logDakhav("delete query - " + query);

            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                conn.getResponseCode();
                conn.getResponseMessage();


            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            String responseString = "";
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                responseString = sb.toString();
                reader.close();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            return responseString;
        }


        public void onPostExecute(String result) {
            // As in the read task, the reply is parsed only so that a JSONException can be
            // printed; no state changes here.
            if (!error) {

                try {

                    JSONObject mainJson = new JSONObject(result);
                    String response_code = mainJson.getString("response_code");
                    String response_message = mainJson.getString("response_message");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * This is where we delete the message. So this is to delete a selected messaged by long pressing the message
     */
    public class DeleteMessageAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        String row_index = "";

        public DeleteMessageAsyncTask(String row_index) {
            super();
            // The index comes from the snapshot taken when the long-press dialog opened.
            this.row_index = row_index;
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(final String... args) {
            URL url = null;
            try {
                url = new URL(Constant.url_delete_chat_individual_message);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(1 * 60 * 1000);
                conn.setConnectTimeout(1 * 60 * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);


            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            // Only row_index is sent; this task adds no user id to the request.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("row_index", row_index);


            String query = builder.build().getEncodedQuery();


            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                conn.getResponseCode();
                conn.getResponseMessage();


            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            String responseString = "";
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                responseString = sb.toString();
                reader.close();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }


            return responseString;

        }

        public void onPostExecute(String result) {

            if (!error) {

                try {

                    JSONObject mainJson = new JSONObject(result);
                    String response_code = mainJson.getString("response_code");
                    String response_message = mainJson.getString("response_message");

                    // The count drop seen by that poll triggers a redraw.
                    if (response_code.equals("0")) {
                        new GetGroupChatMessagesAsyncTask().execute();

                    } else {
                        // response code is not successful
                        Constant.generateSimpleDialog(GroupChatActivity.this,
                                "Error" ,
                             "Failed to delete the contact");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    }


    /**
     * Handles the storage permission result and then offers the attachment choices
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code is handled here; other codes go to the superclass.
        // grantResults can be empty when the request is interrupted, and then nothing is shown.
        switch (requestCode) {
            case Constant.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                try {
                    if (grantResults.length > 0) {
                        // If granted, the same attachment dialog as the attachment button's is
                        // shown. If denied, a dialog explains that the permission is needed to
                        // send attachments.
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            final CharSequence[] items = {"Take photo", "Choose from gallery"};
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(GroupChatActivity.this);
                            builder.setTitle("Add Attachment");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (items[i].equals("Take photo")) {
                                        File f = getOutputMediaFile();
                                        if (f == null) {
                                            Toast.makeText(GroupChatActivity.this, "Failed to create the photo file", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // getUriForFile needs a FileProvider registered under the
                                        // authority <package>.fileprovider whose paths cover this
                                        // Pictures folder; otherwise it throws.
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(GroupChatActivity.this, getPackageName() + ".fileprovider", f));

                                        startActivityForResult(intent, REQUEST_CAMERA);
                                    } else if (items[i].equals("Choose from gallery")) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                        startActivityForResult(intent, RESULT_LOAD_IMAGE);
                                    }
                                }
                            });
                            builder.show();
                        } else {
                            Constant.generateSimpleDialog(GroupChatActivity.this,
                                "Storage permission" ,
                                "Please allow storage permission to send attachment");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Both photo sources are handled the same way once a Uri is known. The image is downsized by
     * chitraChotyaAakaracheKara, compressed to PNG (which is lossless and ignores the quality of
     * 100), Base64-encoded without line breaks and sent at once as a message. Results other than
     * RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //The Camera Photos are saved to the specified File by the Camera itself so all we have to do here is: File file = new File(file_path);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                try {
                    // The camera wrote into the file named by getOutputMediaFile. filePath must
                    // still hold that path when the result arrives.
                    File file = new File(filePath);
                    // Uri.fromFile produces a file Uri that the app's own content resolver can
                    // open for decoding.
                    chitraChotyaAakaracheKara(Uri.fromFile(file));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    if (selectedBitmap != null)
                        selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    //encode image with base64 to convert it to a string for uploading to the server
                    imgStrAttachment = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
                    // If no bytes were produced, decoding failed, and the user gets a toast
                    // instead of a send.
                    if (!imgStrAttachment.equals("")) {
                        new SendMessageAsyncTask().execute();
                    } else {
                        Toast.makeText(GroupChatActivity.this,
                                "Failed to get image", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == RESULT_LOAD_IMAGE) {
                if (resultCode == RESULT_OK && data != null) {
                    Uri pickedImage = data.getData();
                    if (pickedImage == null) {
                        Constant.generateSimpleDialog(GroupChatActivity.this,
                            "PIC URI is null",
                            "");
                    } else {
                        // Let's read picked image path using content resolver
                        String[] filePath = {MediaStore.Images.Media.DATA};
                        // The query only checks that the picked Uri resolves. The cursor is closed
                        // without reading any row.
                        Cursor cursor = getContentResolver().query(pickedImage, filePath, null, null, null);
                        if (cursor == null) {
                            Constant.generateSimpleDialog(GroupChatActivity.this,
                                "Cursor is null",
                                 "");
                        } else {
                            cursor.close();
                            getPath(pickedImage);
                            // Decoding goes through the content Uri itself, not a file path, so it
                            // works for any Uri the resolver can open.
                            chitraChotyaAakaracheKara(pickedImage);
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            if (selectedBitmap != null)
                                selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                            imgStrAttachment = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);

                            if (!imgStrAttachment.equals(""))
                                new SendMessageAsyncTask().execute();
                            else
                                Toast.makeText(GroupChatActivity.this, "Failed to get image", Toast.LENGTH_LONG).show();
                        }
                    }

                }
            }
        }
    }

    /**
     * Decodes uri into selectedBitmap at full size. If both sides are at least 900 pixels, it
     * decodes again at half size and scales so the shorter side becomes 900 with the aspect ratio
     * kept. For example, 3000x4000 decodes at half size to 1500x2000; since h > w, image_h =
     * (int)(900 * 4000/3000) = 1200, giving 900x1200.
     */
    void chitraChotyaAakaracheKara(Uri uri) {
        int image_w = 900;  // this where we defines which image size is small enough to be uploaded
        int image_h = 900;
        decodeWithSampleSize(1, uri);
        // A failed decode leaves selectedBitmap null, and onActivityResult then has no bytes to
        // send.
        if (selectedBitmap == null)
            return;
        float h = selectedBitmap.getHeight();
        float w = selectedBitmap.getWidth();
        // If either side is under 900, for example 800x2000, the full-size decode is kept without
        // any scaling.
        if (w < image_w || h < image_h) {
        } else {

            // The half-size decode lowers memory use before the exact scaling. The ratios below
            // come from the full-size sides, whose proportions match the half-size ones.
            decodeWithSampleSize(2, uri);
            float w_by_h = w / h;
            float h_by_w = h / w;
            // scale so that the shorter side becomes 900 and the aspect ratio is kept
            if (h > w) {
                image_h = (int) (image_w * h_by_w);
                // filter false scales without bilinear filtering.
                selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap, image_w, image_h, false);
            } else {
                image_w = (int) (image_h * w_by_h);
                selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap, image_w, image_h, false);
            }
        }
    }

    /**
     * Replaces selectedBitmap with uri decoded at the given inSampleSize, where 2 halves each
     * side. The try-with-resources closes the stream. decodeStream returns null for data it cannot
     * decode.
     */
    void decodeWithSampleSize(int sample_size, Uri uri) {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample_size;
            selectedBitmap = BitmapFactory.decodeStream(input, null, options);
        } catch (FileNotFoundException e) {
            // A missing file sets the bitmap to null and shows a toast, so the caller sees a
            // failed decode.
            selectedBitmap = null;
            Toast.makeText(GroupChatActivity.this, "File not found", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the MediaStore DATA column for uri. It falls back to uri.getPath() when the query
     * returns no cursor, and returns null for a null uri.
     */
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Reads the first row, which for a single-image Uri is the row of that image.
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        return uri.getPath();
    }

    /**
     * Creates, if needed, a folder named after app_name under the public Pictures directory. It
     * returns a not-yet-existing IMG_yyyyMMdd_HHmmss.jpg file inside it and also saves that path
     * in filePath.
     */
    private File getOutputMediaFile() { // stores the photo in a folder
        File mediastorage = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
        if (!mediastorage.exists()) {
            if (!mediastorage.mkdirs()) {
                // Returning null makes both attachment dialogs show a toast instead of starting
                // the camera.
                return null; // if not successful we return from here
            }
        }
        // The name has one-second resolution, so two calls within the same second produce the same
        // file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        filePath = mediastorage.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
        return new File(mediastorage.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }


}
