/*
 * File helpers for images being prepared for upload. copyFile duplicates a file byte for byte, and
 * revitionImageSize decodes an image downsampled by a power of two.
 */
package cn.torvozo.utlis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for the images that are uploaded.
 */
public class Bimp {

	public static void copyFile(String from, String to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				// The nested finally blocks close the output before the input, and they still
				// close the input if opening the output throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Decodes the image at path, halving its size until neither side is over 1000 pixels.
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		// Example: a 3000×2000 image still gives 1500 at scale 2, then 750 at scale 4, so it
		// decodes at about 750×500. A file that cannot be read ends at the null check below.
		while (options.outWidth / scale > 1000 || options.outHeight / scale > 1000) {
			scale *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new IOException("cannot decode " + path);
		}
		return bitmap;
	}
}
