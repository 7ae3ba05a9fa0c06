// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: the
// listener the engine reports mailbox and search events to; every method does nothing here.
package com.drasarex.fsck.k9.activity;

import com.drasarex.fsck.k9.Account;
import com.drasarex.fsck.k9.AccountStats;
import com.drasarex.fsck.k9.mail.Message;
import com.drasarex.fsck.k9.mailstore.LocalMessage;

import java.util.List;

public class ActivityListener {

	public void informUserOfStatus() {
	}

	public void sendPendingMessagesCompleted(Account account) {
	}

	public void synchronizeMailboxStarted(Account account, String folder) {
	}

	public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox, int numNewMessages) {
	}

	public void synchronizeMailboxFailed(Account account, String folder, String message) {
	}

	public void synchronizeMailboxAddOrUpdateMessage(Account account, String folder, Message message) {
	}

	public void synchronizeMailboxRemovedMessage(Account account, String folder, Message message) {
	}

	public void listLocalMessagesStarted(Account account, String folder) {
	}

	public void listLocalMessagesFailed(Account account, String folder, String message) {
	}

	public void listLocalMessagesFinished(Account account, String folder) {
	}

	public void listLocalMessagesAddMessages(Account account, String folder, List<LocalMessage> messages) {
	}

	public void listLocalMessagesUpdateMessage(Account account, String folder, Message message) {
	}

	public void listLocalMessagesRemoveMessage(Account account, String folder, Message message) {
	}

	public void messageUidChanged(Account account, String folder, String oldUid, String newUid) {
	}

	public void searchStats(AccountStats stats) {
	}

	public void folderStatusChanged(Account account, String folder, int unreadMessageCount) {
	}
}
