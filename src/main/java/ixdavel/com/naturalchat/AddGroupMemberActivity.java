/*
 * Screen for adding a member to an existing group: the group's id and name come from the launching
 * intent, and the user types the member's full name and login code. The button's touch listener
 * gives pressed feedback and fires the click on release. The click handler requires both fields
 * and then starts AddGroupMemberAsyncTask. The task copies the fields on the UI thread, shows a
 * progress dialog held in an activity field, and posts the four values form-encoded to the
 * add-group-member endpoint on a background thread. Back on the UI thread, it parses the JSON
 * reply and shows the server's message.
 */
package ixdavel.com.naturalchat;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupMemberActivity extends AppCompatActivity {

    private EditText ed_login_code, ed_full_name;
    private Button btn_add_friend;
    /**
     * These identify the target group; they are set once in onCreate from the intent and sent
     * unchanged with every request from this screen.
     */
    private String group_id="", group_name="";
    private SharedPreferences prefs;
    private ProgressDialog progressdialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_group_member_activity);
        getSupportActionBar().hide();
        prefs = getSharedPreferences("majhe_prefs", MODE_PRIVATE);

        // getStringExtra returns null when the extra is absent, and that result replaces the
        // empty-string defaults above.
        group_id = getIntent().getStringExtra("group_id");
        group_name = getIntent().getStringExtra("group_name");
        btn_add_friend = findViewById(R.id.btn_add_friend);
        ed_login_code = findViewById(R.id.ed_code);
        ed_full_name = findViewById(R.id.ed_full_name);

        btn_add_friend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Consuming the down event routes the rest of the gesture, including the
                    // release, to this listener.
                    case MotionEvent.ACTION_DOWN: {
                        btn_add_friend.setBackgroundResource(R.drawable.rounded_button_filled);
                        btn_add_friend.setTextColor(Color.parseColor("#ffffff"));
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        // With the touch consumed, the view's click detection never runs, so this
                        // call is what fires the OnClickListener, when the finger is lifted on the button.
                        if (Constant.isTouchOnView(v, event))
                            btn_add_friend.performClick();
                        // The outline style is restored on each release, wherever the finger ends.
                        btn_add_friend.setBackgroundResource(R.drawable.rounded_button);
                        btn_add_friend.setTextColor(getResources().getColor(R.color.colorAccent));
                        return true;
                    }
                }
                return false;
            }
        });

        btn_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty, but whitespace alone still passes.
                if(ed_login_code.getText().toString().length()>0 && ed_full_name.getText().toString().length()>0) {
                    AddGroupMemberAsyncTask addGroupMemberAsyncTask = new AddGroupMemberAsyncTask();
                    addGroupMemberAsyncTask.execute();
                }
                else
                    Constant.generateSimpleDialog(AddGroupMemberActivity.this, "Please enter your friends full name and login code", "");
            }
        });

    }

    /**
     * Sends one add-member request. The params are ignored, and error gathers any I/O failure so
     * onPostExecute knows whether to parse the reply.
     */
    public class AddGroupMemberAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        /**
         * Captured when the task is created in onClick on the UI thread, so the background work
         * reads these copies, not the EditTexts.
         */
        String member_full_name = ed_full_name.getText().toString(), member_user_code = ed_login_code.getText().toString();
        @Override
        public void onPreExecute() {
            progressdialog = new ProgressDialog(AddGroupMemberActivity.this);
            progressdialog.setMessage("Please wait..");
            // Back can dismiss the dialog without stopping the request, and onPostExecute still
            // follows.
            progressdialog.setCancelable(true);
            progressdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String data="";
            URL url = null;
            try {
                url = new URL(Constant.url_add_group_member);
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
            // For example, member "Ann Lee", code "42", group id "5" and group name "Team" give
            // member_full_name=Ann%20Lee&member_user_code=42&group_id=5&group_name=Team as the
            // body.
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("member_full_name", member_full_name);
            builder.appendQueryParameter("member_user_code", member_user_code);
            builder.appendQueryParameter("group_id", group_id);
            builder.appendQueryParameter("group_name", group_name);

            String query = builder.build().getEncodedQuery();
            try {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                // Requesting the status sends the body and waits for the reply headers; the
                // results are not kept.
                conn.getResponseCode();
                conn.getResponseMessage();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            try {
                // An error status makes getInputStream throw, so such replies end in the generic
                // error dialog.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                // Line breaks are dropped while joining, which does not affect the JSON parse.
                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine);
                }
                data = sb.toString();
                in.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            } finally {
                conn.disconnect();
            }
            return data;
        }

        @Override
        public void onPostExecute(String json) {
            // Guards against dismissing a dialog the user has already closed.
            if (progressdialog.isShowing())
                progressdialog.dismiss();
            if (error) {
                Constant.generateSimpleDialog(AddGroupMemberActivity.this,"Error","Something went wrong");
            } else {
                try {
                    // An empty or non-JSON body, or a reply without either key, throws
                    // JSONException and is reported with the generic dialog.
                    JSONObject jsonObject = new JSONObject(json);
                    String response_code = jsonObject.getString("response_code");
                    String response_message = jsonObject.getString("response_message");
                      Constant.generateSimpleDialog(AddGroupMemberActivity.this,"", response_message);
                    // On success both fields are cleared so the next member can be entered for the
                    // same group; on failure they are kept for another try.
                    if (response_code.equals("0")) {
                        ed_full_name.setText("");
                        ed_login_code.setText("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Constant.generateSimpleDialog(AddGroupMemberActivity.this,"Error","Something went wrong");
                }
            }
        }
    }

}
