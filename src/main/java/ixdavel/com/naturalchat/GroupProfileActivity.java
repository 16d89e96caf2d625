/*
 * Shows a group's name and member list, and a button that opens AddGroupMemberActivity for the
 * same group_id and group_name taken from the launching intent. The member list is fetched again
 * on every resume, so members added on that screen appear on return. Each good reply replaces the
 * list with "name (code)" labels, and a failure shows an error dialog instead.
 */
package ixdavel.com.naturalchat;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group's profile: its name, its members (get_member_list) and the way to add a member.
 */
public class GroupProfileActivity extends AppCompatActivity {

    private String group_id = "", group_name = "";
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_profile_activity);
        getSupportActionBar().hide();
        // Both extras are passed unchanged to the add-member screen, and group_id is also the
        // request parameter.
        group_id = getIntent().getStringExtra("group_id");
        group_name = getIntent().getStringExtra("group_name");

        TextView tv_group_name = findViewById(R.id.tv_group_name);
        tv_group_name.setText(group_name);
        FixedHeightListView lv_members = findViewById(R.id.lv_members);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lv_members.setAdapter(adapter);

        Button btn_add_member = findViewById(R.id.btn_add_member);
        btn_add_member.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(GroupProfileActivity.this, AddGroupMemberActivity.class);
                i.putExtra("group_id", group_id);
                i.putExtra("group_name", group_name);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, because onResume follows it.
        new GetMemberListAsyncTask().execute();
    }

    public class GetMemberListAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return Constant.postForm(Constant.url_get_member_list, new Uri.Builder().appendQueryParameter("group_id", group_id).build().getEncodedQuery());
        }

        @Override
        public void onPostExecute(String result) {
            // No reply at all (postForm gave null) shows a generic error, and the list keeps what
            // it had.
            if (result == null) {
                Constant.generateSimpleDialog(GroupProfileActivity.this, "Error", "Something went wrong");
                return;
            }
            try {
                JSONObject js = new JSONObject(result);
                // Read before the code is checked because both branches use it; a reply without
                // this key throws, and the exception is only printed.
                String response_message = js.getString("response_message");
                if (js.getString("response_code").equals("0")) {
                    JSONArray ja = new JSONArray(response_message);
                    adapter.clear();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        // For example, full_name Ben with user_code X2 gives "Ben (X2)".
                        adapter.add(jo.getString("full_name") + " (" + jo.getString("user_code") + ")");
                    }
                } else {
                    // A non-zero code shows the server's own message as the error text and leaves
                    // the list as it was.
                    Constant.generateSimpleDialog(GroupProfileActivity.this, "Error", response_message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
