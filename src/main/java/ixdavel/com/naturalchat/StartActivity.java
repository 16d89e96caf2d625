package ixdavel.com.naturalchat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: opens the home screen when an account is stored (user_code in majhe_prefs), else the
 * sign-up screen, and finishes.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("majhe_prefs", MODE_PRIVATE);
        if (prefs.getString("user_code", "").equals("")) {
            startActivity(new Intent(StartActivity.this, CreateAccountActivity.class));
        } else {
            startActivity(new Intent(StartActivity.this, MainActivity.class));
        }
        finish();
    }
}
