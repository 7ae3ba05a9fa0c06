package com.drasarex.tana.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips files that are not pictures, video or audio before they are uploaded, and unpacks them
 * after they are downloaded. The packed files live in TanaMe/Compressed, the folder the downloader
 * stores them in; an unpacked file goes to TanaMe under its real name.
 */
public class FileCompression {

	private Context mContext;

	public FileCompression(Context cxt) {
		mContext = cxt;
		try {
			// If the folder cannot be made, the error is ignored, and compressFile later fails and
			// returns null.
			File folder = new File(Environment.getExternalStorageDirectory().getPath(), "TanaMe/Compressed");
			if (!folder.exists()) {
				folder.mkdirs();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the path of the gzipped copy of the file, or null when it cannot be made, in which
	 * case the original is sent. The copy is named after the time only: the downloader unpacks a
	 * file whose remote name does not contain the real file name, so the packed name must not.
	 */
	public String compressFile(String mediaUri) {
		String result = null;
		File compressed = new File(new File(Environment.getExternalStorageDirectory().getPath(), "TanaMe/Compressed"),
				String.valueOf(System.currentTimeMillis()).concat(".gz"));
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(FileUtils.getPath(mContext, Uri.parse(mediaUri)));
			out = new GZIPOutputStream(new FileOutputStream(compressed));
			copy(in, out);
			// Closing writes the gzip trailer, so the path is only returned after it. Setting out
			// to null keeps the close below from running a second time.
			out.close();
			out = null;
			result = compressed.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		close(in);
		close(out);
		if (result == null) {
			// Removes a partly written copy so no broken .gz file is left behind.
			compressed.delete();
		}
		return result;
	}

	/**
	 * Unpacks the downloaded file into TanaMe under the real file name and returns that path. If
	 * unpacking fails, the returned path names no file, and the caller keeps the packed download.
	 */
	public String decompressFile(String downloadedPath, String realFileName) {
		File decompressed = new File(new File(Environment.getExternalStorageDirectory().getPath(), "TanaMe"),
				new File(realFileName).getName());
		InputStream in = null;
		OutputStream out = null;
		boolean done = false;
		try {
			in = new GZIPInputStream(new FileInputStream(downloadedPath));
			out = new FileOutputStream(decompressed);
			copy(in, out);
			// The file is complete only after this close. done marks success only from this point
			// on.
			out.close();
			out = null;
			done = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		close(in);
		close(out);
		if (!done) {
			// A partly written file is removed, so the returned path then names no file.
			decompressed.delete();
		}
		return decompressed.getPath();
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 64 KiB chunks until read returns -1 at the end of the stream.
		byte[] buffer = new byte[64 * 1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Accepts null, and ignores errors while closing.
	 */
	private void close(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e) {
		}
	}
}
