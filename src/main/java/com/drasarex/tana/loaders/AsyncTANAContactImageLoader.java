/*
 * Finds a picture for a contact address on a private looper thread and delivers it to the thread
 * that built the loader through ImageCallback, caching each result as a soft reference under the
 * caller's key. The two public loaders check the cache first; on a miss they post a load to the
 * worker, return mDefaultDrawable at once, and later store the result and fire the callback
 * through mHandler. The load paths try, in turn, the Android contacts provider, the app's
 * aggregator content provider (with remote avatars fetched by Picasso) and raw contacts under the
 * app's own account. When nothing is found, chat and email lookups draw a colored tile with a
 * letter taken from the address. The email path can hand off to the contact and chat paths.
 */
package com.drasarex.tana.loaders;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;

import com.squareup.picasso.Picasso;
import com.drasarex.tana.TanaApplication;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.tellafriend.TellaFriendContactsAdapter;
import com.drasarex.tanatrial.R;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsyncTANAContactImageLoader {
	/**
	 * Runs its own Looper, so every load posted to mHandler executes on this one thread, one after
	 * another, off the caller's thread.
	 */
	private class BackgroundImageLoader extends Thread {
		/**
		 * Volatile because the worker writes it and the constructing thread reads it.
		 */
		public volatile Handler mHandler;
		/**
		 * Counted down once mHandler exists; the constructor waits on it.
		 */
		final CountDownLatch mReady = new CountDownLatch(1);

		public void run() {
			Looper.prepare();
			// mHandler is set on the worker thread after start(); the constructor waits for
			// mReady, so a load asked for right after construction finds it set.
			mHandler = new Handler();
			mReady.countDown();
			Looper.loop();
		}
	}
	/**
	 * Only the starting size: entries are never removed, so soft references let the drawables be
	 * reclaimed while their keys stay in the map.
	 */
	private static final int IMAGECACHE_INITIAL_CAPACITY = 256;
	/**
	 * Tile edge in dp, converted to pixels in the constructor.
	 */
	private static final int PICTURE_SIZE = 40;
	
    /**
     * Palette for letter tiles, indexed by the address hash when no theme color is in use.
     */
    private static final int CONTACT_DUMMY_COLORS_ARGB[] = {
            0xff33b5e5, 0xffaa66cc, 0xff99cc00, 0xffffbb33, 0xffff4444,
            0xff0099cc, 0xff9933cc, 0xff669900, 0xffff8800, 0xffcc0000
        };

    /**
     * Finds the first ASCII letter of an address.
     */
    private final static Pattern EXTRACT_LETTER_PATTERN = Pattern.compile("[a-zA-Z]");

    /**
     * Tile letter for an address that has no ASCII letter, such as "12345".
     */
    private static final String FALLBACK_CONTACT_LETTER = "?";

	/**
	 * Shared by both public loaders, so contact lookup keys and caller ids live in one key space.
	 * Puts run only on the constructing thread through mHandler, and the map is unsynchronized, so
	 * reads belong on that same thread.
	 */
	private final HashMap<String, SoftReference<Drawable>> mImageCache;
	private final Context mContext;
	/**
	 * Bound to the constructing thread's Looper; every result and callback is posted through it.
	 */
	private final Handler mHandler;
	private final BackgroundImageLoader mBackgroundImageLoader;
	private final Drawable mDefaultDrawable;

    private int mPictureSizeInPx;
    /**
     * Zero means tiles take a palette color chosen per address; any other value is used for every
     * tile.
     */
    private int mDefaultBackgroundColor;
    
	public AsyncTANAContactImageLoader(Context context, Drawable default_dr) {
		mContext = context;
		mDefaultDrawable  = default_dr;
		mImageCache = new HashMap<String, SoftReference<Drawable>>(IMAGECACHE_INITIAL_CAPACITY);
		
        Context app_ctx = context.getApplicationContext();
        Resources resources = app_ctx.getResources();
        float oneDp = resources.getDisplayMetrics().density;
        // The cast truncates: 40 dp at density 1.5 gives 60 px, and at 1.33 gives 53 px (53.2
        // rounded down).
        mPictureSizeInPx = (int)(PICTURE_SIZE * oneDp);

        int contactDetailsFallBackDefaultBackgroundColor = 0;
        // With colorizing off, the theme attribute's color is used for every tile. If that
        // attribute resolves to 0, the palette is used anyway.
        if(TanaApplication.isColorizeMissingContactPictures() == false) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.contactPictureFallbackDefaultBackgroundColor, typedValue, true);
            contactDetailsFallBackDefaultBackgroundColor = typedValue.data;
        }
        mDefaultBackgroundColor = contactDetailsFallBackDefaultBackgroundColor;

        // Created on the calling thread, so the constructor needs a thread with a Looper; Handler
        // throws otherwise.
        mHandler = new Handler();
		mBackgroundImageLoader = new BackgroundImageLoader();
		mBackgroundImageLoader.start();
		// Blocks until the worker has created its handler. An interrupt ends the wait early and is
		// swallowed.
		try {
			mBackgroundImageLoader.mReady.await();
		} catch (InterruptedException e) {
		}
	}	

	/**
	 * Takes comma-separated lookup keys and returns the photo of the first key, in list order,
	 * whose contact has one; if none has a photo it returns mDefaultDrawable.
	 */
	Drawable loadImageForContact(String lookupkeys) {
		if(TextUtils.isEmpty(lookupkeys) == false) {
			String[] lookuparray = lookupkeys.split(",");
			for(String lookupkey: lookuparray) {
				
				// Resolves the lookup key to the contact's current content URI.
				Uri contactPhotoUri = ContactsContract.Contacts.lookupContact(
		                mContext.getContentResolver(),
		                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
		                		lookupkey));
				// A key whose contact is gone resolves to no contact, and has no photo.
				if (contactPhotoUri == null) continue;

				// The stream is null when the contact has no photo, and the loop moves on to the
				// next key.
				InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
		                mContext.getContentResolver(), contactPhotoUri);
		        
		        if(is != null) {
		        	return Drawable.createFromStream(is, "contact_image");
		        }
		        try {
		        	is.close();
		        } catch(Exception ignored) {
		        	
		        }
				
			}

		}
    	return mDefaultDrawable;
	}
	
	/**
	 * For each comma-separated address it checks the aggregator row's avatar URL, then the row's
	 * phone through PhoneLookup, then this app's raw contacts. It returns the first photo found;
	 * with no photo for any address it draws a letter tile for the whole input.
	 */
	Drawable loadImageForChat(String jid) {
		if(TextUtils.isEmpty(jid) == false) {
			String[] phnearray = jid.split(",");
			for(String tempaddress: phnearray) {
				boolean found = false;

				// Each address is matched exactly against username, phone and rawphone first, and
				// as a prefix only when no row matches exactly; only the first row is used.
				Cursor mc = mContext.getContentResolver().query(
						AggregatorContentProvider.CONTACTLIST_CONTENT_URI,
						null,"username = ? or phone = ? or rawphone = ?",
						new String[] { tempaddress , tempaddress , tempaddress },
						null);
				if (mc.getCount() == 0) {
					mc.close();
					mc = mContext.getContentResolver().query(
							AggregatorContentProvider.CONTACTLIST_CONTENT_URI,
							null,"username like ? or phone like ? or rawphone like ?",
							new String[] { tempaddress + "%" , tempaddress + "%" , tempaddress + "%" },
							null);
				}

				// Only the first matching row is used, even when the prefix query matches several.
				if (mc.moveToFirst()) {
					String c_avatar = mc.getString(mc
							.getColumnIndex("avatar"));
					mc.getString(mc
							.getColumnIndex("username"));
					String c_phone = mc.getString(mc
							.getColumnIndex("phone"));
					String c_rawphone = mc.getString(mc
							.getColumnIndex("rawphone"));
					
					Bitmap bavatar = null;
						
					try {
						
						if (!TextUtils.isEmpty(c_avatar)) {
							// Picasso's get() is synchronous, and the AsyncTask is joined with
							// get(), so this thread waits for the download. A failed fetch is
							// printed and yields null, which falls through to the phone lookup.
							bavatar = new AsyncTask<String, Void, Bitmap>() {

								protected Bitmap doInBackground(
										String... params) {
									Bitmap myBitmap = null;
									try {
										myBitmap = Picasso
												.with(mContext)
												.load(params[0])
												.resize(200, 200)
												.placeholder(
														R.drawable.picture_blank_square)
												.error(R.drawable.picture_blank_square)
												.get();
									} catch (Exception e) {
										e.printStackTrace();
									}

									return myBitmap;
								}

								
							}.execute(c_avatar).get();

						}
						
						if(bavatar != null)
						{
							// Wraps the 200x200 bitmap with the app's resources so it scales by
							// display density.
							Drawable cc = new BitmapDrawable(mContext.getResources(), bavatar);
							mc.close();
							return cc;
						}
						else
						{	
							// rawphone is tried only when phone is empty, not when a lookup on
							// phone finds no photo.
							if (!TextUtils.isEmpty(c_phone)) {
								
								String smsid = "";
								// PhoneLookup matches the number as the provider normalizes it and
								// returns the contact _ID.
								Uri lookupUri = Uri.withAppendedPath(
										ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
										Uri.encode(c_phone));
								Cursor cur = mContext.getContentResolver()
										.query(lookupUri,
												new String[] {ContactsContract.Contacts._ID }, null,
												null, null);
								if (cur.moveToFirst()) {
									try {
										smsid = cur.getString(
												cur.getColumnIndex(ContactsContract.Contacts._ID))
												.toString();
									} catch (Exception err) {

									}
								}
								cur.close();
								if (!TextUtils.isEmpty(smsid)) {
									// The _ID text becomes a contact URI, whose photo stream is
									// opened next.
									Uri contactPhotoUri = ContentUris.withAppendedId(
											ContactsContract.Contacts.CONTENT_URI, Long.parseLong(smsid));

									InputStream is = ContactsContract.Contacts
											.openContactPhotoInputStream(
													mContext.getContentResolver(), contactPhotoUri);

									if (is != null) {
										Drawable cc = Drawable.createFromStream(
												is, "contact_image");
										mc.close();
										return cc;
									}
									
									try
									{
										is.close();
									}
									catch(Exception nl)
									{
									}
								}
							}
							else if(!TextUtils.isEmpty(c_rawphone))
							{
								String smsid = "";
								Uri lookupUri = Uri.withAppendedPath(
										ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
										Uri.encode(c_rawphone));
								Cursor cur = mContext.getContentResolver()
										.query(lookupUri,
												new String[] {ContactsContract.Contacts._ID }, null,
												null, null);
								if (cur.moveToFirst()) {
									try {
										smsid = cur.getString(
												cur.getColumnIndex(ContactsContract.Contacts._ID))
												.toString();
									} catch (Exception err) {

									}
								}
								cur.close();
								if (!TextUtils.isEmpty(smsid)) {
									Uri contactPhotoUri = ContentUris.withAppendedId(
											ContactsContract.Contacts.CONTENT_URI, Long.parseLong(smsid));

									InputStream is = ContactsContract.Contacts
											.openContactPhotoInputStream(
													mContext.getContentResolver(), contactPhotoUri);

									if (is != null) {
										Drawable cc = Drawable.createFromStream(
												is, "contact_image");
										mc.close();
										return cc;
									}
									
									try
									{
										is.close();
									}
									catch(Exception nl)
									{
										nl.printStackTrace();
									}
								}
							}
							
						}
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception ertor) {
						ertor.printStackTrace();
					}
				}
				try
				{
					mc.close();
				}
				catch(Exception nl)
				{}
			
				if(found == false)
				{
					String cid = null;
					// The query parameters limit rows to this app's account by name and type;
					// SYNC1 carries the address as well.
					Uri.Builder b = ContactsContract.Data.CONTENT_URI
							.buildUpon();
					b.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME,
							mContext.getString(R.string.app_name));
					b.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE,
							mContext.getString(R.string.TANACONTACTSACCOUNT_TYPE));
					b.appendQueryParameter(ContactsContract.RawContacts.SYNC1, tempaddress);
					// Selects data rows whose DATA1 is the address under the app's chat mimetype
					// and reads the first row's contact id.
					Cursor cursorim = mContext
							.getContentResolver()
							.query(b.build(),
									new String[] { ContactsContract.RawContacts.CONTACT_ID },
									ContactsContract.Data.DATA1 + " =? and "
											+ ContactsContract.Data.MIMETYPE + " =?",
									new String[] {
											tempaddress,
											mContext.getString(R.string.TANACHAT_MIMETYPE_ITEM)}, null);

					if (cursorim.moveToFirst()) {
						cid = cursorim.getString(0);
					}

					try
					{
						cursorim.close();
					}
					catch(Exception nl)
					{
					}
					
					if(!TextUtils.isEmpty(cid))
					{
						// The contact id is appended to CONTENT_URI and resolved to a contact URI
						// before its photo is opened.
						Uri contactPhotoUri = ContactsContract.Contacts.lookupContact(
				                mContext.getContentResolver(),
				                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cid));

						InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
				                mContext.getContentResolver(), contactPhotoUri);
				        
				        
				        
				        if(is != null) {
				        	return Drawable.createFromStream(is, "contact_image");
				        }
				        
				        try
						{
							is.close();
						}
						catch(Exception nl)
						{
						}
					}
				}
			}

			// The tile is built from the whole input, not one address: for "123,bob" the letter is
			// "B", and the color comes from the hash of "123,bob".
			Bitmap vc = calculateFallbackBitmap(jid);
			
			if(vc != null)
			{
				return new BitmapDrawable(mContext.getResources(), vc);
			}
		}
    	return mDefaultDrawable;
	}
	
	/**
	 * Maps each comma-separated address to a device contact's lookup key and tries those photos.
	 * Next it tries this app's raw contacts under the email mimetype, then hands their DATA1
	 * values to loadImageForChat. Only when none of these apply does it draw a letter tile.
	 */
	Drawable loadImageForEmail(String email) {
		if(TextUtils.isEmpty(email) == false) {

			// Rows whose display name contains no "@" sort first, then rows are ordered by name
			// and by address ignoring case, so the first row favors a contact with a real name.
			String sortOrder =
                    "CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                            + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", "
                            + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";
            String filter = ContactsContract.CommonDataKinds.Email.DATA + " =?";

            String lookupkeys = null;
			
			
			String[] phnearray = email.split(",");
			for(String address: phnearray) {

				// Column 1 of EMAILPROJECTION is read as the lookup key, and only the first row
				// per address contributes.
				Cursor cursor = mContext.getContentResolver().query(
		                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, TellaFriendContactsAdapter.EMAILPROJECTION,
		                    filter, new String[]{address}, sortOrder);

				if(cursor.moveToFirst())
				{
					if(TextUtils.isEmpty(lookupkeys))
					{
						lookupkeys = cursor.getString(1);
					}
					else
					{
						lookupkeys = lookupkeys.concat(",").concat(cursor.getString(1));
					}
				}
				
				try
				{
					cursor.close();
				}
				catch(Exception nl)
				{}

			}

			if (!TextUtils.isEmpty(lookupkeys)) {
				Drawable result = loadImageForContact(lookupkeys);
				// loadImageForContact returns mDefaultDrawable instead of null on a miss, so a miss
				// falls through to the Tana contacts and the letter tile below.
				if (result != mDefaultDrawable) {
					return result;
				}
			}

			// Second pass over the same addresses: collects contact ids and DATA1 values from this
			// app's own raw contacts, each as a comma-joined list.
			String cid = null,
					usernames = null;
			for (String address : phnearray) {
				Uri.Builder b = ContactsContract.Data.CONTENT_URI
						.buildUpon();
				b.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME,
						mContext.getString(R.string.app_name));
				b.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE,
						mContext.getString(R.string.TANACONTACTSACCOUNT_TYPE));
				Cursor cursorim = mContext
						.getContentResolver()
						.query(b.build(),
								new String[] { ContactsContract.RawContacts.CONTACT_ID, ContactsContract.Data.DATA1 },
								ContactsContract.Data.DATA1 + " =? and "
										+ ContactsContract.Data.MIMETYPE + " =?",
								new String[] {
										address,
										mContext.getString(R.string.TANAEMAIL_MIMETYPE_ITEM)}, null);

				if (cursorim.moveToFirst()) {

					if (TextUtils.isEmpty(cid)) {
						cid = cursorim.getString(0);
					} else {
						cid = cid.concat(",").concat(cursorim.getString(0));
					}
					
					if (TextUtils.isEmpty(usernames)) {
						usernames = cursorim.getString(1);
					} else {
						usernames = usernames.concat(",").concat(cursorim.getString(1));
					}
				}

				try {
					cursorim.close();
				} catch (Exception nl) {
				}
			}
			
			// Tries each collected contact id in order and returns the first photo found.
			if(!TextUtils.isEmpty(cid))
			{
				String[] earray = cid.split(",");
				for(String x: earray) {
					Uri contactPhotoUri = ContactsContract.Contacts.lookupContact(
			                mContext.getContentResolver(),
			                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, x));

					InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
			                mContext.getContentResolver(), contactPhotoUri);
			        
			        
			        
			        if(is != null) {
			        	return Drawable.createFromStream(is, "contact_image");
			        }
			        
			        try
					{
						is.close();
					}
					catch(Exception nl)
					{
					}
				}
			}
			
			// Any username match ends here: loadImageForChat draws its own tile from the
			// usernames, so the email-based tile below is reached only when no username matched.
			if(TextUtils.isEmpty(usernames) == false)
			{
				return loadImageForChat(usernames);
			}

            Bitmap vc = calculateFallbackBitmap(email);

            if(vc != null) {
                return new BitmapDrawable(mContext.getResources(), vc);
            }
		}
    	return mDefaultDrawable;
	}
	
	/**
	 * Turns each comma-separated number into a lookup key through PhoneLookup, keeping the first
	 * match per number. It then defers to loadImageForContact. There is no letter tile here, and a
	 * miss or an exception gives mDefaultDrawable.
	 */
	Drawable loadImageForAggregateNumber(String number) {
		if(TextUtils.isEmpty(number) == false) {
			
			String lookupkeys = null;
			String[] phnearray = number.split(",");
			for(String x: phnearray) {
				Uri lookupUri = Uri.withAppendedPath(
						android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						android.net.Uri.encode(x));
				Cursor cursor = mContext.getContentResolver().query(lookupUri,
						new String[] { android.provider.ContactsContract.PhoneLookup.LOOKUP_KEY },
						null,
						null,
						null);

				if(cursor.moveToFirst())
				{
					if(TextUtils.isEmpty(lookupkeys))
					{
						lookupkeys = cursor.getString(0);
					}
					else
					{
						lookupkeys = lookupkeys.concat(",").concat(cursor.getString(0));						
					}
				}
				
				try
				{
					cursor.close();
				}
				catch(Exception nl)
				{}

			}

			if(TextUtils.isEmpty(lookupkeys))
				return mDefaultDrawable;
			else
			{
				try
				{
					return loadImageForContact(lookupkeys);
				}
				catch(Exception er)
				{
					return mDefaultDrawable;
				}
			}
		}
		else
			return mDefaultDrawable;
	}	
	
	/**
	 * A cache hit returns at once. Otherwise it queues a load and returns mDefaultDrawable; the
	 * real drawable arrives later through imageCallback. Two calls for the same key before the
	 * first finishes each run a full load.
	 */
	public Drawable loadDrawableForContact(final String lookupKey, final ImageCallback imageCallback) {
		SoftReference<Drawable> softReference = mImageCache.get(lookupKey);
		Drawable drawable = null;
		if (softReference != null) {
			drawable = softReference.get();
		}

		if (drawable != null) {
			return drawable;
		}
		
		// Front of the queue, so the newest request runs before older ones still waiting, which
		// suits scrolling lists.
		mBackgroundImageLoader.mHandler.postAtFrontOfQueue(new Runnable() {
			public void run() {
				final Drawable d = loadImageForContact(lookupKey);
				mHandler.post(new Runnable() {
					public void run() {
						// Runs on the constructing thread: the result is cached under lookupKey
						// before the callback fires.
						mImageCache.put(lookupKey, new SoftReference<Drawable>(d));
						imageCallback.imageLoaded(d, lookupKey);
					}
				});
			}
		});
		return mDefaultDrawable;
	}
	
	public Drawable loadDrawableForAggregateNumber(final String number, final String type, final String id, final ImageCallback imageCallback) {
		SoftReference<Drawable> softReference = mImageCache.get(id);
		Drawable drawable = null;
		if (softReference != null) {
			drawable = softReference.get();
		}

		if (drawable != null) {
			return drawable;
		}
		try
		{
			mBackgroundImageLoader.mHandler.postAtFrontOfQueue(new Runnable() {
				public void run() {
					String numbertemp = number.replace("@taname", "").replace("+", "").replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
					// The unstripped number is what the chosen loader receives; the stripped copy
					// only decides the path.
					final Drawable d = type.equalsIgnoreCase("chat") ? loadImageForChat(number) : (type.equalsIgnoreCase("email") ? loadImageForEmail(number) : (TextUtils.isDigitsOnly(numbertemp) ? loadImageForAggregateNumber(number) : loadImageForChat(number) ) );
					mHandler.post(new Runnable() {
						public void run() {
							mImageCache.put(id, new SoftReference<Drawable>(d));
							imageCallback.imageLoaded(d, id);
						}
					});
				}
			});
		}
		catch(Exception nl)
		{
			
		}
		return mDefaultDrawable;
	}
	
	/**
	 * Called on the constructing thread with the loaded drawable and the key it was cached under,
	 * either the lookup key or the caller's id.
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String contact);
	}

    /**
     * Draws a square tile of mPictureSizeInPx with a white letter at three-quarters of the edge,
     * centered. At 80 px the text size is 60; if the letter's bounds are 44 px tall, the baseline
     * sits at 40 + 22 = 62.
     */
    private Bitmap calculateFallbackBitmap(String address) {
        Bitmap fallbackBitmap = Bitmap.createBitmap(mPictureSizeInPx, mPictureSizeInPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fallbackBitmap);

        int contactColor = calcUnknownContactColor(address);
        fallbackBitmap.eraseColor(contactColor);

        String letter = calcUnknownContactLetter(address);

        Paint letterPaint = new Paint();
        letterPaint.setAntiAlias(true);
        letterPaint.setStyle(Paint.Style.FILL);
        letterPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        letterPaint.setTextSize(mPictureSizeInPx*3/4);

        Rect r = new Rect();
        // The bounds of the single letter give the height used to center the baseline vertically.
        letterPaint.getTextBounds(letter, 0, 1, r);
        // The advance width centers the letter horizontally.
        float textWidth = letterPaint.measureText(letter);

        canvas.drawText(letter, mPictureSizeInPx/2f-textWidth/2f, mPictureSizeInPx/2f+r.height()/2f, letterPaint);
        return fallbackBitmap;
    }
    private int calcUnknownContactColor(String address) {
        int colorIndex;
        int color;
        if (mDefaultBackgroundColor != 0) {
            color = mDefaultBackgroundColor;
        } else {
            // Clear the sign bit so the index is never negative
            colorIndex = address.hashCode() & 0x7fffffff;
            color = CONTACT_DUMMY_COLORS_ARGB[colorIndex % CONTACT_DUMMY_COLORS_ARGB.length];
        }
        return color;
    }
    /**
     * Returns the first ASCII letter in upper case, or "?" when there is none: "+49 jane@x" gives
     * "J". Locale.US keeps the current locale from changing the letter, as the Turkish dotted "i"
     * would.
     */
    private String calcUnknownContactLetter(String address) {
        String letter = null;

        final Matcher m = EXTRACT_LETTER_PATTERN.matcher(address);
        if (m.find()) {
            letter = m.group(0).toUpperCase(Locale.US);
        }

        return TextUtils.isEmpty(letter) ? FALLBACK_CONTACT_LETTER : letter.substring(0, 1);
    }

}
