// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: a
// folder of the local store. No messages are stored in this tree.
package com.drasarex.fsck.k9.mailstore;

public class LocalFolder {
	private final String mName;

	public LocalFolder(String name) {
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
	public LocalMessage getMessage(String uid) {
		return null;
	}
}
