// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: a mail
// account. The tree has no account screen, so no account is ever configured.
package com.drasarex.fsck.k9;

import com.drasarex.fsck.k9.mailstore.LocalStore;

public class Account {
	protected int mAccountNumber;
	protected String mEmail;
	protected String mName;
	protected String mInboxFolderName = "INBOX";
	protected String mSentFolderName = "Sent";
	protected String mDraftsFolderName = "Drafts";
	private LocalStore mLocalStore;

	public int getAccountNumber() {
		return mAccountNumber;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getName() {
		return mName;
	}

	public String getInboxFolderName() {
		return mInboxFolderName;
	}

	public String getSentFolderName() {
		return mSentFolderName;
	}

	public String getDraftsFolderName() {
		return mDraftsFolderName;
	}

	public synchronized LocalStore getLocalStore() {
		if (mLocalStore == null) mLocalStore = new LocalStore();
		return mLocalStore;
	}
}
