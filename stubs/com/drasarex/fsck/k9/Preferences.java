// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: the
// configured mail accounts. The tree has no account screen, so there are none.
package com.drasarex.fsck.k9;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Preferences {
	private static Preferences sPreferences;
	private final List<Account> mAccounts = new ArrayList<Account>();

	public static synchronized Preferences getPreferences(Context context) {
		if (sPreferences == null) sPreferences = new Preferences();
		return sPreferences;
	}

	public synchronized Collection<Account> getAccounts() {
		return new ArrayList<Account>(mAccounts);
	}
}
