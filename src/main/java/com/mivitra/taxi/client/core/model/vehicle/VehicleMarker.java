/*
 * Wraps one driver's map marker, which may be a Google Maps or a Tencent map marker held as
 * Object, and moves it with animation. setUrl loads an icon through Picasso and applies it to
 * whichever marker type is wrapped. animate first rotates the marker toward the bearing of travel,
 * then slides it along a straight interpolation, cancelling any move still running. rotation turns
 * the marker at once without moving it. Markers compare equal by userId alone.
 */
package com.mivitra.taxi.client.core.model.vehicle;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.mivitra.taxi.library.map.MathUtils;
import com.mivitra.taxi.library.util.Log;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class VehicleMarker implements Serializable {
	private String userId;
    /**
     * Either a Google Maps Marker or a Tencent Marker. The animate and rotation paths treat
     * anything that is not a Google marker as a Tencent one.
     */
    private Object marker;
    /**
     * The last move started by startAnimate, kept so the next move can cancel it while it is still
     * running.
     */
    private AnimatorSet mAnimatorSet;
    private String mUrl;
    /**
     * Picasso holds a Target only weakly, so pending targets are kept here until their load ends;
     * without this the anonymous target could be collected before its callback runs.
     */
    private Set<Target> targets = new HashSet<>();

	public VehicleMarker(Object marker) {
		this.marker = marker;
	}

	public VehicleMarker(String userId, Object marker) {
		this.userId = userId;
        this.marker = marker;
	}

    /**
     * Reloads only when url is non-empty and differs from the last one requested. mUrl is recorded
     * before the load finishes, so a failed load is not retried for the same url.
     */
    public synchronized void setUrl(String url, Picasso picasso) {
        //reload
        if (!TextUtils.isEmpty(url) && !url.equals(mUrl)) {
            mUrl = url;
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    makeFinalIcon(bitmap);
                    if (!targets.isEmpty())
                        targets.remove(this);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (!targets.isEmpty())
                        targets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // Picasso calls this only when the image is not already in its memory cache,
                    // so a cache hit goes straight to onBitmapLoaded without adding the target.
                    targets.add(this);
                }
            };
            picasso.load(url)
                    .noFade()
                    .into(target);
        }
    }

    /**
     * Converts the bitmap with the factory of the wrapped marker's map library; any exception
     * while setting the icon is dropped, and the previous icon stays.
     */
    private synchronized void makeFinalIcon(Bitmap bitmap) {
        try {
            if (marker instanceof Marker) {
                //google map
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                ((Marker)marker).setIcon(bitmapDescriptor);
            } else if (marker instanceof com.tencent.mapsdk.raster.model.Marker) {
                //tencent map
                com.tencent.mapsdk.raster.model.BitmapDescriptor bitmapDescriptor = com.tencent.mapsdk.raster.model.BitmapDescriptorFactory.fromBitmap(bitmap);
                ((com.tencent.mapsdk.raster.model.Marker)marker).setIcon(bitmapDescriptor);
            }
        } catch (Exception ex) {

        }
    }

	public String getUserId() {
		return userId;
	}

	public Object getMarker() {
		return marker;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object != null && object instanceof VehicleMarker) {
			// Two markers are equal when their userIds match; the marker object and the url play
			// no part.
			result = userId.equals(((VehicleMarker) object).getUserId());
		}
		return result;
	}

    public void animate(JsonArray coordinates) {
        // Reads longitude at index 0 and latitude at index 1, e.g. [106.7, 10.8] becomes latitude
        // 10.8, longitude 106.7.
        LatLng latLng = new LatLng(coordinates.get(1).getAsDouble(), coordinates.get(0).getAsDouble());
        animate(latLng);
    }

    /**
     * When the new position equals the current one, nothing is animated, not even the move,
     * because startAnimate runs only when getObjectAnimator returns a rotation.
     */
    public void animate(LatLng newLatLng) {
	    if (marker instanceof Marker) {
            LatLng oldLatLng = ((Marker) marker).getPosition();
            Location oldLocation = new Location("GPS");
            oldLocation.setLatitude(oldLatLng.latitude);
            oldLocation.setLongitude(oldLatLng.longitude);
            Location newLocation = new Location("GPS");
            newLocation.setLatitude(newLatLng.latitude);
            newLocation.setLongitude(newLatLng.longitude);

            //animation rotate
            ObjectAnimator rotationAnimator = getObjectAnimator(oldLocation, newLocation);

            if (rotationAnimator != null) {
                startAnimate(newLatLng, rotationAnimator, new TypeEvaluator<LatLng>() {
                    @Override
                    public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                        return linear(fraction, startValue, endValue);
                    }
                });
            }
        } else {
            // Rebuilds the target as a Tencent LatLng so the position animator sets a value of the
            // type that marker expects.
            com.tencent.mapsdk.raster.model.LatLng oldLatLng = ((com.tencent.mapsdk.raster.model.Marker) marker).getPosition();
            com.tencent.mapsdk.raster.model.LatLng newTencentLatLng = new com.tencent.mapsdk.raster.model.LatLng(newLatLng.latitude, newLatLng.longitude);
            Location oldLocation = new Location("GPS");
            oldLocation.setLatitude(oldLatLng.getLatitude());
            oldLocation.setLongitude(oldLatLng.getLongitude());
            Location newLocation = new Location("GPS");
            newLocation.setLatitude(newTencentLatLng.getLatitude());
            newLocation.setLongitude(newTencentLatLng.getLongitude());

            //animation rotate
            ObjectAnimator rotationAnimator = getObjectAnimator(oldLocation, newLocation);

            if (rotationAnimator != null) {
                startAnimate(newTencentLatLng, rotationAnimator, new TypeEvaluator<com.tencent.mapsdk.raster.model.LatLng>() {
                    @Override
                    public com.tencent.mapsdk.raster.model.LatLng evaluate(float fraction, com.tencent.mapsdk.raster.model.LatLng startValue, com.tencent.mapsdk.raster.model.LatLng endValue) {
                        return linear(fraction, startValue, endValue);
                    }
                });
            }
        }
    }

    /**
     * Given a single end value, ObjectAnimator reads the start from the marker's getPosition, so
     * typeEvaluator must work on that marker's LatLng class.
     */
    private void startAnimate(Object latLng, ObjectAnimator rotationAnimator, TypeEvaluator typeEvaluator) {
        //animation translate
        ObjectAnimator translateAnimator = ObjectAnimator.ofObject(marker, "position",typeEvaluator,latLng);

        //animation set
        AnimatorSet animatorSet = new AnimatorSet();
        // The duration applies to each child animation, and the rotation plays before the
        // translation, so a full update lasts about two seconds.
        animatorSet.setDuration(1000L);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(rotationAnimator).before(translateAnimator);
        // Cancelling a move that is still running keeps two animators from writing the position at
        // once.
        if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
            Log.e("sss", "onUpdateLocation12 mAnimatorSet != null && mAnimatorSet.isRunning()");
            mAnimatorSet.cancel();
        }
        mAnimatorSet = animatorSet;
        mAnimatorSet.start();
    }

    @Nullable
    private ObjectAnimator getObjectAnimator(Location oldLocation, Location newLocation) {
        ObjectAnimator rotationAnimator;
        // Identical points give null, since there is no direction to rotate toward.
        if ((oldLocation.getLatitude() != newLocation.getLatitude()) || (oldLocation.getLongitude() != newLocation.getLongitude())) {
            float bearing = oldLocation.bearingTo(newLocation);

            float from;
            if (marker instanceof Marker) {
                from = (float) MathUtils.degreesToRadians(((Marker) marker).getRotation());
            } else {
                from = (float) MathUtils.degreesToRadians(((com.tencent.mapsdk.raster.model.Marker) marker).getRotation());
            }
            float to = (float) MathUtils.degreesToRadians(bearing);

            // Shifting one normalized angle by a full turn makes the animator take the short way
            // round. With normalized values of 350° and 10°, the 340° gap exceeds π, so from drops
            // to -10° and the marker turns 20° instead of 340°.
            float normalizedFrom = MathUtils.normalizeRadians(from);
            float normalizedTo = MathUtils.normalizeRadians(to);

            //check shortest path
            if (normalizedTo > normalizedFrom && normalizedTo - normalizedFrom > Math.PI) {
                normalizedTo -= Math.PI*2;
            } else if (normalizedTo < normalizedFrom && normalizedFrom - normalizedTo > Math.PI) {
                normalizedFrom -= Math.PI*2;
            }

            float valueStart = (float)MathUtils.radiansToDegrees(normalizedFrom);
            float valueEnd = (float)MathUtils.radiansToDegrees(normalizedTo);
            rotationAnimator = ObjectAnimator.ofFloat(marker,"rotation",valueStart,valueEnd);
        } else {
            rotationAnimator = null;
        }
        return rotationAnimator;
    }

    /**
     * Both arrays hold longitude at index 0 and latitude at index 1; the marker turns toward the
     * bearing from the old point to the new one but stays where it is.
     */
    public void rotation(JsonArray coordinate, JsonArray oldCoordinate) {
        LatLng newLatLng = new LatLng(coordinate.get(1).getAsDouble(), coordinate.get(0).getAsDouble());
        LatLng oldLatLng = new LatLng(oldCoordinate.get(1).getAsDouble(), oldCoordinate.get(0).getAsDouble());
        Location oldLocation = new Location("GPS");
        oldLocation.setLatitude(oldLatLng.latitude);
        oldLocation.setLongitude(oldLatLng.longitude);
        Location newLocation = new Location("GPS");
        newLocation.setLatitude(newLatLng.latitude);
        newLocation.setLongitude(newLatLng.longitude);

        //animation rotate
        ObjectAnimator rotationAnimator = getObjectAnimator(oldLocation, newLocation);

        if (rotationAnimator != null) {
            //animation set
            AnimatorSet animatorSet = new AnimatorSet();
            // A zero duration applies the rotation at once; this set is not stored in
            // mAnimatorSet, so startAnimate cannot cancel it.
            animatorSet.setDuration(0);
            animatorSet.setInterpolator(new LinearInterpolator());
            animatorSet.play(rotationAnimator);
            animatorSet.start();
        }
    }

    /**
     * Interpolates each coordinate in a straight line, e.g. fraction 0.5 from (10, 20) to (12, 24)
     * gives (11, 22).
     */
    private LatLng linear(float fraction, LatLng start, LatLng end) {
        double latitude = (end.latitude - start.latitude)*fraction + start.latitude;
        double longitude = (end.longitude - start.longitude)*fraction + start.longitude;
        return new LatLng(latitude, longitude);
    }

    /**
     * Same interpolation for Tencent coordinates, used by the Tencent branch of animate.
     */
    private com.tencent.mapsdk.raster.model.LatLng linear(float fraction, com.tencent.mapsdk.raster.model.LatLng start, com.tencent.mapsdk.raster.model.LatLng end) {
        double latitude = (end.getLatitude() - start.getLatitude())*fraction + start.getLatitude();
        double longitude = (end.getLongitude() - start.getLongitude())*fraction + start.getLongitude();
        return new com.tencent.mapsdk.raster.model.LatLng(latitude, longitude);
    }
}
