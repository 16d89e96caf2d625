/*
 * Displays the terms layout with the action bar hidden; the screen does nothing beyond showing it.
 */
package ixdavel.com.naturalchat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The terms of use, as scrollable text.
 */
public class TermsAndConditionsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_and_conditions_activity);
        getSupportActionBar().hide();
    }
}
