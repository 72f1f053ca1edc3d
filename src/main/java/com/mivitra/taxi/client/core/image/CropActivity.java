/*
 * Returns a cropped picture to the activity that started it. onCreate decodes the picture behind
 * the intent's data Uri at a reduced size, crops and scales it at once, and shows the result. The
 * bitmap stays in croppedBitmap until a button press either sends it back or cancels. decode opens
 * the Uri twice through the content resolver: first to read the size only, then to read the
 * pixels.
 */
package com.mivitra.taxi.client.core.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.library.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops a picked picture: the centred part with the asked aspect ratio (extras aspectX, aspectY),
 * scaled to outputX by outputY pixels. It shows the crop; "done" returns RESULT_OK with the crop
 * as JPEG bytes in the byte[] extra "data", "cancel" returns RESULT_CANCELED. A picture that
 * cannot be read also cancels.
 */
public class CropActivity extends Activity {
	private static final String TAG = "CropActivity";
	/**
	 * The picture is read at a reduced size whose sides stay above this many pixels.
	 */
	private static final int MAX_DECODE_SIZE = 1024;

	/**
	 * Assigned in onCreate before the button listeners are set, so the done handler always finds
	 * it filled.
	 */
	private Bitmap croppedBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_activity);

		Intent intent = getIntent();
		Uri uri = intent.getData();
		Bitmap source = uri == null ? null : decode(uri);
		// A missing data Uri leads here as well as a decode failure, and the activity ends before
		// any button is wired.
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Missing aspect extras default to 1:1, a square. Missing output sizes default to 0, which
		// makes crop skip the scaling step.
		croppedBitmap = crop(source, intent.getIntExtra("aspectX", 1), intent.getIntExtra("aspectY", 1),
				intent.getIntExtra("outputX", 0), intent.getIntExtra("outputY", 0));
		((ImageView) findViewById(R.id.imvCropPreview)).setImageBitmap(croppedBitmap);

		findViewById(R.id.btnCropDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The picture is compressed at JPEG quality 90 each time done is pressed, and the
				// bytes go back inside the result Intent.
				croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				setResult(RESULT_OK, new Intent().putExtra("data", out.toByteArray()));
				finish();
			}
		});
		findViewById(R.id.btnCropCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private Bitmap decode(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass fills only outWidth and outHeight and allocates no pixels. The
			// stream is then closed and opened again for the real decode.
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sampleSize = 1;
			// Doubles the sample size while halving once more would still leave both sides at
			// least MAX_DECODE_SIZE. For example, 4000x3000 gives sampleSize 2, because at 4 the
			// width would be only 1000; the picture then decodes at about 2000x1500.
			while (options.outWidth / (sampleSize * 2) >= MAX_DECODE_SIZE
					&& options.outHeight / (sampleSize * 2) >= MAX_DECODE_SIZE) {
				sampleSize *= 2;
			}
			// Fresh options turn inJustDecodeBounds off, so this second pass returns real pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException | SecurityException e) {
			Log.e(TAG, "decode: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The largest centred part with the ratio aspectX:aspectY, scaled to outputX x outputY when both
	 * are given.
	 */
	private static Bitmap crop(Bitmap source, int aspectX, int aspectY, int outputX, int outputY) {
		int width = source.getWidth();
		int height = source.getHeight();
		if (aspectX > 0 && aspectY > 0) {
			// Compares the picture's ratio with the asked ratio by cross-multiplying in long, so
			// large sizes cannot overflow. For example, a 2000x1500 source with 1:1 is too wide,
			// so width becomes 1500 and height stays 1500.
			if ((long) width * aspectY > (long) height * aspectX) {
				width = height * aspectX / aspectY;
			} else {
				height = width * aspectY / aspectX;
			}
		}
		// Centres the crop; for that example x is 250 and y is 0.
		int x = (source.getWidth() - width) / 2;
		int y = (source.getHeight() - height) / 2;
		Bitmap cropped = Bitmap.createBitmap(source, x, y, width, height);
		if (outputX > 0 && outputY > 0) {
			cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
		}
		return cropped;
	}
}
