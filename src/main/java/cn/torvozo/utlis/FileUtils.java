package cn.torvozo.utlis;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The cache of image copies made for publishing.
 */
public class FileUtils {
	/** Cache directory on external storage (no trailing '/'); created when this class loads. */
	public static String SDPATH = Environment.getExternalStorageDirectory() + "/tfbimg";

	static {
		new File(SDPATH).mkdirs();
	}

	/** Writes the bitmap as SDPATH/name.JPEG. */
	public static void saveBitmap(Bitmap bm, String name) throws IOException {
		File f = new File(SDPATH, name + ".JPEG");
		FileOutputStream out = new FileOutputStream(f);
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} finally {
			out.close();
		}
	}

	/** Empties the cache directory; the directory itself stays for the next photos. */
	public static void deleteDir() {
		delAllFile(SDPATH);
	}

	/** Deletes every file in the directory, and its subdirectories with their contents. */
	public static void delAllFile(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				delAllFile(f.getPath());
			}
			f.delete();
		}
	}
}
