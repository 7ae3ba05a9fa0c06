package com.drasarex.tana.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Counts the unread incoming chat messages of each chat contact on a background thread and hands
 * the count back on the thread that built this loader.
 */
public class AsyncTANAUnReadLoader {
	private static final int UNREADCACHE_INITIAL_CAPACITY = 256;
	private final Context mContext;
	private final HashMap<String, SoftReference<String>> mUnReadCache;
	private final Handler mHandler;
	private final Handler mBackgroundHandler;

	public AsyncTANAUnReadLoader(Context context) {
		mContext = context;
		mUnReadCache = new HashMap<String, SoftReference<String>>(UNREADCACHE_INITIAL_CAPACITY);
		// Bound to the constructing thread's looper, so callbacks and cache writes run there.
		mHandler = new Handler();
		HandlerThread backgroundUnReadLoader = new HandlerThread("AsyncTANAUnReadLoader");
		backgroundUnReadLoader.start();
		mBackgroundHandler = new Handler(backgroundUnReadLoader.getLooper());
	}

	/**
	 * The number of incoming chat rows from this contact that are still pending read, as text;
	 * "0" when there are none or the count fails.
	 */
	String countunreadForChat(String jid) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
					new String[] { "_id" }, "type = ? and username = ? and direction = ? and read = ?",
					new String[] { "chat", jid, "incoming", "pending" }, null);
			count = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			cursor.close();
		} catch (Exception e) {
		}
		return String.valueOf(count);
	}

	/**
	 * Returns the last count known for the contact at once, or null when there is none yet. The
	 * count is taken again every time, because reading messages changes it, and the callback
	 * brings the fresh value with the jid as its key.
	 */
	public String displayunreadForChatMessage(final String jid, final UnReadCallback unReadCallback) {
		SoftReference<String> reference = mUnReadCache.get(jid);
		String numunread = null;
		if (reference != null) {
			numunread = reference.get();
		}

		mBackgroundHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				final String count = countunreadForChat(jid);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mUnReadCache.put(jid, new SoftReference<String>(count));
						unReadCallback.unreadLoaded(jid, count);
					}
				});
			}
		});

		return numunread;
	}

	public interface UnReadCallback {
		public void unreadLoaded(String lookupKey, String numunread);
	}
}
