// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: the
// controller that searches and updates the local mail store and reports to listeners. No
// account exists in this tree, so a search finds nothing and there is no message to flag.
package com.drasarex.fsck.k9.controller;

import android.content.Context;

import com.drasarex.fsck.k9.Account;
import com.drasarex.fsck.k9.activity.ActivityListener;
import com.drasarex.fsck.k9.mail.Flag;
import com.drasarex.fsck.k9.search.LocalSearch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagingController {
	private static MessagingController sInstance;
	private final List<ActivityListener> mListeners = new CopyOnWriteArrayList<ActivityListener>();

	public static synchronized MessagingController getInstance(Context context) {
		if (sInstance == null) sInstance = new MessagingController();
		return sInstance;
	}

	public void addListener(ActivityListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(ActivityListener listener) {
		mListeners.remove(listener);
	}

	public void searchLocalMessages(LocalSearch search, ActivityListener listener) {
		listener.listLocalMessagesStarted(null, null);
		listener.listLocalMessagesFinished(null, null);
	}

	public void setFlag(Account account, String folderName, String uid, Flag flag, boolean newState) {
	}
}
