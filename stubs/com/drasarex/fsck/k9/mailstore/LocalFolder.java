// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: a
// folder of the local store, its messages kept in memory by uid. Storing or removing a message
// stands for the engine's mail sync, which the controller reports to its listeners.
package com.drasarex.fsck.k9.mailstore;

import com.drasarex.fsck.k9.controller.MessagingController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalFolder {
	private final LocalStore mStore;
	private final String mName;
	private final Map<String, LocalMessage> mMessages = new LinkedHashMap<String, LocalMessage>();

	LocalFolder(LocalStore store, String name) {
		mStore = store;
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void open(int mode) {
	}

	public void close() {
	}

	/** The stored message with this uid, or null. */
	public synchronized LocalMessage getMessage(String uid) {
		return mMessages.get(uid);
	}

	public synchronized List<LocalMessage> getMessages() {
		return new ArrayList<LocalMessage>(mMessages.values());
	}

	public synchronized int getMessageCount() {
		return mMessages.size();
	}

	/** Stores a message here (replacing one with its uid), as a sync that fetched it would. */
	public void appendMessage(LocalMessage message) {
		synchronized (this) {
			message.mFolder = this;
			mMessages.put(message.getUid(), message);
		}
		MessagingController.getInstance(mStore.mContext).synchronizeMailbox(mStore.mAccount, this, message, false);
	}

	/** Removes the message with this uid, as a sync that found it gone would. */
	public void destroyMessage(String uid) {
		LocalMessage message;
		synchronized (this) {
			message = mMessages.remove(uid);
		}
		if (message != null) {
			MessagingController.getInstance(mStore.mContext).synchronizeMailbox(mStore.mAccount, this, message, true);
		}
	}
}
