// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: an
// account's local message store.
package com.drasarex.fsck.k9.mailstore;

public class LocalStore {

	public LocalFolder getFolder(String name) {
		return new LocalFolder(name);
	}
}
