/*
 * Marks an aggregated message as read, both in its source store (SMS provider, call log, or a
 * local mail folder flagged SEEN) and in the aggregator's details table, with the work done on a
 * dedicated looper thread. markasreadForAggregateMessage checks a soft-reference cache keyed by
 * message id. On a miss it posts markasreadAggregateMessageText to the front of the worker queue,
 * then posts the result back through the handler made in the constructor, which caches it and
 * calls ReadCallback. The constructor blocks until the worker has its handler, and the cache is
 * written only on the constructing thread's looper.
 */
package com.drasarex.tana.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import com.drasarex.fsck.k9.Account;
import com.drasarex.fsck.k9.Preferences;
import com.drasarex.fsck.k9.controller.MessagingController;
import com.drasarex.fsck.k9.mail.Flag;
import com.drasarex.fsck.k9.mailstore.LocalFolder;
import com.drasarex.fsck.k9.mailstore.LocalMessage;
import com.drasarex.fsck.k9.mailstore.LocalStore;
import com.drasarex.tana.TanaApplication;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Marks aggregated messages (SMS, e-mail, calls) as read on a background
 * thread and caches the resulting read status per message id.
 */
public class AsyncTANAReadLoader {
	private static final int READCACHE_INITIAL_CAPACITY = 500;
	private MessagingController mController;
	/**
	 * Maps message id to the last status the worker returned ("read" or "pending"); soft
	 * references let entries be dropped under memory pressure, which only makes the next request
	 * redo the work.
	 */
	private final HashMap<String, SoftReference<String>> mReadCache;
	private final String mDefaultREADText;
	private final String mDefaultNOTREADText;
	private final Context mContext;

	private final Handler mHandler;
	/**
	 * A separate thread used for marking messages as read while the ui thread is kept free
	 */
	private final BackgroundReadLoader mBackgroundReadLoader;

