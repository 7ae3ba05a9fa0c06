// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: a
// message as shown in a list, filled by MessageHelper.populate.
package com.drasarex.fsck.k9.activity;

import com.drasarex.fsck.k9.mailstore.LocalMessage;

public class MessageInfoHolder {
	public FolderInfoHolder folder;
	public LocalMessage message;
	public CharSequence sender;
	public String senderAddress;
	public String[] recipients;
	public boolean read;
	public String uri;
}
