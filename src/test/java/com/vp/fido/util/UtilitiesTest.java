package com.vp.fido.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void sha2IsBase64OfSha256() {
		// SHA-256("abc") = ba7816bf...f20015ad (FIPS 180-2 example), in standard Base64 on one line
		assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", Utilities.makeSha2("abc"));
	}

	@Test
	public void seedKeyAndTransKey() {
		// characters 5..20 of the doubled input, in Base64
		assertEquals("Njc4OTAxMjM0NTYxMjM0NQ==", Utilities.makeSeedKey("1234567890123456"));

		// 16 Base64 characters = 12 random bytes, not only digits
		String key = Utilities.makeTransKey();
		// 12 bytes encode to exactly 16 Base64 characters, with no padding.
		assertEquals(16, key.length());
		byte[] bytes = Base64.decode(key, Base64.DEFAULT);
		assertEquals(12, bytes.length);
		// ISO-8859-1 maps each byte to one character, so the pattern sees all 12 bytes.
		assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).matches("[0-9]{12}"));
		// Two keys are equal only by chance, 1 in 2^96.
		assertNotEquals(key, Utilities.makeTransKey());
	}

	@Test
	public void bitmapStringRoundTrip() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, Color.RED);
		bitmap.setPixel(2, 1, Color.BLUE);

		String text = Utilities.bitmapToString(bitmap);
		Bitmap back = Utilities.makeBitmap(text);
		assertEquals(3, back.getWidth());
		assertEquals(2, back.getHeight());
		assertEquals(Color.RED, back.getPixel(0, 0));
		assertEquals(Color.BLUE, back.getPixel(2, 1));
		// A pixel never set stays transparent, so alpha survives the round trip.
		assertEquals(Color.TRANSPARENT, back.getPixel(1, 0));

		// the sized form crops from the top-left corner
		Bitmap corner = Utilities.makeBitmap(text, 1, 1);
		assertEquals(1, corner.getWidth());
		assertEquals(Color.RED, corner.getPixel(0, 0));

		// an image read from a file stream, which can't be reset, with its size checked first
		File file = File.createTempFile("image", ".png");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		FileInputStream in = new FileInputStream(file);
		// Asks for the image's own size, and the checks below expect it back unscaled.
		Bitmap read = Utilities.readImageWithSampling(in, 3, 2);
		in.close();
		assertEquals(3, read.getWidth());
		assertEquals(Color.BLUE, read.getPixel(2, 1));
	}
}
