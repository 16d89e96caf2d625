/*
 * Shows a one-to-one chat with the friend named in the intent extras, keeping it current by
 * polling a server over HTTP while the activity is resumed. Each Timer tick starts
 * GetChatMessagesAsyncTask and GetChatSaveMessageAsyncTask. The first clears and refills a set of
 * parallel lists, one entry per message at the same index, which MyListAdapter reads by position,
 * and then starts DeleteChatMessagesAsyncTask and SetReadMessagesAsyncTask on copies of those
 * lists. Text, an audio sticker from GetAudioListAsyncTask, or a camera or gallery image
 * downscaled and Base64-encoded into imgStrAttachment all go out through SendMessageAsyncTask,
 * which on success fetches again at once. A switch marks the chat private;
 * SetChatSaveMessageAsyncTask posts it, and the poll moves the switch to match the server unless
 * save_message_sets shows the user changed it meanwhile. Every task posts a form-encoded body and
 * expects a JSON object with response_code and response_message.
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
import com.bumptech.glide.RequestBuilder;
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
 * One instance per open chat; the friend is fixed by the extras read in onCreate and used by every
 * request body.
 */
public class ChatActivity extends AppCompatActivity {

    private Button btn_send_message;
    private AlertDialog dialog;
    private EditText ed_chat_text;
    ImageView fabScrollToBottom;
    private ImageView ivBackArrow, iv_attachment,iv_audio_stickers;
    private ListView lv_chat;
    private ProgressDialog progressdialog;
    private TextView tv_action_bar_title;
    private Switch sw_personal_info;
    /**
     * Recreated in each onResume and cancelled in onPause and onDestroy, so polling runs only
     * while the activity is in front.
     */
    Timer t;
    /**
     * Position into the three audio lists, kept as a string; an empty string means the next
     * SendMessageAsyncTask sends the typed text instead of a sticker.
     */
    String audio_id_selected="";
    /**
     * imgStrAttachment holds the Base64 PNG of a picked image and is sent as image_string with
     * every message until a send succeeds; filePath is set by getOutputMediaFile and read back
     * when the camera returns.
     */
    private String imgStrAttachment = "", filePath;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1,REQUEST_CAMERA = 55;
    private final int RESULT_CROP = 2;
    /**
     * Output of decodeWithSampleSize and chitraChotyaAakaracheKara; null when the image could not
     * be opened or decoded.
     */
    private Bitmap selectedBitmap;
    /**
     * Public and static, so it can be read without an instance; set from the friend_user_id extra
     * in onCreate and reset to an empty string in onPause.
     */
    public static String receiver_user_id = "";
    private MyListAdapter adapter;
    /**
     * list_get_audio_url belongs with the message lists below (audio per message); list_audio_url,
     * list_audio_id and list_audio_name are the sticker catalogue, where index i in each list
     * describes the same sticker.
     */
    List<String> list_get_audio_url= new ArrayList<String>(),list_audio_url=new ArrayList<String>();
    List<String> list_audio_id=new ArrayList<String>();
    List<String> list_audio_name=new ArrayList<String>();
    List<String> list_read_unread=new ArrayList<String>();

    /**
     * Parallel message lists: index i in each refers to the same message. They are only cleared
     * together in clearList and refilled together in GetChatMessagesAsyncTask, which keeps every
     * index aligned with list_message, the list that sets the adapter's count.
     */
    List<String> list_row_index = new ArrayList<String>();
    List<String> list_message = new ArrayList<String>();
    List<String> list_reply_from_name=new ArrayList<String>();
    List<String> list_reply_text=new ArrayList<String>();
    List<String> list_receiver_user_id = new ArrayList<String>();
    List<String> list_sender_user_id = new ArrayList<String>();
    List<String> list_full_name = new ArrayList<String>();
    List<String> list_created_at = new ArrayList<String>();
    List<String> list_attachment_url = new ArrayList<String>();
    List<String> list_save_message = new ArrayList<String>();
    /**
     * Lets the data-set observer jump to the last row on the first change only.
     */
    private boolean once_scrolled = false;
    /**
     * Message counts of the latest and the previous poll; a refresh of the list view is triggered
     * only when they differ.
     */
    private int current_chat_length = 0, previous_chat_length = 0;
    // how many times the private switch was set; read by the poll on the Timer thread
    volatile int save_message_sets = 0;
    private SharedPreferences prefs;
    /**
     * All filled from intent extras in onCreate; friend_user_code and friend_user_id go into the
     * server requests.
     */
    private String friend_full_name, friend_user_code = "", friend_user_id = "",
            profile_pic_url = "", save_message = "0";
    CircleImage ivProfileImage;
    /**
     * is_message_sent is set by a successful send so the next fetch stays at the bottom; scrolled
     * is set by the scroll listener when the user is away from the bottom; once forces one refresh
     * on the first fetch.
     */
    private boolean is_first_time = true, is_message_sent = false, scrolled = false, once = false;
    /**
     * Static flag, true from onCreate or onResume until onPause or onDestroy, readable from
     * outside without an instance.
     */
    public static boolean is_chat_activity_running = false;
    /**
     * Filled by the Reply action of the long-press dialog, sent with the next message, and cleared
     * by Cancel or by a successful send.
     */
    private String reply_text="",reply_from="";
    RelativeLayout rlReply;
    TextView tv_reply_text;
    TextView tv_cancel_reply;

