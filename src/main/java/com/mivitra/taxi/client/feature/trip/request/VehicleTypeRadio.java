/*
 * A radio button for picking a vehicle type that loads its icon from a URL with Picasso and dims
 * itself when not checked. setUrl starts a load only for a new, non-empty URL, and its Target
 * callback hands the bitmap to setScaledIcon, which scales it and sets it as the drawable above
 * the text. pendingTargets holds each Target from onPrepareLoad until the load ends, so the
 * anonymous object stays strongly reachable while Picasso works. Both the setChecked override and
 * the view's own checked-change listener apply the same opacity: 1.0 when checked, 0.35 when not.
 */
package com.mivitra.taxi.client.feature.trip.request;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.mivitra.taxi.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

public class VehicleTypeRadio extends RadioButton implements CompoundButton.OnCheckedChangeListener {
    private String url;
    /**
     * Icon size in dp; dpToPx turns it into the pixel cap used by setScaledIcon.
     */
    final int iconSize = 80;
    private String vehicleId;
    Set<Target> pendingTargets = new HashSet<>();
    public VehicleTypeRadio(Context context) {
        super(context);
        init(context);
    }
    public VehicleTypeRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public VehicleTypeRadio(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    public String getVehicleId() {
        return vehicleId;
    }
    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }
    /**
     * The size argument is the wanted icon width in pixels, and setScaledIcon caps it at the icon
     * size.
     */
    public void setUrl(Picasso picasso, String url, final int size) {
        // this.url is stored before the load finishes, so calling again with the same URL does
        // nothing, even if the earlier load failed.
        if (!TextUtils.isEmpty(url) && !url.equals(this.url)) {
            this.url = url;
            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    pendingTargets.remove(this);
                    setScaledIcon(bitmap, size);
                }
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    pendingTargets.remove(this);
                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    pendingTargets.add(this);
                }
            };
            // noFade makes the bitmap appear without Picasso's fade-in.
            picasso.load(url).noFade().into(target);
        }
    }
    /**
     * Example for a wide bitmap at 480 dpi: iconPx = 240 px and size 300 is clamped to 240. A 200x100
     * bitmap then becomes 240x120.
     */
    private void setScaledIcon(Bitmap bitmap, int size) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float rate = size;
        int iconPx = dpToPx(iconSize);
        if (rate > iconPx) {
            rate = iconPx;
        }
        // width is clamped to the icon size, height is derived from the full icon size
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) rate, (int)(iconPx * height / width), true);
        setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), newBitmap), null, null);
    }
    /**
     * Scales by densityDpi / 160, so 80 dp at 480 dpi gives 240 px. It reads the system display
     * metrics, not this view's context resources.
     */
    int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (displayMetrics.densityDpi * dp / 160f);
    }
    @Override
    public boolean onCheckIsTextEditor() {
        return super.onCheckIsTextEditor();
    }
    private void init(Context context) {
        setTextColor(ContextCompat.getColor(context, R.color.textCartypeName));
        // The view listens to its own checked changes, so the alpha also follows state changes
        // made through paths other than this setChecked override.
        setOnCheckedChangeListener(this);
    }
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (checked) {
            setAlpha(1.0f);
        }
        else {
            setAlpha(0.35f);
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            setAlpha(1.0f);
        }
        else {
            setAlpha(0.35f);
        }
    }
}
