// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: a
// message flag.
package com.drasarex.fsck.k9.mail;

public enum Flag {
	SEEN
}
