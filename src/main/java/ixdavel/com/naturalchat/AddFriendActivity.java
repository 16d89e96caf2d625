/*
 * Screen where the user enters a friend's full name and login code and sends them, with the stored
 * user id, as a form-encoded POST to the add-friend endpoint. A touch listener changes the
 * button's look while it is pressed and triggers the click on release. The click handler checks
 * that both fields are filled and starts AddFriendAsyncTask. That task copies the field text when
 * it is constructed, shows a progress dialog on the UI thread and does the HTTP exchange on a
 * background thread. Back on the UI thread, it parses the JSON reply and either closes the screen
 * or shows the server's message, and the progress dialog is kept in an activity field so the pre-
 * and post-execute steps share it.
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

public class AddFriendActivity extends AppCompatActivity {

    private EditText ed_login_code, ed_full_name;
    private Button btn_add_friend;
    private SharedPreferences prefs;
    private ProgressDialog progressdialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friend_activity);
        getSupportActionBar().hide();
        // The stored user id is read from these preferences when the request is sent; if the key
        // is absent, an empty string is sent instead.
        prefs = getSharedPreferences("majhe_prefs", MODE_PRIVATE);

        btn_add_friend = findViewById(R.id.btn_add_friend);
        ed_login_code = findViewById(R.id.ed_code);
        ed_full_name = findViewById(R.id.ed_full_name);

        btn_add_friend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning true consumes the down event, so the rest of the gesture,
                    // including ACTION_UP, is delivered to this listener.
                    case MotionEvent.ACTION_DOWN: {
                        btn_add_friend.setBackgroundResource(R.drawable.rounded_button_filled);
                        btn_add_friend.setTextColor(Color.parseColor("#ffffff"));
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Because ACTION_DOWN was consumed, the view's own click handling never
                        // runs, so this call is what fires the OnClickListener below, when the finger
                        // is lifted on the button. Other actions, such as move or cancel, fall
                        // through and return false.
                        if (Constant.isTouchOnView(v, event))
                            btn_add_friend.performClick();
                        // The outline style is restored on every release, whether or not the
                        // finger was still over the button.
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
                // Only emptiness is checked, so a field holding just spaces passes and is sent as
                // typed.
                if(ed_login_code.getText().toString().length()>0 && ed_full_name.getText().toString().length()>0) {
                    AddFriendAsyncTask addFriendAsyncTask = new AddFriendAsyncTask();
                    addFriendAsyncTask.execute();
                }
                else
                    Constant.generateSimpleDialog(AddFriendActivity.this, "Please enter your friends full name and login code", "");
            }
        });

    }

    /**
     * Runs one add-friend request. The String params are ignored, and error collects any I/O
     * failure so onPostExecute can choose between the generic error dialog and parsing the reply.
     */
    public class AddFriendAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        /**
         * These initializers run when the task is built in onClick on the UI thread, so the
         * background step works on a snapshot of the fields and never touches the views.
         */
        String friends_full_name = ed_full_name.getText().toString(), friends_user_code = ed_login_code.getText().toString();
        @Override
        public void onPreExecute() {
            progressdialog = new ProgressDialog(AddFriendActivity.this);
            progressdialog.setMessage("Please wait..");
            // Being cancelable lets the user dismiss the dialog with back, but the request keeps
            // running and onPostExecute still fires.
            progressdialog.setCancelable(true);
            progressdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String data="";
            URL url = null;
            try {
                url = new URL(Constant.url_add_friend);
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
            // Builds the body as an encoded query. For example, name "Ann Lee", code "42" and user
            // id "7" give friends_full_name=Ann%20Lee&friends_user_code=42&user_id=7.
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("friends_full_name", friends_full_name);
            builder.appendQueryParameter("friends_user_code", friends_user_code);
            builder.appendQueryParameter("user_id", prefs.getString("user_id",""));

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
                // Reading the status forces the request to be sent and the reply headers to be
                // read; the returned values themselves are not used.
                conn.getResponseCode();
                conn.getResponseMessage();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            try {
                // HttpURLConnection throws here for an error status such as 404 or 500, so those
                // replies also set error instead of being parsed.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                // readLine strips line breaks, so a reply spread over several lines is joined into
                // one string, which JSON parsing tolerates.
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
            // The check covers the case where the user already dismissed the cancelable dialog.
            if (progressdialog.isShowing())
                progressdialog.dismiss();
            if (error) {
                Constant.generateSimpleDialog(AddFriendActivity.this,"Error","Something went wrong");
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // getString throws JSONException when a key is missing, and the constructor
                    // throws on an empty or non-JSON body, so both cases end in the generic dialog
                    // below.
                    String response_code = jsonObject.getString("response_code");
                    String response_message = jsonObject.getString("response_message");
                    // A code of "0" means the friend was added, and the screen closes, returning
                    // to the one that opened it. Any other code leaves the fields filled and shows
                    // the server's message.
                    if(response_code.equals("0")) {
                        finish();
                    }
                    else
                        Constant.generateSimpleDialog(AddFriendActivity.this,"", response_message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Constant.generateSimpleDialog(AddFriendActivity.this,"Error","Something went wrong");
                }
            }
        }
    }

}
