// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: a
// folder as shown in a list.
package com.drasarex.fsck.k9.activity;

import android.content.Context;

import com.drasarex.fsck.k9.Account;
import com.drasarex.fsck.k9.mailstore.LocalFolder;

public class FolderInfoHolder {
	public String name;

	public FolderInfoHolder(Context context, LocalFolder folder, Account account) {
		name = folder.getName();
	}
}
