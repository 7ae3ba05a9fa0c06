// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: the
// controller that searches and updates the in-memory local stores of the accounts and reports
// to listeners. There is no mail server: a message stored in or removed from a folder is what
// it reports as the mail sync.
package com.drasarex.fsck.k9.controller;

import android.content.Context;

import com.drasarex.fsck.k9.Account;
import com.drasarex.fsck.k9.Preferences;
import com.drasarex.fsck.k9.activity.ActivityListener;
import com.drasarex.fsck.k9.mail.Flag;
import com.drasarex.fsck.k9.mailstore.LocalFolder;
import com.drasarex.fsck.k9.mailstore.LocalMessage;
import com.drasarex.fsck.k9.search.LocalSearch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagingController {
	private static MessagingController sInstance;
	private final Context mContext;
	private final List<ActivityListener> mListeners = new CopyOnWriteArrayList<ActivityListener>();

	private MessagingController(Context context) {
		mContext = context;
	}

	public static synchronized MessagingController getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) sInstance = new MessagingController(app);
		return sInstance;
	}

	public void addListener(ActivityListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(ActivityListener listener) {
		mListeners.remove(listener);
	}

	/** Reports each account's stored messages, folder by folder. */
	public void searchLocalMessages(LocalSearch search, ActivityListener listener) {
		listener.listLocalMessagesStarted(null, null);
		for (Account account : Preferences.getPreferences(mContext).getAccounts()) {
			for (LocalFolder folder : account.getLocalStore().getFolders()) {
				listener.listLocalMessagesAddMessages(account, folder.getName(), folder.getMessages());
			}
		}
		listener.listLocalMessagesFinished(null, null);
	}

	public void setFlag(Account account, String folderName, String uid, Flag flag, boolean newState) {
		LocalMessage message = account.getLocalStore().getFolder(folderName).getMessage(uid);
		if (message != null) message.setFlag(flag, newState);
	}

	/** Tells the listeners of a message stored in or removed from a folder, then that its sync finished. */
	public void synchronizeMailbox(Account account, LocalFolder folder, LocalMessage message, boolean removed) {
		int newMessages = removed || message.isSet(Flag.SEEN) ? 0 : 1;
		for (ActivityListener listener : mListeners) {
			if (removed) {
				listener.synchronizeMailboxRemovedMessage(account, folder.getName(), message);
			} else {
				listener.synchronizeMailboxAddOrUpdateMessage(account, folder.getName(), message);
			}
			listener.synchronizeMailboxFinished(account, folder.getName(), folder.getMessageCount(), newMessages);
		}
	}
}
