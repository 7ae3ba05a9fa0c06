package com.drasarex.tana.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.drasarex.smiley.Tana_smileyprocessor;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Builds the display texts of the aggregated message rows on a background thread: message bodies
 * with their smiley codes turned into images, the contact names of addresses, and the line that
 * describes a call. Results are cached and handed back on the thread that built this loader.
 */
public class AsyncTANATextLoader {
	private static final int TEXTCACHE_INITIAL_CAPACITY = 256;
	private final Context mContext;
	/**
	 * One cache per kind of text, because a row asks for its body and for its name under the same
	 * message id. The body cache is keyed by id and body together, so a body that changes, for
	 * example once a media file has been downloaded, is built again.
	 */
	private final HashMap<String, SoftReference<SpannableStringBuilder>> mMessageCache;
	private final HashMap<String, SoftReference<SpannableStringBuilder>> mNameCache;
	private final HashMap<String, SoftReference<SpannableStringBuilder>> mCallCache;
	private final Handler mHandler;
	private final Handler mBackgroundHandler;

	public AsyncTANATextLoader(Context context) {
		mContext = context;
		mMessageCache = new HashMap<String, SoftReference<SpannableStringBuilder>>(TEXTCACHE_INITIAL_CAPACITY);
		mNameCache = new HashMap<String, SoftReference<SpannableStringBuilder>>(TEXTCACHE_INITIAL_CAPACITY);
		mCallCache = new HashMap<String, SoftReference<SpannableStringBuilder>>(TEXTCACHE_INITIAL_CAPACITY);
		// Bound to the constructing thread's looper, so callbacks and cache writes run there.
		mHandler = new Handler();
		HandlerThread backgroundTextLoader = new HandlerThread("AsyncTANATextLoader");
		backgroundTextLoader.start();
		mBackgroundHandler = new Handler(backgroundTextLoader.getLooper());
	}

	SpannableStringBuilder loadAggregateMessageText(String msg) {
		return new SpannableStringBuilder(Tana_smileyprocessor.getSmiledText(mContext, msg));
	}

	/**
	 * The names of a comma-separated address list, joined by ", "; outgoing rows read "To: " and
	 * the names. An address without a name is shown as it is.
	 */
	SpannableStringBuilder loadAddressNameText(String address, String direction, String type) {
		String names = null;
		for (String tempaddress : address.split(",")) {
			String name = null;
			if (type.equalsIgnoreCase(AggregatorTableValues.TYPE_EMAIL)) {
				name = lookupEmailName(tempaddress);
			} else if (type.equalsIgnoreCase(AggregatorTableValues.TYPE_CHAT)) {
				name = lookupContactListName(tempaddress);
				if (TextUtils.isEmpty(name)) {
					name = lookupPhoneName(tempaddress);
				}
			} else {
				name = lookupPhoneName(tempaddress);
				if (TextUtils.isEmpty(name)) {
					name = lookupContactListName(tempaddress);
				}
			}
			if (TextUtils.isEmpty(name)) {
				name = tempaddress;
			}
			names = TextUtils.isEmpty(names) ? name : names.concat(", ").concat(name);
		}
		if (AggregatorTableValues.OUTGOING.equalsIgnoreCase(direction)) {
			names = "To: ".concat(names);
		}
		return new SpannableStringBuilder(names);
	}

	SpannableStringBuilder loadAggregateCallText(String address, String direction, String typeextra) {
		String text;
		if (AggregatorTableValues.MISSED.equalsIgnoreCase(typeextra)) {
			text = "Missed call from ";
		} else if (AggregatorTableValues.OUTGOING.equalsIgnoreCase(direction)) {
			text = "Outgoing call to ";
		} else {
			text = "Incoming call from ";
		}
		return new SpannableStringBuilder(text.concat(address));
	}

	private String lookupPhoneName(String number) {
		return firstString(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				ContactsContract.PhoneLookup.DISPLAY_NAME, null, null);
	}

	private String lookupEmailName(String email) {
		return firstString(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA + " =?", new String[] { email });
	}

	/**
	 * Chat addresses reach here without their "@taname" ending, so the username is matched with
	 * and without it.
	 */
	private String lookupContactListName(String address) {
		return firstString(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, "name",
				"username = ? or username = ? or phone = ? or rawphone = ?",
				new String[] { address, address.concat(AggregatorTableValues.MESSENGERJID_POSTFIX), address, address });
	}

	/** The column's value in the first row the query finds, or null. */
	private String firstString(Uri uri, String column, String selection, String[] selectionArgs) {
		String value = null;
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, null);
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
		} catch (Exception e) {
		}
		try {
			cursor.close();
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Returns the cached body text at once, or null while it is built; the callback then brings it
	 * with the id as its key.
	 */
	public SpannableStringBuilder loadTextForAggregateMessage(final String id, final String msg,
			final TextCallback textCallback) {
		final String key = id.concat("\n").concat(msg);
		SpannableStringBuilder text = getcached(mMessageCache, key);
		if (text == null) {
			mBackgroundHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					final SpannableStringBuilder t = loadAggregateMessageText(msg);
					deliver(mMessageCache, key, id, t, textCallback);
				}
			});
		}
		return text;
	}

	/**
	 * Returns the cached name text of the row's address at once, or null while it is looked up.
	 */
	public SpannableStringBuilder loadTextForAddressNameMessage(final String id, final String address,
			final String direction, final String type, final TextCallback textCallback) {
		SpannableStringBuilder text = getcached(mNameCache, id);
		if (text == null) {
			mBackgroundHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					final SpannableStringBuilder t = loadAddressNameText(address, direction, type);
					deliver(mNameCache, id, id, t, textCallback);
				}
			});
		}
		return text;
	}

	/**
	 * Returns the cached line of a call row at once, or null while it is built.
	 */
	public SpannableStringBuilder loadTextForAggregateCallMessage(final String id, final String address,
			final String direction, final String typeextra, final TextCallback textCallback) {
		SpannableStringBuilder text = getcached(mCallCache, id);
		if (text == null) {
			mBackgroundHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					final SpannableStringBuilder t = loadAggregateCallText(address, direction, typeextra);
					deliver(mCallCache, id, id, t, textCallback);
				}
			});
		}
		return text;
	}

	private SpannableStringBuilder getcached(HashMap<String, SoftReference<SpannableStringBuilder>> cache, String key) {
		SoftReference<SpannableStringBuilder> reference = cache.get(key);
		if (reference != null) {
			return reference.get();
		}
		return null;
	}

	private void deliver(final HashMap<String, SoftReference<SpannableStringBuilder>> cache, final String key,
			final String id, final SpannableStringBuilder text, final TextCallback textCallback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				cache.put(key, new SoftReference<SpannableStringBuilder>(text));
				textCallback.textLoaded(text, id);
			}
		});
	}

	public interface TextCallback {
		public void textLoaded(SpannableStringBuilder processedtext, String lookupKey);
	}
}
