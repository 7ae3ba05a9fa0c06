package com.drasarex.tana.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Makes a smaller JPEG copy of a picture before it is uploaded. The copy goes into the TanaMe
 * folder under the picture's own name behind a time, so that the uploaded name still contains the
 * real name (for a .jpg picture), which is how the recipient's downloader tells a plain file from a
 * packed one.
 */
public class ImageCompression {

	/**
	 * The longer side of the copy, in pixels; smaller pictures keep their size.
	 */
	private static final int MAX_SIZE = 1280;
	private static final int JPEG_QUALITY = 80;

	private Context mContext;

	public ImageCompression(Context cxt) {
		mContext = cxt;
	}

	/**
	 * Takes the picture from path, or from the content or file uri when path is empty. Returns the
	 * path of the copy, for example TanaMe/1700000000000_IMG_0001.jpg; if the picture cannot be
	 * read or written, the path of the original is returned instead, so the result is never null.
	 */
	public String compressImage(String uri, String path) {
		String sourcepath = path;
		if (TextUtils.isEmpty(sourcepath)) {
			sourcepath = FileUtils.getPath(mContext, Uri.parse(uri));
		}
		if (TextUtils.isEmpty(sourcepath)) {
			// With no readable source there is nothing to compress or fall back to, so an empty
			// path is returned.
			return "";
		}

		String result = sourcepath;
		FileOutputStream out = null;
		try {
			// Read the size first, then decode at the largest power-of-two step that keeps the
			// longer side at MAX_SIZE or more, and scale the rest of the way.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Only fills outWidth and outHeight. If the file cannot be read they are -1, the loop
			// below does not run, and the full decode returns null.
			BitmapFactory.decodeFile(sourcepath, options);
			int sample = 1;
			// For 4000x3000: 4000/2 = 2000 >= 1280 gives sample 2, and 4000/4 = 1000 stops the
			// loop. The picture decodes at 2000x1500, then scales by 0.64 to 1280x960.
			while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIZE) {
				sample = sample * 2;
			}
			// Fresh options, so this decode produces pixels rather than bounds only.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(sourcepath, options);
			if (bitmap == null) {
				return result;
			}
			int longside = Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (longside > MAX_SIZE) {
				float ratio = (float) MAX_SIZE / longside;
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
						Math.round(bitmap.getHeight() * ratio), true);
			}

			File folder = new File(Environment.getExternalStorageDirectory().getPath(), "TanaMe");
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// The time keeps the copy from overwriting its own source, such as the avatar crop
			// that already lives in TanaMe.
			String name = new File(sourcepath).getName();
			// The > 0 check keeps a name that starts with a dot, such as ".jpg", whole.
			if (name.lastIndexOf(".") > 0) {
				name = name.substring(0, name.lastIndexOf("."));
			}
			File compressed = new File(folder, String.valueOf(System.currentTimeMillis()).concat("_").concat(name).concat(".jpg"));
			out = new FileOutputStream(compressed);
			// If compress fails, result keeps the original path.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				result = compressed.getPath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			out.close();
		} catch (Exception e) {
		}
		return result;
	}
}
