package com.drasarex.tana.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Loads hashtag group data for an address on one shared background thread and hands results back
 * on the thread that built this loader.
 */
public class AsyncTANAGroupTagsLoader {
	private final Context mContext;
	private static final int IMAGECACHE_INITIAL_CAPACITY = 256;
	private final HashMap<String, SoftReference<String>> mStringlistCache;
	private final Handler mHandler;
	private final BackgroundImageLoader mBackgroundImageLoader;

	public AsyncTANAGroupTagsLoader(Context context) {
		mContext = context;

		mStringlistCache = new HashMap<String, SoftReference<String>>(
				IMAGECACHE_INITIAL_CAPACITY);
		// Bound to the constructing thread's looper, so callbacks run there; the constructor needs
		// a thread that has a looper.
		mHandler = new Handler();
		mBackgroundImageLoader = new BackgroundImageLoader();

		// Start the background thread and wait until its handler is set
		mBackgroundImageLoader.start();
		try {
			mBackgroundImageLoader.mReady.await();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Returns "name,color" for the first tag (by name) whose address contains the number, or null
	 * when either part is empty or the query fails.
	 */
	public String loadKeywordForAggregateNumber(String number) {
		String tglist = null;
		// Do we have a valid address?
		if (!TextUtils.isEmpty(number)) {
			Cursor cursor;
			try {
				cursor = mContext.getContentResolver().query(
						AggregatorContentProvider.HASHTAG_CONTENT_URI,
						null,
						"address"
								+ " like ?",
						new String[] { "%".concat(number).concat("%") }, 
						"name"
						+ " ASC");

				if (cursor.moveToFirst()) {
					String grouptemp = cursor.getString(cursor
							.getColumnIndex("name"));
					String colortemp = cursor.getString(cursor
							.getColumnIndex("color"));

					if (!TextUtils.isEmpty(grouptemp)&&!TextUtils.isEmpty(colortemp)) {
						tglist = grouptemp.concat(",").concat(colortemp);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Returning here skips the close below.
				return tglist;
			}
			try{
				cursor.close();
			}catch(Exception ew){
			}
		}
		return tglist;
	}
	
	
	public String loadHashTagMembersListForAggregateNumber(String number) {
		String tglist = null;
		// Do we have a valid address?
		if (!TextUtils.isEmpty(number)) {
			Cursor cursor;
			try {
				cursor = mContext.getContentResolver().query(
						AggregatorContentProvider.HASHTAG_CONTENT_URI,
						null,
						"address"
								+ " like ?",
						new String[] { "%".concat(number).concat("%") }, 
						"name"
						+ " ASC");

				if (cursor.moveToFirst()) {
					String memberstemp = cursor
							.getString(cursor
									.getColumnIndex("address"));

					if (!TextUtils.isEmpty(memberstemp)) {
						tglist = memberstemp;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return tglist;
			}
			try{
				cursor.close();
			}catch(Exception ew){
			}
		}
		return tglist;
	}

	/**
	 * Returns the cached tag string for the id at once, or null while a load is queued; the
	 * callback fires later only if a non-empty result is found.
	 */
	public String loadHashTagsTagsForAggregateNumber(final String id, final String number,
			final TaglistCallback tagsCallback) {
		// Check in cache first
		SoftReference<String> reference = mStringlistCache.get(id);
		String tglist = null;
		if (reference != null) {
			tglist = reference.get();
		}

		// Not in cache? load it on the background thread
		if (tglist == null) {
			try {
				
				mBackgroundImageLoader.mHandler
				.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						final String d = loadKeywordForAggregateNumber(number);

						// Use a handler to get back to the UI thread to
						// deliver the tags
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// If a valid tag list was found then cache it, here on the
								// thread that reads the cache
								if (!TextUtils.isEmpty(d)) {
								mStringlistCache.put(id,
										new SoftReference<String>(d));
								tagsCallback.TaglistLoaded(d, id);
								}
							}
						});
					}
				});
				
			} catch (Exception k) {
				k.printStackTrace();
			}

		}

		return tglist;
	}

	/**
	 * Handler-backed worker; mHandler stays null until run() has prepared the looper, so the
	 * constructor waits for mReady before any post.
	 */
	private class BackgroundImageLoader extends Thread {
		public volatile Handler mHandler;
		final CountDownLatch mReady = new CountDownLatch(1);

		public BackgroundImageLoader() {
		}

		@Override
		public void run() {
			Looper.prepare();

			mHandler = new Handler();
			mReady.countDown();

			Looper.loop();
		}
	}

	public interface TaglistCallback {
		public void TaglistLoaded(String tags, String id);
	}
}
