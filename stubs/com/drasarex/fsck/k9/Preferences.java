// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: the
// configured mail accounts, kept in memory for the running application. The tree has no account
// screen, so none exists at start; newAccount (a test's own call) adds one.
package com.drasarex.fsck.k9;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Preferences {
	private static Preferences sPreferences;
	private final Context mContext;
	private final List<Account> mAccounts = new ArrayList<Account>();

	private Preferences(Context context) {
		mContext = context;
	}

	public static synchronized Preferences getPreferences(Context context) {
		Context app = context.getApplicationContext();
		if (sPreferences == null || sPreferences.mContext != app) sPreferences = new Preferences(app);
		return sPreferences;
	}

	public synchronized Collection<Account> getAccounts() {
		return new ArrayList<Account>(mAccounts);
	}

	/** Adds an account with this number, e-mail address and name, and an empty local store. */
	public synchronized Account newAccount(int accountNumber, String email, String name) {
		Account account = new Account(mContext, accountNumber, email, name);
		mAccounts.add(account);
		return account;
	}
}
