// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: a
// pseudo-account standing for a search, e.g. the unified inbox across all accounts.
package com.drasarex.fsck.k9.search;

import android.content.Context;

public class SearchAccount {
	private final LocalSearch mSearch;

	private SearchAccount(LocalSearch search) {
		mSearch = search;
	}

	public static SearchAccount createUnifiedInboxAccount(Context context) {
		return new SearchAccount(new LocalSearch());
	}

	public LocalSearch getRelatedSearch() {
		return mSearch;
	}
}
