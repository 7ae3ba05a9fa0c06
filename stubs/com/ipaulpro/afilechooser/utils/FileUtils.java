// Stand-in for the aFileChooser library's com.ipaulpro.afilechooser.utils.FileUtils (not on
// Maven Central): a Uri's file path, a MIME type from a file's extension, a file's Uri.
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class FileUtils {

	/**
	 * The path of a file: Uri (or a bare path), or the _data column a content: Uri's provider
	 * reports; null when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		String scheme = uri.getScheme();
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		// Only the _data column is read here, whereas aFileChooser also resolves document provider
		// Uris.
		if ("content".equalsIgnoreCase(scheme)) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		return null;
	}

	/** The MIME type for the file's extension, or null when the extension is unknown. */
	public static String getMimeType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) return null;
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
	}

	/** The provider's type for a content: Uri, else the type of the file it points at. */
	public static String getMimeType(Context context, Uri uri) {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String type = context.getContentResolver().getType(uri);
			if (type != null) return type;
		}
		String path = getPath(context, uri);
		return path == null ? null : getMimeType(new File(path));
	}

	public static Uri getUri(File file) {
		return Uri.fromFile(file);
	}
}
