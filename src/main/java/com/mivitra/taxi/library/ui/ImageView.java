package com.mivitra.taxi.library.ui;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.squareup.picasso.Picasso;

public class ImageView extends AppCompatImageView {

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        // Resource images go through Picasso, so they load asynchronously and appear without a
        // fade. Zero clears the image, which Picasso does not take.
        if (resId == 0) {
            Picasso.with(getContext()).cancelRequest(this);
            super.setImageResource(resId);
            return;
        }
        Picasso.with(getContext()).load(resId).noFade().into(this);
    }
}
