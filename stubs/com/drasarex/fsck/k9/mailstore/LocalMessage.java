// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: a
// message in the local store, with its flags.
package com.drasarex.fsck.k9.mailstore;

import com.drasarex.fsck.k9.mail.Flag;
import com.drasarex.fsck.k9.mail.Message;

import java.util.Date;
import java.util.EnumSet;

public class LocalMessage extends Message {
	protected LocalFolder mFolder;
	protected String mUid;
	protected String mSubject;
	protected String mPreview;
	protected Date mSentDate;
	protected String mFrom;
	protected String[] mRecipients = new String[0];
	protected final EnumSet<Flag> mFlags = EnumSet.noneOf(Flag.class);

	public LocalMessage(String uid, String subject, String preview, Date sentDate, String from, String... recipients) {
		mUid = uid;
		mSubject = subject;
		mPreview = preview;
		mSentDate = sentDate;
		mFrom = from;
		mRecipients = recipients;
	}

	public LocalFolder getFolder() {
		return mFolder;
	}

	public String getUid() {
		return mUid;
	}

	public String getSubject() {
		return mSubject;
	}

	public String getPreview() {
		return mPreview;
	}

	public Date getSentDate() {
		return mSentDate;
	}

	public String getFrom() {
		return mFrom;
	}

	public String[] getRecipients() {
		return mRecipients;
	}

	public synchronized boolean isSet(Flag flag) {
		return mFlags.contains(flag);
	}

	public synchronized void setFlag(Flag flag, boolean set) {
		if (set) mFlags.add(flag);
		else mFlags.remove(flag);
	}
}
