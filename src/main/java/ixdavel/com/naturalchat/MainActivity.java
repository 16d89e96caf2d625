/*
 * Entry point for a stored account and for text shared from other apps. Shared text is captured
 * first. Then a missing user_code sends the user to StartActivity and ends here; otherwise both
 * list fragments are placed and the two add buttons are wired.
 */
package ixdavel.com.naturalchat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Home screen: the friends list and the groups list, and the ways to add a friend or a group.
 * Text shared into the app (ACTION_SEND, text/plain) is kept in sharedText for the next chat opened.
 */
public class MainActivity extends AppCompatActivity {

    public static String sharedText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        Intent intent = getIntent();
        // Done before the account check, so text shared while signed out is still kept in the
        // static field.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // A send intent without EXTRA_TEXT sets the shared text to empty, replacing anything
            // kept before.
            sharedText = text == null ? "" : text;
        }
        SharedPreferences prefs = getSharedPreferences("majhe_prefs", MODE_PRIVATE);
        if (prefs.getString("user_code", "").equals("")) {
            startActivity(new Intent(MainActivity.this, StartActivity.class));
            // finish and return come before setContentView, so no layout or fragments are made for
            // a signed-out user.
            finish();
            return;
        }
        setContentView(R.layout.main_activity);
        // Only on first creation: after a recreation the fragment manager restores both fragments
        // itself, and adding them again would put a second copy in each container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_friend_list, new FrFriendList())
                    .add(R.id.fl_group_list, new FrGroupList())
                    .commit();
        }

        Button btn_add_friend = findViewById(R.id.btn_add_friend);
        Button btn_add_group = findViewById(R.id.btn_add_group);
        btn_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, AddFriendActivity.class));
            }
        });
        btn_add_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, AddGroupActivity.class));
            }
        });
    }
}
