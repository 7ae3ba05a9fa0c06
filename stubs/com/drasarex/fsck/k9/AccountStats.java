// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: an
// account's message counts, handed to ActivityListener.searchStats.
package com.drasarex.fsck.k9;

public class AccountStats {
}
