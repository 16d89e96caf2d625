/*
 * Runs the sign-up screen, where the user enters a name, password and email address, asks for a
 * six-digit code, and submits the form to create an account. onCreate stores the push instance
 * token in the majhe_prefs preferences, adds press feedback to two buttons, and starts one of two
 * AsyncTasks. SendOTPAsyncTask posts the email address and a code drawn on the device.
 * CreateAccountAsyncTask runs only after the terms box is ticked and the typed code matches the
 * stored one, and it posts the form with the saved token. On success the returned account fields
 * go into the same preferences, and MainActivity replaces this task.
 */
package ixdavel.com.naturalchat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends AppCompatActivity {

    private Button btn_create_account;
    private EditText ed_full_name;
    private EditText ed_password;
    private ProgressDialog progressdialog;
    /**
     * Copied from the name box on a valid submit and read by CreateAccountAsyncTask on its
     * background thread, which never touches the view itself.
     */
    private String full_name="";
    /**
     * The majhe_prefs store, written by the token callback and by the sign-up task. It holds
     * fcm_id and, after sign-up, user_id, user_code, profile_pic_url, status and full_name.
     */
    private SharedPreferences prefs;
    private EditText ed_email_id;
    private Button btnSendOtp;
    /**
     * The last code drawn by Send OTP, from 100000 to 999999. Each send replaces it, so only the
     * newest code matches on submit.
     */
    private int code=0;
    private EditText ed_otp;
    private CheckBox cbTermsAndConditions;
    private TextView tvTermsAndConditions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_activity);

        getSupportActionBar().hide();

        prefs = getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE);

        // The default app must be initialized before FirebaseInstanceId.getInstance is used. The
        // token arrives asynchronously, and a submit before it is stored sends an empty fcm_id,
        // the getString default.
        FirebaseApp.initializeApp(this);
        FirebaseInstanceId
                .getInstance()
                .getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure nothing is written, so any earlier fcm_id stays in place.
                        if (!task.isSuccessful()) {
                            Log.w("ok", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("fcm_id",token);
                        editor.apply();
                    }
                });

        btnSendOtp=findViewById(R.id.btnSendOtp);


        cbTermsAndConditions=findViewById(R.id.cbTermsAndConditions);
        tvTermsAndConditions=findViewById(R.id.tvTermsAndConditions);

        btn_create_account=findViewById(R.id.btn_create_account);
        ed_full_name=findViewById(R.id.ed_full_name);
        ed_password=findViewById(R.id.ed_password);
        ed_email_id=findViewById(R.id.ed_email_id);
        ed_otp=findViewById(R.id.ed_otp);

        tvTermsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(CreateAccountActivity.this,TermsAndConditionsActivity.class));
            }
        });


        // ACTION_DOWN fills the button. ACTION_UP restores the outline and clicks only if the
        // finger lifted inside the button. Returning true consumes both events, so the view's own
        // click handling never runs and performClick is the only path to onClick.
        btnSendOtp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnSendOtp.setBackgroundResource(R.drawable.rounded_button_filled);
                        btnSendOtp.setTextColor(Color.parseColor("#ffffff"));
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Constant.isTouchOnView(view, motionEvent))
                            btnSendOtp.performClick();
                        btnSendOtp.setBackgroundResource(R.drawable.rounded_button);
                        btnSendOtp.setTextColor(getResources().getColor(R.color.colorAccent));
                        return true;
                }
                return false;
            }
        });


        btnSendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nextInt(900000) returns 0 to 899999, so code always has six digits from 100000
                // to 999999; a draw of 42 gives 100042.
                SecureRandom rnd = new SecureRandom();
                 code = 100000 + rnd.nextInt(900000);


          // Each tap needs a new task, because an AsyncTask runs only once. The task's email_id
          // field reads the box during construction, here on the main thread.
          new SendOTPAsyncTask().execute();

            }
        });

        // Same press feedback as the Send OTP button, and likewise the only path to the click
        // below.
        btn_create_account.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_create_account.setBackgroundResource(R.drawable.rounded_button_filled);
                        btn_create_account.setTextColor(Color.parseColor("#ffffff"));
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Constant.isTouchOnView(view, motionEvent))
                            btn_create_account.performClick();
                        btn_create_account.setBackgroundResource(R.drawable.rounded_button);
                        btn_create_account.setTextColor(getResources().getColor(R.color.colorAccent));
                        return true;
                }
                return false;
            }
        });

        btn_create_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The terms box is checked first, so an unticked box reports only that. Then the
                // name and password must be non-empty and the typed code must equal code as text.
                // For example, code 482913 matches only the exact string "482913", with no spaces.
                if(cbTermsAndConditions.isChecked()) {
                    if (ed_full_name.getText().toString().length() > 0 &&
                            ed_password.getText().toString().length() > 0 && (code + "").equals(ed_otp.getText().toString())) {
                        // Only full_name passes through a field. The task reads the password,
                        // email and code boxes itself when it is constructed.
                        full_name = ed_full_name.getText().toString();

                        new CreateAccountAsyncTask().execute();
                    } else {
                        Constant.generateSimpleDialog(CreateAccountActivity.this, "Please make sure all the details are correct", "");
                    }
                }else{
                    Constant.generateSimpleDialog(CreateAccountActivity.this, "Please agree to the terms and conditions", "");
                }

            }
        });


    }





    /**
     * Posts email_id and code to the send-OTP endpoint off the main thread. Any network failure
     * sets error, so onPostExecute shows a generic message instead of parsing. Field initializers
     * run at construction, so email_id holds the box's text at the moment Send OTP was tapped.
     */
    public class SendOTPAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        String email_id = ed_email_id.getText().toString();

        @Override
        public void onPreExecute() {

            // The progress dialog lives in an activity field shared by both tasks, so
            // onPostExecute dismisses whichever dialog was shown most recently.
            progressdialog = new ProgressDialog(CreateAccountActivity.this);
            progressdialog.setMessage("Please wait..");
            progressdialog.setCancelable(true);
            progressdialog.show();

        }

        @Override
        protected String doInBackground(String... strings) {

            URL url = null;
            try {
                url = new URL(Constant.url_send_otp);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(1000 * 60);
                conn.setConnectTimeout(1000 * 60);

                conn.setDoInput(true);
                conn.setDoOutput(true);
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            // Uri.Builder percent-encodes each value, so characters such as @ and + in the address
            // are escaped. getEncodedQuery then yields a form body of the shape
            // email_id=...&otp=....
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("email_id", email_id)
                    .appendQueryParameter("otp", code+"")
                    ;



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
                // getOutputStream has already opened the connection, so connect adds nothing.
                // getResponseCode waits for the reply, and getResponseMessage reads the status
                // text.
                conn.connect();

                // A status of 400 or above makes the getInputStream call below throw. That sets
                // error and leads to the generic message.
                conn.getResponseCode();
                conn.getResponseMessage();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }


            String result = "";


            // try to fetch the data
            try {

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();

                String line;

                // One line at the time
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();


                reader.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            } finally {
                // disconnect sits in finally, so the connection is released even when reading
                // fails.
                conn.disconnect();
            }

            return result;
        }

        @Override
        public void onPostExecute(String result) {

            // The dialog is cancelable, so isShowing avoids dismissing one the user already
            // closed.
            if (progressdialog.isShowing())
                progressdialog.dismiss();

            if (error) {
                Constant.generateSimpleDialog(CreateAccountActivity.this, "Error", "Something went wrong");
            } else {
                try {
                    JSONObject obj = new JSONObject(result);
                    String response_code = obj.getString("response_code");
                    String response_message = obj.getString("response_message");

                    // Code "0" means the mail request succeeded, and the screen stays as it is
                    // while the user waits for the code. Any other code shows the server's
                    // response_message. A body that is not JSON, or lacks either key, ends in the
                    // JSONException branch.
                    if (!response_code.equals("0")) {
                        Constant.generateSimpleDialog(CreateAccountActivity.this, "Error", response_message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Constant.generateSimpleDialog(CreateAccountActivity.this, "Error", "Something went wrong");
                }
            }

        }
    }

    /**
     * Posts the sign-up form to the create-account endpoint and, on success, saves the returned
     * account and opens MainActivity. password, email_id and otp are read from the boxes when the
     * task is constructed on the main thread, so edits made while it runs are not sent.
     */
    public class CreateAccountAsyncTask extends AsyncTask<String, Void, String> {
        boolean error = false;
        int majha_code = 0;
        String password = ed_password.getText().toString(), email_id = ed_email_id.getText().toString(), otp = ed_otp.getText().toString();

        @Override
        public void onPreExecute() {

            progressdialog = new ProgressDialog(CreateAccountActivity.this);
            progressdialog.setMessage("Please wait..");
            progressdialog.setCancelable(true);
            progressdialog.show();

        }

        @Override
        protected String doInBackground(String... strings) {

            URL url = null;
            try {
                url = new URL(Constant.url_create_account);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(1000 * 60);
                conn.setConnectTimeout(1000 * 60);

                conn.setDoInput(true);
                conn.setDoOutput(true);
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            // fcm_id falls back to an empty string if the token callback has not stored one yet.
            // full_name comes from the activity field set just before execute.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("fcm_id", prefs.getString("fcm_id","") )
                    .appendQueryParameter("full_name", full_name)
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("email_id", email_id)
                    // the server checks it against the code that it mailed to email_id
                    .appendQueryParameter("otp", otp)
                    ;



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


            String result = "";


            // try to fetch the data
            try {

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();

                String line;

                // One line at the time
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();


                reader.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            } finally {
                conn.disconnect();
            }

            return result;
        }

        @Override
        public void onPostExecute(String result) {

            if (progressdialog.isShowing())
                progressdialog.dismiss();

            if (error) {
                Constant.generateSimpleDialog(CreateAccountActivity.this, "Error", "Something went wrong");
            } else {
                try {
                    JSONObject obj = new JSONObject(result);
                    String response_code = obj.getString("response_code");
                    String response_message = obj.getString("response_message");

                    // On success, response_message is itself a JSON string holding user_id,
                    // user_code, profile_pic_url and status. If any key is missing, JSONException
                    // is thrown before apply, so nothing is saved and the generic error shows.
                    if (response_code.equals("0")) {
                        JSONObject account = new JSONObject(response_message);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("user_id", account.getString("user_id"));
                        editor.putString("user_code", account.getString("user_code"));
                        editor.putString("profile_pic_url", account.getString("profile_pic_url"));
                        editor.putString("status", account.getString("status"));
                        // The saved name is re-read from the box at this moment, not taken from
                        // the full_name field that was sent.
                        editor.putString("full_name", ed_full_name.getText().toString());

                        editor.apply();

                        Intent i = new Intent(CreateAccountActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from
                        // MainActivity does not return to sign-up. finish then closes this screen
                        // as well.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);


                        finish();
                    } else {
                        Constant.generateSimpleDialog(CreateAccountActivity.this, "Error", response_message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Constant.generateSimpleDialog(CreateAccountActivity.this, "Error", "Something went wrong");
                }
            }

        }
    }
}
