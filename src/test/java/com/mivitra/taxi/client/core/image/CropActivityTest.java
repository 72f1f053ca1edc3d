/*
 * Drives CropActivity through its intent. The picture arrives as a file Uri, and the aspect ratio
 * and output size arrive as int extras. The result comes back as a byte array under "data" in the
 * result intent. The second test shows the activity gives up by itself, before any click, when the
 * picture can't be decoded.
 */
package com.mivitra.taxi.client.core.image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.mivitra.standin.Phone;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * NATIVE graphics mode makes Bitmap drawing, PNG encoding and decoding produce real pixels, which
 * the colour checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

	/** The centred part with the asked ratio, scaled to the asked size, comes back as JPEG bytes. */
	@Test
	public void returnsTheCentredPartAtTheAskedSize() throws IOException {
		Phone phone = new Phone();
		// three bands: the 1:1 centre of 300x100 is the green one
		Bitmap picture = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		// x / 100 picks band 0, 1 or 2, so columns 0–99 are red, 100–199 green and 200–299 blue.
		int[] bands = {Color.RED, Color.GREEN, Color.BLUE};
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 100; y++) {
				picture.setPixel(x, y, bands[x / 100]);
			}
		}
		File file = new File(phone.app().getCacheDir(), "wide.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG at quality 100 stores the bands without loss, so any colour drift comes only
			// from the crop's own output.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A 1:1 aspect on a 300x100 picture asks for a 100x100 square. Centred, it spans x 100 to
		// 199, exactly the green band, and is then scaled to 96x96.
		Intent intent = new Intent().setDataAndType(Uri.fromFile(file), "image/*")
				.putExtra("aspectX", 1).putExtra("aspectY", 1).putExtra("outputX", 96).putExtra("outputY", 96);
		Activity crop = phone.launch(CropActivity.class, intent);
		Ui.click(phone, crop.getWindow().getDecorView(), R.id.btnCropDone);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		byte[] data = shadowOf(crop).getResultIntent().getByteArrayExtra("data");
		Bitmap cropped = BitmapFactory.decodeByteArray(data, 0, data.length);
		assertEquals(96, cropped.getWidth());
		assertEquals(96, cropped.getHeight());
		// Points near both corners and the centre. Dividing each channel by 64 puts it into one of
		// four bins, so compression noise is tolerated: green must fall in 192–255, red and blue
		// in 0–63.
		for (int[] point : new int[][]{{2, 2}, {48, 48}, {93, 93}}) {
			int pixel = cropped.getPixel(point[0], point[1]);
			assertEquals(0, Color.red(pixel) / 64);
			assertEquals(3, Color.green(pixel) / 64);
			assertEquals(0, Color.blue(pixel) / 64);
		}
	}

	/** A picture that cannot be read cancels the crop. */
	@Test
	public void anUnreadablePictureCancels() {
		Phone phone = new Phone();
		// The Uri names a file that was never written, so decoding fails and the activity finishes
		// with RESULT_CANCELED before any click.
		Activity crop = phone.launch(CropActivity.class,
				new Intent().setData(Uri.fromFile(new File(phone.app().getCacheDir(), "missing.jpg"))));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		assertEquals(true, crop.isFinishing());
	}
}
