// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: a
// search over the local stores of the accounts.
package com.drasarex.fsck.k9.search;

public class LocalSearch {
}
