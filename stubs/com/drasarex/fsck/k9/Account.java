// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: a mail
// account, made by Preferences.newAccount, with its in-memory local store.
package com.drasarex.fsck.k9;

import android.content.Context;

import com.drasarex.fsck.k9.mailstore.LocalStore;

public class Account {
	private final Context mContext;
	protected int mAccountNumber;
	protected String mEmail;
	protected String mName;
	protected String mInboxFolderName = "INBOX";
	protected String mSentFolderName = "Sent";
	protected String mDraftsFolderName = "Drafts";
	private LocalStore mLocalStore;

	Account(Context context, int accountNumber, String email, String name) {
		mContext = context;
		mAccountNumber = accountNumber;
		mEmail = email;
		mName = name;
	}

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
		if (mLocalStore == null) mLocalStore = new LocalStore(this, mContext);
		return mLocalStore;
	}
}