    /**
     * Without a stored user_code the activity hands over to StartActivity and finishes; otherwise
     * it binds the views, reads the friend's details from the extras and wires every listener.
     * Polling itself starts in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen draws its own title bar (back arrow, picture and title), so the default
        // action bar is hidden.
        getSupportActionBar().hide();
        prefs = getSharedPreferences("majhe_prefs", MODE_PRIVATE);
        is_chat_activity_running = true;
        // The same key is read twice; both a null and an empty value count as not logged in.
        if (prefs.getString("user_code", "") == null || prefs.getString("user_code", "").equals("")) {
            Intent intent = new Intent(ChatActivity.this, StartActivity.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.chat_activity);
            Constant.killNotification(ChatActivity.this);
            friend_full_name = getIntent().getStringExtra("friend_full_name");
            // The same friend_user_id extra fills both the static receiver_user_id and the
            // instance field used by the requests.
            receiver_user_id = getIntent().getStringExtra("friend_user_id");
            friend_user_id = getIntent().getStringExtra("friend_user_id");
            friend_user_code = getIntent().getStringExtra("friend_user_code");
            save_message = getIntent().getStringExtra("save_message");
            profile_pic_url = getIntent().getStringExtra("profile_pic_url");
            rlReply= findViewById(R.id.rlReply);
            tv_reply_text=findViewById(R.id.tv_reply_text);
            tv_cancel_reply=findViewById(R.id.tv_cancel_reply);
            fabScrollToBottom= findViewById(R.id.fabScrollToBottom);
            sw_personal_info= findViewById(R.id.sw_personal_info);
            ivBackArrow=findViewById(R.id.ivBackArrow);
            ivProfileImage=findViewById(R.id.ivProfileImage);
            iv_attachment=findViewById(R.id.iv_attachment);
            iv_audio_stickers=findViewById(R.id.iv_audio_stickers);
            tv_action_bar_title = findViewById(R.id.tv_action_bar_title);
            ed_chat_text=findViewById(R.id.ed_chat_text);
            btn_send_message= findViewById(R.id.btn_send_message);
            lv_chat = findViewById(R.id.lv_chat);
            // With ALWAYS_SCROLL the list moves to the last row whenever the adapter reports new
            // data, which the fetch logic relies on when it does not restore a position itself.
            lv_chat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            // The layout id only satisfies the ArrayAdapter constructor; rows are inflated in
            // getView from one of two layouts chosen per message.
            adapter = new MyListAdapter(ChatActivity.this, R.layout.layout_message_sent);
            lv_chat.setAdapter(adapter);
            // Runs on every notifyDataSetChanged. Only the first call jumps to the last row;
            // once_scrolled is set after every call, so later refreshes leave positioning to
            // transcript mode and the fetch logic.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (!once_scrolled) {
                        super.onChanged();
                        lv_chat.setSelection(adapter.getCount());
                    }
                    once_scrolled = true;
                }
            });
            // Pre-fills the input with text handed over through MainActivity.sharedText, then
            // clears that static field so it is used for one chat only.
            ed_chat_text.setText(MainActivity.sharedText+"");
            MainActivity.sharedText="";
            // An empty picture URL leaves the default image in place instead of starting a Glide
            // load.
            if (!profile_pic_url.equals("")) {
                Glide.with(ChatActivity.this).load(profile_pic_url).fitCenter().into(ivProfileImage);
            }
            // Drops the pending reply: hides the banner and clears reply_text so the next message
            // goes out without a quoted reply.
            tv_cancel_reply.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rlReply.setVisibility(View.GONE);
                            reply_text="";
                            tv_reply_text.setText("");
                        }
                    });

            ivBackArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the soft keyboard before finishing; any failure there is logged and
                    // the activity still finishes.
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            });
            // Messages sent by the logged-in user (sender id equals the stored user_id) get the
            // dialog with the delete action, others get it without.
            lv_chat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, final View view,
                                               final int position, long id) {
                    String user_id = prefs.getString("user_id", "");
                    if (list_sender_user_id.get(position).equals(user_id)) {
                        showMessageAlert(position, 1);
                    } else {
                        showMessageAlert(position, 0);
                    }
                    return true;
                }
            });
            // Jumps to the last row and hides the button until the user scrolls away again.
            fabScrollToBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lv_chat.setSelection(adapter.getCount());
                    fabScrollToBottom.setVisibility(View.GONE);
                }
            });
            // Only a stop while the last row is visible counts as being at the bottom; any other
            // state change, including the start of a scroll, sets scrolled and shows the button.
            // Example: 20 messages and no headers or footers, last visible position 19 meets 20 -
            // 1, so scrolled becomes false.
            lv_chat.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                            && lv_chat.getLastVisiblePosition() - lv_chat.getHeaderViewsCount() - lv_chat.getFooterViewsCount()
                            >= (adapter.getCount() - 1)) {
                        scrolled = false;
                        fabScrollToBottom.setVisibility(View.GONE);
                    }
                    else {
                        scrolled = true;
                        fabScrollToBottom.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                }
            });
            tv_action_bar_title.setText(friend_full_name);
            // Fires both for a tap and for setChecked calls made by the poll when the server state
            // differs, so either way the new state is posted. The counter bump after starting the
            // request makes any poll reply already in flight be discarded.
            sw_personal_info.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    new SetChatSaveMessageAsyncTask().execute();
                    save_message_sets++;
                }
            });
            // Only non-empty text is sent; the whole send, including any pending attachment and
            // reply, happens in SendMessageAsyncTask.
            btn_send_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(ed_chat_text.getText().toString().length()>0){
                        new SendMessageAsyncTask().execute();
                    }
                }
            });
            // The choice dialog appears only when Constant.checkStoragePermission returns true;
            // the same dialog is also built in onRequestPermissionsResult when the storage
            // permission request is granted.
            iv_attachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Constant.checkStoragePermission(ChatActivity.this)) {
                        final CharSequence[] items = {"Take photo", "Choose from gallery"};
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ChatActivity.this);
                        builder.setTitle("Add Attachment");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {

                                // The choice is matched by its label, so the strings here must
                                // stay equal to those in items.
                                if (items[item].equals("Take photo")) {

                                    // Create the File where the photo should go
                                    File f = getOutputMediaFile();
                                    // A null file means the picture folder could not be created,
                                    // so the camera is not started at all.
                                    if (f == null) {
                                        Toast.makeText(ChatActivity.this, "Failed to create the photo file", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    Intent intent = new Intent(
                                            MediaStore.ACTION_IMAGE_CAPTURE);
                                    // a content URI: a file URI may not leave the app (Android 7 and later)
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ChatActivity.this, getPackageName() + ".fileprovider", f));
                                    // The camera writes to the file from getOutputMediaFile;
                                    // onActivityResult later reads it through filePath, which that
                                    // method set.
                                    startActivityForResult(intent, REQUEST_CAMERA);
                                } else if (items[item].equals("Choose from gallery")) {

                                    Intent intent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    // The gallery result comes back in onActivityResult as a
                                    // content URI in the result data.
                                    startActivityForResult(intent, RESULT_LOAD_IMAGE);

                                }
                            }
                        });
                        builder.show();

                    }
                }
            });
            // Fetches the sticker list first; the picker dialog opens from that task's
            // onPostExecute once the list has arrived.
            iv_audio_stickers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Constant.checkStoragePermission(ChatActivity.this)) {
                        new GetAudioListAsyncTask().execute();
                    }
                }
            });
        }
    }

    /**
     * A cancelled Timer cannot be reused, so a new one is made on every resume. The first tick
     * runs at once (delay 0) and then every Constant.chat_refresh_rate milliseconds; each tick
     * starts two new tasks without waiting for the previous ones, so replies can overlap when a
     * round trip is longer than the period.
     */
    @Override
    protected void onResume() {
        is_chat_activity_running = true;
        super.onResume();
        t = new Timer();
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new GetChatMessagesAsyncTask().execute();
                new GetChatSaveMessageAsyncTask().execute();
            }
        }, 0, Constant.chat_refresh_rate);
    }

    /**
     * Clears the three sticker lists together so their indexes stay aligned.
     */
    void clearAudioList() {
        list_audio_id.clear();
        list_audio_name.clear();
        list_audio_url.clear();
    }

    /**
     * Builds a toast from the custom_toast_unread_message layout and centres it on the screen.
     */
    void showCustomToast() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast_unread_message, findViewById(R.id.custom_toast_container));

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Clears every per-message list, including list_get_audio_url, so that the refill in
     * GetChatMessagesAsyncTask starts from aligned, empty lists.
     */
    private void clearList() {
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
        list_get_audio_url.clear();
    }

    /**
     * Cancelling the Timer stops new ticks; tasks already started still run to their
     * onPostExecute. The shared markers are reset so the chat no longer counts as open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        is_chat_activity_running = false;
        FrFriendList.opened_friend_user_id = "0";
        receiver_user_id = "";
        if (t != null) {
            t.cancel();
        }
    }

    /**
     * Repeats the reset from onPause in case the activity is destroyed on that path as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        is_chat_activity_running = false;
        FrFriendList.opened_friend_user_id = "0";
        if (t != null) {
            t.cancel();
        }
    }

    /**
     * Posts the two user ids and receives the whole conversation as a JSON array; the reply
     * replaces the contents of all message lists and decides how the list view is refreshed and
     * positioned.
     */
    public class GetChatMessagesAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Set by any IOException in doInBackground; onPostExecute then leaves the lists and view
         * as they were.
         */
        boolean error = false;
        int majha_code = 0;

        @Override
        public void onPreExecute() {
        }

        /**
         * Opens a POST connection, writes the form body, then reads the reply line by line into
         * one string with the line breaks dropped, which is harmless for JSON; the connection is
         * closed in the finally block.
         */
        @Override
        protected String doInBackground(String... params) {
            URL url = null;
            try {
                url = new URL(Constant.url_get_chat_messages);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            // Uri.Builder is used only to form-encode the body: user ids 5 and 9 give
            // sender_user_id=5&receiver_user_id=9.
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("sender_user_id", prefs.getString("user_id", ""));
            builder.appendQueryParameter("receiver_user_id", friend_user_id);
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

                // getResponseCode sends the request and waits for the status; the value is not
                // checked, so a failing status shows up as an IOException from getInputStream
                // below, which sets error.
                conn.connect();
                conn.getResponseCode();
                conn.getResponseMessage();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            String st = "";
            String inputStr = "";
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((inputStr = br.readLine()) != null) {
                    st += inputStr;
                }
                br.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            } finally {
                conn.disconnect();
            }

            return st;
        }

        /**
         * Runs after each fetch. The lists are cleared before parsing, so a reply that fails to
         * parse partway leaves only the rows read so far; with error set, nothing is cleared and
         * the counts stay equal, so the view is not refreshed.
         */
        public void onPostExecute(String st) {
            if (!error) {
                try {
                    clearList();
                    JSONObject js = new JSONObject(st);
                    String response_code = js.getString("response_code");
                    String response_message = js.getString("response_message");

                    // response_message holds the array as a JSON string, so it is parsed a second
                    // time; response_code is read but not checked here.
                    JSONArray ja = new JSONArray(response_message);
                    {
                        // Set before the loop so the count matches the array even if a row later
                        // fails to parse.
                        current_chat_length = ja.length();
                        // Each JSON field goes into its own list at the same index; every row must
                        // carry all eleven fields, or getString throws and the rest of the array
                        // is skipped.
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            list_message.add(jo.getString("message"));
                            list_row_index.add(jo.getString("row_index"));
                            list_receiver_user_id.add(jo.getString("receiver_user_id"));
                            list_sender_user_id.add(jo.getString("sender_user_id"));
                            list_created_at.add(jo.getString("created_at"));
                            list_attachment_url.add(jo.getString("attachment_url"));
                            list_save_message.add(jo.getString("save_message"));
                            list_read_unread.add(jo.getString("read_unread"));
                            list_reply_text.add(jo.getString("reply_text"));
                            list_reply_from_name.add(jo.getString("reply_from_name"));
                            list_get_audio_url.add(jo.getString("audio_url"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A refresh happens only when the message count changed: 10 then 11 refreshes, while
            // 10 then 10 does not call notifyDataSetChanged even though the lists already hold the
            // new values.
            if (current_chat_length != previous_chat_length) {
                // Right after an own send the view is refreshed and transcript mode keeps it at
                // the bottom, with the scroll button hidden.
                if (is_message_sent) {
                    fabScrollToBottom.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    Constant.logDakhav("Is message sent");
                } else if (scrolled) {
                    Constant.logDakhav("If scrolled");
                    fabScrollToBottom.setVisibility(View.VISIBLE);
                    final int currentPosition = lv_chat.getFirstVisiblePosition();
                    adapter.notifyDataSetChanged();
                    lv_chat.post(new Runnable() {
                        @Override
                        public void run() {
                            lv_chat.setSelection(currentPosition);
                            View v = lv_chat.getChildAt(currentPosition);
                            if (v != null)
                                v.requestFocus();
                        }
                    });
                } else {
                    fabScrollToBottom.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }

            }
            // Forces one refresh on the first reply: an empty chat gives 0 and 0 above, which
            // skips that block, so this is what first draws the list.
            if (!once) {
                adapter.notifyDataSetChanged();
                once = true;
            }
            // Storing the count makes the next poll compare against this one; is_message_sent is
            // cleared so only one fetch after a send is treated as a send.
            previous_chat_length = current_chat_length;
            is_message_sent = false;
            // Both follow-up tasks copy the freshly filled lists in their field initialisers,
            // which run here, on the thread that called execute.
            new DeleteChatMessagesAsyncTask().execute();
            new SetReadMessagesAsyncTask().execute();
        }
    }

    /**
     * Sends one message built from the current input, the selected sticker, the pending attachment
     * and the pending reply; on success it clears those and fetches the chat again.
     */
    public class SendMessageAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;

        @Override
        public void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            URL url = null;
            try {
                url = new URL(Constant.url_send_message);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            // All fields are posted on every send; reply_text, reply_from and image_string are
            // empty strings when there is no reply or attachment.
            final Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("sender_user_id", prefs.getString("user_id", ""));
            builder.appendQueryParameter("sender_full_name", prefs.getString("full_name", ""));
            builder.appendQueryParameter("receiver_user_id", friend_user_id);
            builder.appendQueryParameter("reply_text", reply_text);
            builder.appendQueryParameter("reply_from", reply_from);
            // With a sticker chosen, its name goes out as the message text and the typed text is
            // not sent. Example: audio_id_selected "2" sends the id, URL and name at index 2 of
            // the three sticker lists.
            if(audio_id_selected.equals("")){
                builder.appendQueryParameter("message", ed_chat_text.getText().toString());
                builder.appendQueryParameter("audio_id", "");
                builder.appendQueryParameter("audio_url", "");
            }else {
                builder.appendQueryParameter("audio_id", list_audio_id.get(Integer.parseInt(audio_id_selected)));
                builder.appendQueryParameter("audio_url", list_audio_url.get(Integer.parseInt(audio_id_selected)));
                builder.appendQueryParameter("message", list_audio_name.get(Integer.parseInt(audio_id_selected)));
            }
            builder.appendQueryParameter("image_string", imgStrAttachment);
            // Checked switch means private and is sent as "0", unchecked as "1", the same mapping
            // the poll uses when it sets the switch.
            builder.appendQueryParameter("save_message", (sw_personal_info.isChecked() ? "0" : "1"));
            String query = builder.build().getEncodedQuery();
            // Reset as soon as the body is built, so a later tap on the send button sends typed
            // text again.
            audio_id_selected="";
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
            String st = "";
            String inputStr = "";
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((inputStr = br.readLine()) != null) {
                    st += inputStr;
                }
                br.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            return st;
        }

        /**
         * Only response_code "0" counts as success; on any other code or an error, the typed text,
         * attachment and reply stay in place for another try.
         */
        public void onPostExecute(String st) {
            if (!error) {
                try {
                    JSONObject js = new JSONObject(st);
                    String response_code = js.getString("response_code");
                    String response_message = js.getString("response_message");
                    if(response_code.equals("0")){
                        imgStrAttachment = "";
                        // Marks the send so the next fetch keeps the view at the bottom; the fetch
                        // is started here instead of waiting for the next Timer tick.
                        is_message_sent = true;
                        lv_chat.setSelection(adapter.getCount());
                        Constant.logDakhav("Sent message set selection to bottom");
                        rlReply.setVisibility(View.GONE);
                        reply_text="";
                        tv_reply_text.setText("");
                        new GetChatMessagesAsyncTask().execute();
                        ed_chat_text.setText("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Shows the long-press actions for one message; show_delete 1 means the message is the user's
     * own, which enables delete and makes the reply be attributed to the user's own name.
     */
    void showMessageAlert(final int position, int show_delete) {
        // taken now: a poll may refill the lists while the dialog is open
        final String row_index = list_row_index.get(position), message = list_message.get(position);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChatActivity.this);
        View v = ChatActivity.this.getLayoutInflater().inflate(R.layout.layout_chat_item_long_press, null);
        TextView tv_reply = v.findViewById(R.id.tv_reply);
        TextView tv_copy_message = v.findViewById(R.id.tv_copy_message);
        TextView tv_delete_message = v.findViewById(R.id.tv_delete_message);

        if (!(show_delete == 1)) {
            tv_delete_message.setVisibility(View.GONE);
        }
        tv_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an own message the quoted name is the stored full_name, otherwise the
                // friend's name from the extras.
                if(show_delete==1){
                    reply_from=prefs.getString("full_name","");
                }else{
                    reply_from=friend_full_name;
                }
                reply_text=message;
                tv_reply_text.setText(reply_text+"");
                rlReply.setVisibility(View.VISIBLE);
                // dialog is a field, so only the most recently created dialog is dismissed by
                // these actions.
                dialog.dismiss();
            }
        });
        tv_copy_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Message copied to clipboard",message);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(ChatActivity.this,"Message copied to clipboard",Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        tv_delete_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes by the row_index taken when the dialog opened; the task refetches the
                // chat when the server confirms.
                new DeleteMessageAsyncTask(row_index).execute();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setView(v);
        dialog = alertDialogBuilder.create();
        dialog.show();
    }


    /**
     * Reads the chat's private flag from the server on each Timer tick and moves the switch to
     * match it, telling the user with a dialog when it changes.
     */
    public class GetChatSaveMessageAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        // the switch sets made before this request: if the switch is set again before the reply, the reply is out of date
        int sets_before = save_message_sets;

        @Override
        public void onPreExecute() {
        }

        /**
         * Same request pattern as the other tasks, posting the user id and the friend's user code.
         */
        @Override
        protected String doInBackground(String... params) {
            URL url = null;
            try {
                url = new URL(Constant.url_get_chat_save_messages);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("sender_user_id", prefs.getString("user_id", ""));
            builder.appendQueryParameter("friends_user_code", friend_user_code);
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
            String st = "";
            String inputStr = "";
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((inputStr = br.readLine()) != null) {
                    st += inputStr;
                }
                br.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            } finally {
                conn.disconnect();
            }

            return st;
        }

        /**
         * A reply counts only when no network error occurred and the switch was not set since the
         * request began. Example: the task starts with 3 sets, the user flips the switch making 4,
         * so the reply reflects the old state and is dropped.
         */
        public void onPostExecute(String st) {
            if (!error && sets_before == save_message_sets) {
                try {
                    JSONObject js = new JSONObject(st);
                    String response_code = js.getString("response_code");
                    String response_message = js.getString("response_message");
                    if (response_code.equals("0")) {
                        JSONArray ja = new JSONArray(response_message);
                        // Every returned row is applied in turn, so with several rows the last one
                        // decides the final switch state.
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            // "0" means private and maps to a checked switch; setChecked is called
                            // only when the state differs, and that call also fires the switch
                            // listener, which posts the state back and bumps save_message_sets.
                            if (jo.getString("save_message").equals("0")) {
                                if (!sw_personal_info.isChecked()) {
                                    Constant.generateSimpleDialog(ChatActivity.this, "Chat status changed", "Chat is private now");
                                    sw_personal_info.setChecked(true);
                                }
                            } else {
                                if (sw_personal_info.isChecked()) {
                                    Constant.generateSimpleDialog(ChatActivity.this, "Chat status changed", "Chat is not private now");
                                    sw_personal_info.setChecked(false);
                                }
                            }
                        }
                    } else {
                        // A non-zero code shows the error dialog, and since this runs every tick
                        // the dialog repeats on each poll until the server answers with "0".
                        Constant.generateSimpleDialog(ChatActivity.this, "Error", "Something went wrong");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Posts the switch state together with both users' ids and codes; the state is read from the
     * switch when the background work runs, not when the task was created.
     */
    public class SetChatSaveMessageAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;

        @Override
        public void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            URL url = null;
            try {
                url = new URL(Constant.url_set_chat_save_messages);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("sender_user_id", prefs.getString("user_id", ""));
            builder.appendQueryParameter("sender_user_code", prefs.getString("user_code", ""));
            builder.appendQueryParameter("friends_user_code", friend_user_code);
            builder.appendQueryParameter("friends_user_id", friend_user_id);
            builder.appendQueryParameter("save_message", (sw_personal_info.isChecked() ? "0" : "1"));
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
            String st = "";
            String inputStr = "";
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((inputStr = br.readLine()) != null) {
                    st += inputStr;
                }
                br.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            return st;
        }

        /**
         * Success is only checked for; a non-zero response_code shows a generic error dialog and
         * the switch is left as it is.
         */
        public void onPostExecute(String st) {
            if (!error) {
                try {
                    JSONObject js = new JSONObject(st);
                    String response_code = js.getString("response_code");
                    String response_message = js.getString("response_message");

                    if (!response_code.equals("0")) {
                        Constant.generateSimpleDialog(ChatActivity.this, "Error", "Something went wrong");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Serves rows straight from the activity's message lists instead of the ArrayAdapter's own
     * storage, so the lists must be refilled and then notifyDataSetChanged called for the view to
     * match.
     */
    public class MyListAdapter extends ArrayAdapter<String> {
        public MyListAdapter(Context context, int layoutId) {
            super(context, layoutId);
        }

        /**
         * The count comes from list_message; the other per-message lists are indexed with the same
         * position, so they must be at least as long.
         */
        @Override
        public int getCount() {
            return list_message.size();
        }

        @Override
        public String getItem(int pos) {
            return list_message.get(pos);
        }

        /**
         * Each call inflates a new row: the sent layout when the message's sender id equals the
         * stored user_id, otherwise the received layout. Both fill text, date, private icon,
         * attachment, audio and reply parts from the lists at pos.
         */
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View v;
            LayoutInflater inflater = getLayoutInflater();
            String user_id = prefs.getString("user_id", "");
            if (list_sender_user_id.get(pos).equals(user_id)) {
                v = inflater.inflate(R.layout.layout_message_sent, null, false);
                LinearLayout llReply = v.findViewById(R.id.llReply);
                TextView tv_reply_from = v.findViewById(R.id.tv_reply_from);
                TextView tv_chat_text = v.findViewById(R.id.tv_message);
                TextView tv_reply_text = v.findViewById(R.id.tv_reply_text);
                TextView tv_date = v.findViewById(R.id.tv_date);
                tv_reply_from.setText(list_reply_from_name.get(pos));
                tv_chat_text.setText(list_message.get(pos));
                tv_date.setText(Constant.convertDateTimeToHumanreadable((list_created_at.get(pos))));

                ImageView ivTime = v.findViewById(R.id.ivTime);
                ImageView iv_get_audio=v.findViewById(R.id.iv_audio_stickers);
                // A save_message of "0" marks a private message and shows the ivTime icon; any
                // other value hides it.
                if (list_save_message.get(pos).equals("0")) {
                    ivTime.setVisibility(View.VISIBLE);
                } else {
                    ivTime.setVisibility(View.GONE);
                }
                ImageView iv_attachment = v.findViewById(R.id.iv_chat_attachment);
                // An empty attachment URL hides the picture; otherwise the picture replaces the
                // message text in the row.
                if (list_attachment_url.get(pos).equals("")) {
                    iv_attachment.setVisibility(View.GONE);
                } else {
                    Glide.with(ChatActivity.this).load(list_attachment_url.get(pos)).fitCenter().into(iv_attachment);
                    tv_chat_text.setVisibility(View.GONE);
                }
                // The position is stored in the view's tag and read back in the click, so the
                // listener fetches the URL from the list as it is at click time.
                iv_get_audio.setTag(pos);
                // Both an empty string and "0" mean the message has no audio.
                if(list_get_audio_url.get(pos).equals("") || list_get_audio_url.get(pos).equals("0")){
                    iv_get_audio.setVisibility(View.GONE);
                }else{
                    iv_get_audio.setVisibility(View.VISIBLE);
                    iv_get_audio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            Constant.playSound(list_get_audio_url.get(position));
                        }
                    });
                }
                // In sent rows the picture's click opens SeeChatImageActivity even when set up for
                // a hidden picture; in received rows the listener is set only when there is a
                // picture.
                iv_attachment.setTag(pos);
                iv_attachment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        Intent i = new Intent(ChatActivity.this, SeeChatImageActivity.class);
                        i.putExtra("image_url", list_attachment_url.get(position));
                        startActivity(i);
                    }
                });
                // The reply block shows only when the message carries reply text; the quoted name
                // and text come from the same position.
                if (list_reply_text != null && list_reply_text.size() != 0) {
                    if (list_reply_text.get(pos).equals("")) {
                        llReply.setVisibility(View.GONE);
                    } else {
                        llReply.setVisibility(View.VISIBLE);
                        tv_reply_from.setText(list_reply_from_name.get(pos));
                        tv_reply_text.setText("" + list_reply_text.get(pos));
                    }
                }
            } else {
                v = inflater.inflate(R.layout.layout_message_received, null, false);
                LinearLayout llReply = v.findViewById(R.id.llReply);
                TextView tv_reply_from = v.findViewById(R.id.tv_reply_from);

                // Received rows always show the friend's name from the extras, not a per-message
                // sender name.
                TextView tv_name = v.findViewById(R.id.tv_sender_name);
                tv_name.setText("" + friend_full_name);
                TextView tv_date = v.findViewById(R.id.tv_date);
                tv_date.setText(Constant.convertDateTimeToHumanreadable((list_created_at.get(pos))));
                TextView tv_message = v.findViewById(R.id.tv_message);
                TextView tv_reply_text = v.findViewById(R.id.tv_reply_text);
                tv_message.setText(list_message.get(pos));

                ImageView ivTime = v.findViewById(R.id.ivTime);
                ImageView iv_get_audio=v.findViewById(R.id.iv_audio_stickers);

                if (list_save_message.get(pos).equals("0")) {
                    ivTime.setVisibility(View.VISIBLE);
                } else {
                    ivTime.setVisibility(View.GONE);
                }
                ImageView iv_attachment = v.findViewById(R.id.iv_chat_attachment);
                if (list_attachment_url.get(pos).equals("")) {
                    iv_attachment.setVisibility(View.GONE);
                } else {
                    Glide.with(ChatActivity.this).load(list_attachment_url.get(pos)).fitCenter().into(iv_attachment);
                    tv_message.setVisibility(View.GONE);

                    iv_attachment.setTag(pos);
                    iv_attachment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            Intent i = new Intent(ChatActivity.this, SeeChatImageActivity.class);
                            i.putExtra("image_url", list_attachment_url.get(position));
                            startActivity(i);
                        }
                    });
                }
                iv_get_audio.setTag(pos);
                if(list_get_audio_url.get(pos).equals("") || list_get_audio_url.get(pos).equals("0")){
                    iv_get_audio.setVisibility(View.GONE);
                }else{
                    iv_get_audio.setVisibility(View.VISIBLE);
                    iv_get_audio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            Constant.playSound(list_get_audio_url.get(position));
                        }
                    });
                }
                if (list_reply_text != null && list_reply_text.size() != 0) {
                    if (list_reply_text.get(pos).equals("")) {
                        llReply.setVisibility(View.GONE);
                    } else {
                        llReply.setVisibility(View.VISIBLE);
                        tv_reply_from.setText(list_reply_from_name.get(pos));
                        tv_reply_text.setText("" + list_reply_text.get(pos));
                    }
                }
            }
            return v;
        }

        class ViewHolder {
            private TextView tv_message;
        }
    }

    /**
     * Offers the sticker names in a list dialog; tapping one stores its index as a string and
     * sends it at once. The selection is cleared first, so closing the dialog without choosing
     * leaves the next send as text.
     */
    void show_audio_list(){
        audio_id_selected="";
        String[] str = new String[list_audio_name.size()];
        for (int x = 0; x < list_audio_name.size(); x++) {
            str[x] = list_audio_name.get(x);
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ChatActivity.this);

        builder.setTitle("Choose an animal");


        builder.setItems(str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                audio_id_selected=which+"";
                new SendMessageAsyncTask().execute();
            }
        });

        android.app.AlertDialog dialog = builder.create();
        dialog.show();

    }
    /**
     * For the storage request code, a grant opens the same attachment dialog as the attachment
     * icon and a denial explains why it is needed; an empty result array, as when the request is
     * interrupted, does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case Constant.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                try {
                    if (grantResults.length > 0) {

                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            final CharSequence[] items = {"Take photo",
                                    "Choose from gallery"};
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ChatActivity.this);
                            builder.setTitle("Add Attachment");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {

                                    // Same flow as the attachment click: create the target file,
                                    // hand it to the camera as a FileProvider content URI, and
                                    // read it back through filePath.
                                    if (items[item].equals("Take photo")) {
                                        File f = getOutputMediaFile();
                                        if (f == null) {
                                            Toast.makeText(ChatActivity.this, "Failed to create the photo file", Toast.LENGTH_LONG).show();
                                            return;
                                        }

                                        Intent intent = new Intent(
                                                MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ChatActivity.this, getPackageName() + ".fileprovider", f));
                                        startActivityForResult(intent, REQUEST_CAMERA);

                                    } else if (items[item].equals("Choose from gallery")) {

                                        Intent intent = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(intent, RESULT_LOAD_IMAGE);

                                    }
                                }
                            });
                            builder.show();
                        } else {
                            Constant.generateSimpleDialog(ChatActivity.this, "Storage permission", "Please allow storage permission to send attachment");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }
    /**
     * Only RESULT_OK results are handled. Both the camera and the gallery paths shrink the image,
     * encode it as PNG and then Base64, and send it straight away; an image that could not be
     * decoded gives an empty string and a toast instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                try {
                    // The camera wrote to the file named by filePath, which getOutputMediaFile set
                    // before the camera started.
                    Uri uri = Uri.fromFile(new File(filePath));
                    chitraChotyaAakaracheKara(uri);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect; with a null bitmap
                    // nothing is written, the byte array is empty and the resulting string is
                    // empty.
                    if (selectedBitmap != null)
                        selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byte_arr = stream.toByteArray();
                    // NO_WRAP keeps the Base64 text on one line, so it goes into the form body as
                    // a single value.
                    imgStrAttachment = Base64.encodeToString(byte_arr, Base64.NO_WRAP);
                    if(!imgStrAttachment.equals(""))
                        new SendMessageAsyncTask().execute();
                    else
                        Toast.makeText(ChatActivity.this, "Failed to get image", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == RESULT_CROP && resultCode == RESULT_OK) {
                if (data == null)
                    return;
            } else if (requestCode == RESULT_LOAD_IMAGE
                    && resultCode == RESULT_OK && null != data) {
                Uri uri = data.getData();
                if (uri == null) {
                    Constant.generateSimpleDialog(ChatActivity.this, "PIC URI is null", "");
                } else {
                    // The cursor only checks that the URI can be queried; it is closed before the
                    // image is read through the content resolver.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor c = getContentResolver().query(uri, filePathColumn, null, null, null);
                    if (c == null) {
                        Constant.generateSimpleDialog(ChatActivity.this, "Cursor is null", "");
                    } else {
                        c.close();
                        getPath(uri);
                        chitraChotyaAakaracheKara(uri);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if (selectedBitmap != null)
                            selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byte_arr = stream.toByteArray();
                        imgStrAttachment = Base64.encodeToString(byte_arr, Base64.NO_WRAP);
                        if(!imgStrAttachment.equals(""))
                            new SendMessageAsyncTask().execute();
                        else
                            Toast.makeText(ChatActivity.this, "Failed to get image", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Keeps an image whose width or height is under 900 pixels at its decoded size. Larger images
     * are decoded again at half size and scaled so the shorter side is 900, keeping the ratio
     * measured on the full-size decode. Example: 3000 wide by 4000 high is decoded as 1500 by 2000
     * and scaled to 900 by 1200; 800 by 1200 stays as it is.
     */
    void chitraChotyaAakaracheKara(Uri uri) {
        int my_sample = 1, desired_size = 900;
        decodeWithSampleSize(my_sample, uri);
        if (selectedBitmap == null)
            return;
        float current_width = selectedBitmap.getWidth(), current_height = selectedBitmap.getHeight();
        // Any side under the limit ends the method with the full-size bitmap from the first
        // decode.
        if (current_width < desired_size || current_height < desired_size) {
        } else {
            my_sample = 2;
            decodeWithSampleSize(my_sample, uri);
            // Both ratios come from the first, full-size decode; the half-size decode has the same
            // proportions, so the result keeps the original shape.
            float h_w_ratio = current_height / current_width;
            float w_h_ratio = current_width / current_height;
            if (current_height > current_width) {
                selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap,
                        desired_size, (int) (desired_size * h_w_ratio), false);
            } else {
                selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap,
                        (int) (desired_size * w_h_ratio), desired_size, false);
            }
        }
    }
    /**
     * Decodes the image behind the URI into selectedBitmap; an inSampleSize of 2 halves each side
     * and 1 keeps full size. The stream is closed by the try-with-resources block.
     */
    void decodeWithSampleSize(int sample_size, Uri uri) {
        try (InputStream image_stream = getContentResolver().openInputStream(uri)) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample_size;
            selectedBitmap = BitmapFactory.decodeStream(image_stream, null, options);
        } catch (FileNotFoundException e) {
            selectedBitmap = null;
            Toast.makeText(ChatActivity.this, "File not found", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Looks up the file path of a media URI through its DATA column; returns null for a null URI
     * and falls back to the URI's own path when the query gives no cursor.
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
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        return uri.getPath();
    }

    /**
     * Builds a file in a folder named after the app inside the shared Pictures directory, creating
     * the folder when needed; null means it could not be created. Names follow IMG_ plus a
     * second-resolution time stamp plus .jpg, so two photos in the same second get the same name.
     */
    private File getOutputMediaFile() {
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.app_name));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        // The same timeStamp string is used in both paths, so filePath always names the file that
        // is returned.
        filePath = mediaStorageDir.getPath() + File.separator + "IMG_"
                + timeStamp + ".jpg";
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_"
                + timeStamp + ".jpg");
    }
    /**
     * Marks as read every message from the friend whose read_unread is "0", by posting their row
     * indexes to the server; runs after each fetch.
     */
    public class SetReadMessagesAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        // copied on the main thread, which clears and refills the lists at each poll
        List<String> sender_ids = new ArrayList<String>(list_sender_user_id), read_unread = new ArrayList<String>(list_read_unread), row_index = new ArrayList<String>(list_row_index);

        @Override
        public void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Collects row indexes of incoming unread messages. Example: rows 41 and 42 from the
            // friend, both "0", are sent as read_list 41,42, with the comma form-encoded.
            List<String> read_list = new ArrayList<String>();
            if (sender_ids.size() != 0) {
                for (int i = 0; i < sender_ids.size(); i++) {
                    if (sender_ids.get(i).equals(friend_user_id)) {
                        if (read_unread.get(i).equals("0")) {
                            read_list.add(row_index.get(i));
                        }
                    }
                }
            }

            // Nothing unread means no request; the empty string then fails to parse in
            // onPostExecute and that failure is only logged.
            if(read_list.size()==0 || read_list.equals("")){
                return "";
            }

            URL url = null;
            try {
                url = new URL(Constant.url_set_read);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("read_list", TextUtils.join(",",read_list));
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
            String st = "";
            String inputStr = "";
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((inputStr = br.readLine()) != null) {
                    st += inputStr;
                }
                br.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            return st;
        }

        /**
         * The reply is parsed but its values are not acted upon.
         */
        public void onPostExecute(String st) {
            if (!error) {
                try {
                    JSONObject js = new JSONObject(st);
                    String response_code = js.getString("response_code");
                    String response_message = js.getString("response_message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * After each fetch, asks the server to delete the friend's messages whose save_message is "0",
     * the private ones, by posting their row indexes; messages sent by the user are never listed.
     */
    public class DeleteChatMessagesAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        // copied on the main thread, which clears and refills the lists at each poll
        List<String> sender_ids = new ArrayList<String>(list_sender_user_id), save_message = new ArrayList<String>(list_save_message), row_index = new ArrayList<String>(list_row_index);

        @Override
        public void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Example: the friend's rows 7 and 9 are private, so delete_list becomes 7,9; rows
            // whose save_message is not "0" stay.
            List<String> delete_list = new ArrayList<String>();
            for (int i = 0; i < sender_ids.size(); i++) {
                if (sender_ids.get(i).equals(friend_user_id)) {
                    if (save_message.get(i).equals("0")) {
                        delete_list.add(row_index.get(i));
                    }
                }
            }

            // With nothing to delete no request is made; the empty result then fails to parse in
            // onPostExecute and is only logged.
            if(delete_list.size()==0 || delete_list.equals("")){
                return "";
            }

            URL url = null;
            try {
                url = new URL(Constant.url_delete_chat_messages);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("delete_list", TextUtils.join(",",delete_list));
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
            String st = "";
            String inputStr = "";
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((inputStr = br.readLine()) != null) {
                    st += inputStr;
                }
                br.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            return st;
        }

        public void onPostExecute(String st) {
            if (!error) {
                try {
                    JSONObject js = new JSONObject(st);
                    String response_code = js.getString("response_code");
                    String response_message = js.getString("response_message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Deletes one message chosen in the long-press dialog by its row_index, given to the
     * constructor.
     */
    public class DeleteMessageAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        String row_index="";
        public DeleteMessageAsyncTask(String row) {
            row_index=row;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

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
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("row_index", row_index);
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
            String st = "";
            String inputStr = "";
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((inputStr = br.readLine()) != null) {
                    st += inputStr;
                }
                br.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            return st;
        }

        /**
         * On code "0" the chat is fetched again so the removed row disappears; any other code
         * shows an error dialog.
         */
        public void onPostExecute(String st) {
            if (!error) {
                try {
                    JSONObject js = new JSONObject(st);
                    String response_code = js.getString("response_code");
                    String response_message = js.getString("response_message");
                    if (response_code.equals("0")) {
                        new GetChatMessagesAsyncTask().execute();
                    }else {
                        Constant.generateSimpleDialog(ChatActivity.this, "Error", "Failed to delete the contact");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the sticker catalogue for this pair of users, refills the three audio lists, then
     * opens the picker through show_audio_list.
     */
    public class GetAudioListAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;

        @Override
        public void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            URL url = null;
            try {
                url = new URL(Constant.url_get_audio_list);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("sender_user_id", prefs.getString("user_id", ""));
            builder.appendQueryParameter("receiver_user_id", friend_user_id);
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
            String st = "";
            String inputStr = "";
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((inputStr = br.readLine()) != null) {
                    st += inputStr;
                }
                br.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            return st;
        }

        /**
         * The response_code is not checked; the array in response_message is parsed as in the
         * message fetch.
         */
        public void onPostExecute(String st) {
            if (!error) {
                try {
                    JSONObject js = new JSONObject(st);
                    String response_code = js.getString("response_code");
                    String response_message = js.getString("response_message");

                    JSONArray ja = new JSONArray(response_message);
                    {
                        // The catalogue is cleared only after the reply parsed as an array, so a
                        // failed request keeps the old list; a row missing a field stops the loop,
                        // and the picker then does not open.
                        clearAudioList();
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            list_audio_id.add(jo.getString("audio_id"));
                            list_audio_name.add(jo.getString("audio_name"));
                            list_audio_url.add(jo.getString("audio_url"));

                        }
                        show_audio_list();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
