/*
 * Shows the image at the image_url extra in iv_image; Glide loads it in the background, and
 * fitCenter scales it to fit the view without changing its aspect ratio.
 */
package ixdavel.com.naturalchat;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/**
 * A chat image (extra image_url) full size.
 */
public class SeeChatImageActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.see_chat_image_activity);
        getSupportActionBar().hide();
        ImageView iv_image = findViewById(R.id.iv_image);
        Glide.with(SeeChatImageActivity.this).load(getIntent().getStringExtra("image_url")).fitCenter().into(iv_image);
    }
}
