/*
 * A seek bar for choosing one entry from a list of nearby vehicle types by sliding its thumb
 * between evenly spaced nodes. Each progress change is mapped to a list index by
 * indexFromProgress, and when the index changes the thumb shows that vehicle's icon, taken from a
 * per-type cache or loaded with Picasso and cropped to a 74-pixel circle. Releasing the thumb
 * animates it onto the chosen node and tells the listener with isManual true; setSelectedVehicle
 * does the same from code with isManual false. onFinishInflate creates the drawables that touch,
 * thumb and drawing code use, and setVehicleNears supplies the list, max and padding.
 */
package com.mivitra.taxi.client.feature.trip.request;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.SeekBar;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.model.vehicle.VehicleNear;
import com.mivitra.taxi.client.core.util.PaddingUtils;
import com.mivitra.taxi.library.util.Log;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VehSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener
{
  private Picasso picasso;
  /**
   * Picasso keeps only a weak reference to a Target, so each in-flight anonymous target is held
   * here from onPrepareLoad until its bitmap loads or fails; without this it could be collected
   * before its callback runs.
   */
  Set<Target> pendingTargets = new HashSet<>();
  /**
   * Rounded icons keyed by vehicle type; entries are never removed, so they survive
   * setVehicleNears and a cached type is never downloaded again.
   */
  private HashMap<String, Drawable> thumbCache = new HashMap<>();

  public interface Listener
  {
    void onVehicleNearChanged(String vehType, boolean isManual);
  }

  private Listener listener;

  private Drawable nodeDrawable;
  private LayerDrawable thumbLayer;
  private Drawable backgroundDrawable;
  private Interpolator interpolator;

  /**
   * User-driven progress changes since the last touch start; animateToIndex uses it to pick where
   * the snap animation begins.
   */
  private int dragCount;
  private int startProgress;

  private float touchDownX;
  private int touchSlop;
  private boolean touchOnThumb;

  private List<VehicleNear> vehicleNears = new ArrayList<>();
  /**
   * Index whose icon is in the thumb, or -1 when none; comparing against it keeps the thumb from
   * reloading on every progress tick.
   */
  private int selectedIndex = -1;

  public void setListener(Listener listener)
  {
    this.listener = listener;
  }

  public VehSeekBar(Context context)
  {
    this(context, null);
  }

  public VehSeekBar(Context context, AttributeSet attrs)
  {
    this(context, attrs, android.R.attr.seekBarStyle);
  }

  public VehSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context)
  {
    setOnSeekBarChangeListener(this);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    nodeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_seek_node);
    assert nodeDrawable != null;

    // Bounds at the origin let onDraw place the node by translating the canvas instead of moving
    // the drawable.
    nodeDrawable.setBounds(0, 0, nodeDrawable.getIntrinsicWidth(), nodeDrawable.getIntrinsicHeight());
    thumbLayer = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.veh_seek_bar);
    backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_seek_background);
    setThumb(thumbLayer);
    interpolator = new DecelerateInterpolator();
    setInterpolator(interpolator);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if (fromUser) dragCount++;

    if (!vehicleNears.isEmpty())
    {
      // Progress moves continuously, but the icon only changes when the rounded index crosses to
      // another node.
      int index = indexFromProgress(seekBar);
      VehicleNear vehicleNear = vehicleNears.get(index);
      if (selectedIndex != index)
      {
        selectedIndex = index;
        loadThumb(vehicleNear);
      }
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
    dragCount = 0;
    startProgress = seekBar.getProgress();
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
    int index = indexFromProgress(seekBar);
    String vehType = vehicleNears.get(index).getVehicleType();
    // Snaps from wherever the drag left the thumb onto the exact progress of the nearest node.
    animateToIndex(index, true);

    if (listener != null) listener.onVehicleNearChanged(vehType, true);
  }

  private void loadThumb(final VehicleNear vehicleNear)
  {
    // A cached icon is applied at once; a type with no icon name leaves the current thumb icon
    // unchanged.
    if (thumbCache.containsKey(vehicleNear.getVehicleType()))
    {
      setThumbIcon(thumbCache.get(vehicleNear.getVehicleType()));
    }
    else if (!TextUtils.isEmpty(vehicleNear.getIcon()))
    {
      String imageURL = DeviceDB.getInstance(getContext()).getImageUrl() + vehicleNear.getIcon();
      Log.e("VehSeekBar", imageURL);
      Target target = new Target()
      {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
          // The bitmap may arrive after the user has moved on, so applyThumbBitmap checks the
          // selection first.
          applyThumbBitmap(vehicleNear, bitmap);
          Log.e("VehSeekBar", "onBitmapLoaded");
          pendingTargets.remove(this);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable)
        {
          Log.e("VehSeekBar", "onBitmapFailed");
          pendingTargets.remove(this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {
          Log.e("VehSeekBar", "onPrepareLoad");
          pendingTargets.add(this);
        }
      };
      if (picasso == null)
      {
        picasso = Picasso.with(getContext());
      }
      picasso
              .load(imageURL)
              .noFade()
              .into(target);
    }
  }

  private void applyThumbBitmap(VehicleNear vehicleNear, Bitmap bitmap)
  {
    // only if this vehicle is still the selected one
    if (selectedIndex == vehicleNears.indexOf(vehicleNear))
    {
      // Every icon is brought to the same 74 by 74 size so the thumb keeps a constant size
      // whatever the server returns.
      if (bitmap.getHeight() != 74 || bitmap.getWidth() != 74)
      {
        bitmap = Bitmap.createScaledBitmap(bitmap, 74, 74, true);
      }
      Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
          bitmap.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(output);

      final Paint paint = new Paint();
      final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      final RectF rectF = new RectF(rect);
      // A corner radius equal to the full width is more than half the side, so the rounded
      // rectangle is drawn as a circle on the square bitmap.
      final float roundPx = bitmap.getWidth();

      paint.setAntiAlias(true);
      canvas.drawARGB(0, 0, 0, 0);
      paint.setColor(0xff424242);// dark gray

      canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
      // SRC_IN keeps bitmap pixels only where the gray circle was painted, cropping the icon to a
      // circle with transparent corners.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      canvas.drawBitmap(bitmap, rect, rect, paint);

      BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), output);
      thumbCache.put(vehicleNear.getVehicleType(), bitmapDrawable);
      setThumbIcon(bitmapDrawable);
    }
  }

  @Override
  public boolean onTouchEvent(@NonNull MotionEvent event)
  {
    switch (event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        touchDownX = event.getX();
        // Distance of the touch from the left padding, in the same frame as the thumb's bounds, so
        // it can be tested against the thumb's left and right edges.
        float dx = Math.abs(touchDownX - getPaddingLeft());
        touchOnThumb = (dx >= thumbLayer.getBounds().left && dx <= thumbLayer.getBounds().right);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // A tap on the thumb that stays within touch slop is consumed here and never reaches
        // SeekBar's own release handling, which is where a drag ends with onStopTrackingTouch
        // snapping and notifying.
        if (touchOnThumb)
        {
          boolean moved = isMovedBeyondSlop(event.getX());
          if (!moved)
          {
            return true;
          }
        }
        break;
    }

    return super.onTouchEvent(event);
  }

  private boolean isMovedBeyondSlop(float x)
  {
    return Math.abs(x - touchDownX) > touchSlop;
  }

  @Override
  public Drawable getThumb()
  {
    // Callers get the layered thumb whose normal layer holds the vehicle icon.
    return thumbLayer;
  }

  private void setThumbIcon(Drawable drawable)
  {
    // Swapping the normal layer can change the layer's size, so the thumb is set again and its
    // offset recomputed as a third of the new intrinsic width.
    thumbLayer.setDrawableByLayerId(R.id.normal, drawable);
    int dx = thumbLayer.getIntrinsicWidth() / 3;
    setThumb(thumbLayer);
    setThumbOffset(dx);
  }

  private void animateToIndex(int index, boolean animate)
  {
    // Node progress is max times index over the gaps between nodes; with max 1500 and four
    // vehicles, index 2 gives 1500 * 2 / 3 = 1000. Math.max keeps a one-item list from dividing by
    // zero.
    int progress = getMax() * index / Math.max(1, vehicleNears.size() - 1);
    int from = startProgress;
    // After a single user change, such as a tap that jumped the thumb, the animation starts from
    // the progress before the touch; after a real drag it starts from the current progress.
    if (dragCount > 1) from = getProgress();

    if (animate)
    {
      ValueAnimator va = ValueAnimator.ofInt(from, progress);
      va.setDuration(300L);
      va.setInterpolator(interpolator);
      va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
          int animProgress = (int) animation.getAnimatedValue();
          setProgress(animProgress);
        }
      });
      va.start();
    }
  }

  @Override
  public void setProgressDrawable(Drawable d)
  {
    // ProgressBar receives a copy of the layer tree rather than the drawable passed in.
    super.setProgressDrawable(wrapLayers(d));
  }

  /**
   * Rebuilds a LayerDrawable recursively from its layers and copies each layer id, so ProgressBar
   * can still find its background and progress layers by id; other drawables are returned
   * unchanged.
   */
  private Drawable wrapLayers(Drawable drawable)
  {
    if (drawable instanceof LayerDrawable)
    {
      LayerDrawable d = (LayerDrawable) drawable;
      int n = d.getNumberOfLayers();
      Drawable[] layers = new Drawable[n];
      for (int i = 0; i < n; ++i)
      {
        layers[i] = wrapLayers(d.getDrawable(i));
      }
      LayerDrawable wd = new LayerDrawable(layers);
      for (int id = 0; id < n; ++id)
      {
        wd.setId(id, d.getId(id));
      }
      return wd;
    }
    return drawable;
  }

  private int indexFromProgress(SeekBar seekBar)
  {
    int index = 0;
    int max = seekBar.getMax();
    int progress = seekBar.getProgress();
    int size = vehicleNears.size();
    if (size > 1)
    {
      int n = max + 1;
      // half-segment width, so the index rounds to the nearest node
      int steps = (n / ((size - 1) * 2));

      int segment = progress / steps;
      // Adding one before halving makes each node own the half-segments on both sides of it, so
      // the index rounds to the nearest node.
      index = (segment + 1) / 2;
    }

    return index;
  }

  @Override
  synchronized protected void onDraw(@NonNull Canvas canvas)
  {
    int size = vehicleNears.size();
    if (size > 1)
    {
      int width = getWidth() - getPaddingLeft() - getPaddingRight();
      int height = getHeight();

      int x = getPaddingLeft();
      // The right edge is the width minus the left padding, which matches the right padding
      // because setVehicleNears pads both sides equally.
      int w = getWidth() - x;
      backgroundDrawable.setBounds(x, getPaddingTop(), w, height);
      backgroundDrawable.draw(canvas);

      // Node spacing over the padded width; with a width of 900 and four vehicles, step is 300 and
      // nodes sit at 300 and 600, shifted left by half the node width to center them.
      int step = width / (size - 1);
      final float centerXOffset = (nodeDrawable.getIntrinsicWidth() / 2f);
      // Only inner nodes are drawn; the two ends are left to the background drawable.
      for (int i = 1; i < size - 1; i++)
      {
        canvas.save();
        int nodeX = (int) (x + (step * i) - centerXOffset);
        int y = (int) ((height / 2f) - (nodeDrawable.getIntrinsicHeight() / 2f) + (getPaddingTop() / 2f));
        canvas.translate(nodeX, y);
        nodeDrawable.draw(canvas);
        canvas.restore();
      }
    }

    // The parent draws last so the track and thumb cover the background and nodes.
    super.onDraw(canvas);
  }

  @Override
  public void onInitializeAccessibilityEvent(@NonNull AccessibilityEvent event)
  {
    super.onInitializeAccessibilityEvent(event);
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(@NonNull AccessibilityNodeInfo info)
  {
    super.onInitializeAccessibilityNodeInfo(info);
  }

  public void setSelectedVehicle(String vehType)
  {
    // Looks first among the top-level entries, then in each entry's children, and falls back to
    // the first entry when nothing matches.
    VehicleNear found = findVehicle(vehicleNears, vehType);

    if (found == null)
    {
      // select the parent whose children contain the type
      for (VehicleNear vn : vehicleNears)
      {
        if (vn.getChild() != null)
        {
          if (findVehicle(vn.getChild(), vehType) != null)
          {
            found = vn;
            break;
          }
        }
      }
    }
    if (found == null) found = vehicleNears.get(0);

    int index = vehicleNears.indexOf(found);

    // The thumb animates from its current progress and reloads its icon only when the index
    // changes, yet the listener is told even when the selection stays the same.
    if (index != selectedIndex)
    {
      // run anim only if different value, from where the thumb is now
      startProgress = getProgress();
      animateToIndex(index, true);
      loadThumb(found);
    }

    if (listener != null) listener.onVehicleNearChanged(found.getVehicleType(), false);
  }

  private VehicleNear findVehicle(List<VehicleNear> search, final String vehType)
  {
    return Iterables.tryFind(search, new Predicate<VehicleNear>()
    {
      @Override
      public boolean apply(VehicleNear input)
      {
        return input.getVehicleType().equals(vehType);
      }
    }).orNull();
  }

  public void setVehicleNears(List<VehicleNear> vehicleNears)
  {
    // The list is kept by reference, and selectedIndex resets so the next progress change or
    // selection loads a thumb even at the same index.
    this.vehicleNears = vehicleNears;
    // A new list may hold another vehicle at the selected index, so its thumb is loaded again.
    selectedIndex = -1;
    ViewGroup.LayoutParams lp = getLayoutParams();
    // Fewer than two vehicles leaves nothing to slide between, so max is 0 and the bar wraps its
    // thumb; otherwise it fills its parent with a max of 1500 for indexFromProgress and
    // animateToIndex to divide.
    if (vehicleNears.size() < 2)
    {
      setMax(0);
      lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    else
    {
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
      setMax(1500);
    }
    setLayoutParams(lp);

    // Equal left and right padding sized from the vehicle count, which the background bounds in
    // onDraw rely on.
    int paddingX = PaddingUtils.paddingRadio(getContext(), vehicleNears.size());
    setPadding(paddingX, getPaddingTop(), paddingX, getPaddingBottom());
    setThumbOffset(thumbLayer.getIntrinsicWidth() / 3);
    requestLayout();
    invalidate();
  }
}
