// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: fills a
// MessageInfoHolder from a stored message.
package com.drasarex.fsck.k9.helper;

import android.content.Context;
import android.text.TextUtils;

import com.drasarex.fsck.k9.Account;
import com.drasarex.fsck.k9.activity.FolderInfoHolder;
import com.drasarex.fsck.k9.activity.MessageInfoHolder;
import com.drasarex.fsck.k9.mail.Flag;
import com.drasarex.fsck.k9.mailstore.LocalMessage;

public class MessageHelper {
	private static MessageHelper sInstance;

	public static synchronized MessageHelper getInstance(Context context) {
		if (sInstance == null) sInstance = new MessageHelper();
		return sInstance;
	}

	/**
	 * Sent and draft messages show "To:" and their recipients as the sender; the uri's path is
	 * [accountNumber]/[folder]/[uid].
	 */
	public void populate(MessageInfoHolder target, LocalMessage message, FolderInfoHolder folder, Account account) {
		target.message = message;
		target.folder = folder;
		target.read = message.isSet(Flag.SEEN);
		target.senderAddress = message.getFrom();
		target.recipients = message.getRecipients();
		if (folder.name != null && (folder.name.equalsIgnoreCase(account.getSentFolderName())
				|| folder.name.equalsIgnoreCase(account.getDraftsFolderName()))) {
			target.sender = "To:" + TextUtils.join(",", target.recipients);
		} else {
			target.sender = target.senderAddress;
		}
		target.uri = "email://messages/" + account.getAccountNumber() + "/" + folder.name + "/" + message.getUid();
	}
}
