package com.jackandphantom.circularimageview;

import android.content.Context;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Stand-in for com.jackandphantom.android:circularimageview, which no registry serves: an
 * ImageView drawn as a circle, handing the drawing on to the served de.hdodenhof CircleImageView.
 */
public class CircleImage extends CircleImageView {

    public CircleImage(Context context) {
        super(context);
    }

    public CircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
