// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: an
// account's local message store, its folders kept in memory by name.
package com.drasarex.fsck.k9.mailstore;

import android.content.Context;

import com.drasarex.fsck.k9.Account;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalStore {
	final Account mAccount;
	final Context mContext;
	private final Map<String, LocalFolder> mFolders = new LinkedHashMap<String, LocalFolder>();

	public LocalStore(Account account, Context context) {
		mAccount = account;
		mContext = context;
	}

	/** The folder of this name, the same one each time. */
	public synchronized LocalFolder getFolder(String name) {
		LocalFolder folder = mFolders.get(name);
		if (folder == null) {
			folder = new LocalFolder(this, name);
			mFolders.put(name, folder);
		}
		return folder;
	}

	public synchronized List<LocalFolder> getFolders() {
		return new ArrayList<LocalFolder>(mFolders.values());
	}
}
