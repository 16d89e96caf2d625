/*
 * Screen for creating a group: the name the user types is posted, form-encoded, to the add-group
 * endpoint together with the stored user id as the creator. The button's touch listener gives
 * pressed feedback and fires the click on release. The click handler rejects an empty name and
 * otherwise starts AddGroupAsyncTask. That task snapshots the name on the UI thread, shows a
 * progress dialog held in an activity field, performs the POST in the background and then parses
 * the JSON reply on the UI thread. The server's message is shown whatever the outcome, and the
 * screen stays open.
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

public class AddGroupActivity extends AppCompatActivity {

    private EditText ed_group_name;
    private Button btn_add_group;
    private SharedPreferences prefs;
    private ProgressDialog progressdialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_group_activity);
        getSupportActionBar().hide();
        // Holds the user id that is sent as creator_user_id; an absent key yields an empty string.
        prefs = getSharedPreferences("majhe_prefs", MODE_PRIVATE);

        btn_add_group = findViewById(R.id.btn_add_group);
        ed_group_name = findViewById(R.id.ed_group_name);

        btn_add_group.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Consuming the down event keeps the remaining events of the gesture coming to
                    // this listener.
                    case MotionEvent.ACTION_DOWN: {
                        btn_add_group.setBackgroundResource(R.drawable.rounded_button_filled);
                        btn_add_group.setTextColor(Color.parseColor("#ffffff"));
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        // The view's own click detection is bypassed by the consumed touch, so
                        // performClick() is what runs the OnClickListener, when the finger is lifted on the button.
                        if (Constant.isTouchOnView(v, event))
                            btn_add_group.performClick();
                        // The outline style comes back on every release, whether the finger ends
                        // inside the button or not.
                        btn_add_group.setBackgroundResource(R.drawable.rounded_button);
                        btn_add_group.setTextColor(getResources().getColor(R.color.colorAccent));
                        return true;
                    }
                }
                return false;
            }
        });

        btn_add_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name made only of spaces counts as filled and is sent unchanged.
                if(ed_group_name.getText().toString().length()>0) {
                    AddGroupAsyncTask addGroupAsyncTask = new AddGroupAsyncTask();
                    addGroupAsyncTask.execute();
                }
                else
                    Constant.generateSimpleDialog(AddGroupActivity.this, "Please enter group name", "");
            }
        });

    }

    /**
     * Each instance makes one create-group request. The params are unused, and error records any
     * I/O failure for onPostExecute.
     */
    public class AddGroupAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        /**
         * Read when the task is constructed in onClick on the UI thread, so doInBackground uses
         * this copy rather than the view.
         */
        String group_name = ed_group_name.getText().toString();
        @Override
        public void onPreExecute() {
            progressdialog = new ProgressDialog(AddGroupActivity.this);
            progressdialog.setMessage("Please wait..");
            // The user may close this dialog with back; the request still completes and
            // onPostExecute still runs.
            progressdialog.setCancelable(true);
            progressdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String data="";
            URL url = null;
            try {
                url = new URL(Constant.url_add_group);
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
            // For example, group name "Team A" with user id "7" encodes to
            // group_name=Team%20A&creator_user_id=7, which is written as the POST body.
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("group_name", group_name);
            builder.appendQueryParameter("creator_user_id", prefs.getString("user_id",""));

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
                // Asking for the status makes the connection send the body and read the reply
                // headers; the values are discarded.
                conn.getResponseCode();
                conn.getResponseMessage();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            try {
                // An HTTP error status makes getInputStream throw, which is handled like any other
                // I/O failure.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                // Lines are joined without separators; the body is only used as JSON, where that
                // makes no difference.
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
            // Skips dismissal if the user already closed the dialog.
            if (progressdialog.isShowing())
                progressdialog.dismiss();
            if (error) {
                Constant.generateSimpleDialog(AddGroupActivity.this,"Error","Something went wrong");
            } else {
                try {
                    // An empty body or a missing key throws JSONException and falls through to the
                    // generic error dialog.
                    JSONObject jsonObject = new JSONObject(json);
                    String response_code = jsonObject.getString("response_code");
                    String response_message = jsonObject.getString("response_message");
                    // The server's message is shown whatever the code, so both success and refusal
                    // reach the user this way.
                    Constant.generateSimpleDialog(AddGroupActivity.this,"", response_message);
                    // Cleared on success so another group can be entered; the screen stays open.
                    if (response_code.equals("0"))
                        ed_group_name.setText("");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Constant.generateSimpleDialog(AddGroupActivity.this,"Error","Something went wrong");
                }
            }
        }
    }
}
