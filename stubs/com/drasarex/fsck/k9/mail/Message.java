// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: a mail
// message.
package com.drasarex.fsck.k9.mail;

public abstract class Message {
}