	public AsyncTANAReadLoader(Context context) {
		mContext = context;
		mDefaultREADText = "1";
		mDefaultNOTREADText = "0";
		
		if (mContext.getApplicationContext() instanceof TanaApplication) {
			TanaApplication app = (TanaApplication) mContext.getApplicationContext();
		} 
		
		
		mController = MessagingController.getInstance(mContext);
		
		mReadCache = new HashMap<String, SoftReference<String>>(
				READCACHE_INITIAL_CAPACITY);
		
		// Bound to the looper of the thread running the constructor, so that thread must already
		// have a looper; results and callbacks are delivered there.
		mHandler = new Handler();
		mBackgroundReadLoader = new BackgroundReadLoader();
		// Start the background thread and wait until its handler is set
		mBackgroundReadLoader.start();
		try {
			// Blocks until run() has created the worker handler, so the first post does not find
			// it null.
			mBackgroundReadLoader.mReady.await();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * A separate thread that will be used for marking messages as read
	 */
	private class BackgroundReadLoader extends Thread {
		// used to post work to this thread's message loop
		public volatile Handler mHandler;
		/**
		 * Counted down once, right after mHandler is assigned, which releases the constructor's
		 * await.
		 */
		final CountDownLatch mReady = new CountDownLatch(1);

		public BackgroundReadLoader() {

		}

		// this thread's main loop
		@Override
		public void run() {
			Looper.prepare();

			// bound to this thread's looper instead of the UI thread's
			mHandler = new Handler();
			mReady.countDown();

			Looper.loop();
		}
	}
	
	
	/**
	 * Sets read=1 on the SMS row whose _id equals lookupKey; empty keys are skipped and any
	 * failure is ignored.
	 */
	private void markasreadSMS(String lookupKey) {
		if (!TextUtils.isEmpty(lookupKey)) {
		try {
			ContentValues values = new ContentValues();
			values.put("read", 1);
			mContext.getContentResolver().update(
					Uri.parse("content://sms/"), values, "_id=?", new String[] { lookupKey });
		}catch (Exception e) {
		}
		}
	}
	
	/**
	 * Clears the NEW flag on the call log entry with that _id, so it no longer counts as a new
	 * call.
	 */
	private void markasreadCALL(String lookupKey) {
		if (!TextUtils.isEmpty(lookupKey)) {
		try {
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NEW, 0);
			mContext.getContentResolver().update(
					CallLog.Calls.CONTENT_URI, values, CallLog.Calls._ID
							+ " = ?", new String[] { lookupKey });
		}catch (Exception e) {
		}
		}
	}
	
	/**
	 * lookupKey is a URI whose path is accountId/folderName/messageUid; a path 3/INBOX/42 picks
	 * the account whose number is 3, folder INBOX, uid 42. Any failure is printed and nothing is
	 * marked.
	 */
	private void markasreadEmail(String lookupKey) {
		if (!TextUtils.isEmpty(lookupKey)) {
		LocalMessage mMessage = null;
		Account mAccount = null;
		try {
			Uri uri = Uri.parse(lookupKey);
			final List<String> segmentList = uri.getPathSegments();

			// [accountId]/[folderName]/[messageUid]
			String accountId = segmentList.get(0);
			
			final Collection<Account> accounts = Preferences.getPreferences(
					mContext).getAccounts();

			for (Account account : accounts) {
				if (String.valueOf(account.getAccountNumber()).equals(
						accountId)) {
					mAccount = account;
					break;
				}
			}

			final String uid = segmentList.get(2);
			final String folderName = segmentList.get(1);
			
			final LocalStore localStore = mAccount.getLocalStore();
			final LocalFolder localFolder = localStore.getFolder(folderName);
			localFolder.open(1);
			
			mMessage = localFolder.getMessage(uid);
			localFolder.close();
			// The message is looked up first so SEEN is only set through the controller for a uid
			// that exists in that folder.
			if (mAccount != null && mMessage != null) {
				mController.setFlag(mAccount, mMessage.getFolder().getName(),
						uid, Flag.SEEN, true);
			}
		}catch (Exception b) {
			b.printStackTrace();
		}
		}
	}
	
	
	

	/**
	 * An empty id gives "read" at once. Otherwise the source item is marked by type (sms, email or
	 * call; other types skip this step). If readstatus is already "read" it returns early, so the
	 * aggregator row is not rewritten. Otherwise the row with that _id gets read="read" and
	 * readdate in epoch milliseconds. "pending" comes back only when that update throws. A null
	 * type throws inside the first try, is caught, and the row update still runs.
	 */
	String markasreadAggregateMessageText(String id, String readstatus,
			String type, String thirdpartyid, String thirdpartyuri) {
		if (TextUtils.isEmpty(id)) {
			return "read";
		} else {
			String temp = "pending";
			try{
				if (type.equalsIgnoreCase("sms")) {
					markasreadSMS(thirdpartyid);
					
				} else if (type.equalsIgnoreCase("email")) {
					markasreadEmail(thirdpartyuri);
					
				} else if (type.equalsIgnoreCase("call")) {
				markasreadCALL(thirdpartyid);
				}
				
				
				if(!TextUtils.isEmpty(readstatus)&&readstatus.equalsIgnoreCase("read")){
					return "read";
				}

			}catch (Exception c) {
				c.printStackTrace();
			}
			
			try{
			ContentValues measineservicevalues = new ContentValues();
			measineservicevalues.put("read", "read");
			measineservicevalues.put("readdate", String.valueOf(new Date().getTime()));
			mContext.getContentResolver().update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, measineservicevalues, "_id"+"=?", new String[]{id});
			temp = "read";
			}catch(Exception e){
			}
			
			return temp;

		}
	}
	
	
	/**
	 * A cache hit is logged and returned with no work queued; a miss queues the work ahead of
	 * anything already waiting on the worker.
	 */
	public String markasreadForAggregateMessage(final String id,final String readstatus, final String type
			,final String thirdpartyid,final String thirdpartyuri,final ReadCallback readCallback) {
		// Check in cache first
		SoftReference<String> reference = mReadCache.get(id);
		String READStatustext = null;
		if (reference != null) {
			READStatustext = reference.get();
		}

		boolean cached = false;
		if (READStatustext == null) {
			cached = false;
		} else {
			cached = true;
		}
		if (cached) {
			Log.d("cached read status", READStatustext.toString());
		} else {

			// Not in cache? mark it as read on the background thread
			mBackgroundReadLoader.mHandler
					.postAtFrontOfQueue(new Runnable() {
						@Override
						public void run() {
							final String red = markasreadAggregateMessageText(id,readstatus, type
									,thirdpartyid,thirdpartyuri);
							
							// Use a handler to get back to the UI thread to
							// report the new read status
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									
									mReadCache.put(id,
											new SoftReference<String>(red));
									
									// The callback fires when the caller passed no status or the
									// result differs, ignoring case: "unread" then "read" fires
									// it, "read" then "read" does not.
									if(TextUtils.isEmpty(readstatus)){
										readCallback.readLoaded(id);
									}else if (!readstatus.equalsIgnoreCase(red)) {
										readCallback.readLoaded(id);
									}
								}
							});
						}
					});
			// On a miss the caller's own status is returned, since the real result arrives later
			// through the callback.
			READStatustext = readstatus;
		}

		return READStatustext;
	}
	
	

/**
 * Told the id of a message whose read status changed, on the thread that built the loader.
 */
public interface ReadCallback {
		public void readLoaded(String id);
	}

}
