package com.drasarex.tana;

import android.app.Application;

import com.drasarex.fsck.k9.FontSizes;

/**
 * The application object. It holds the in-memory busy flags that keep the service from starting a
 * second run of a background job while one is still going, and the fixed message-list settings.
 * The flags are set and cleared from the jobs' own threads, so they are volatile; they start false
 * on every process start.
 */
public class TanaApplication extends Application {

	/**
	 * Created with the class and never replaced, so every caller shares one set of sizes.
	 */
	private static final FontSizes mFontSizes = new FontSizes();

	/**
	 * Each job sets its own flag when it starts and clears it before it returns, as
	 * createhashtaggroup and synccontacts do with theirs. The flags are never stored, so after a
	 * process restart every flag reads false, even for a job that was cut off part way.
	 */
	private volatile boolean aggregating;
	private volatile boolean postingPendingChats;
	private volatile boolean postingPendingFiles;
	private volatile boolean downloadingPendingFiles;
	private volatile boolean postingPendingGCMToken;
	private volatile boolean postingPendingNotifications;
	private volatile boolean postingContacts;
	private volatile boolean retrievingKeywordsGroups;
	private volatile boolean retrievependingmoneytransactionstatus;

	public boolean isaggregating() {
		return aggregating;
	}

	public void setisaggregating(boolean value) {
		aggregating = value;
	}

	public boolean isPostingPendingChats() {
		return postingPendingChats;
	}

	public void setPostingPendingChats(boolean value) {
		postingPendingChats = value;
	}

	public boolean isPostingPendingFiles() {
		return postingPendingFiles;
	}

	public void setPostingPendingFiles(boolean value) {
		postingPendingFiles = value;
	}

	public boolean isDownloadingPendingFiles() {
		return downloadingPendingFiles;
	}

	public void setDownloadingPendingFiles(boolean value) {
		downloadingPendingFiles = value;
	}

	public boolean isPostingPendingGCMToken() {
		return postingPendingGCMToken;
	}

	public void setPostingPendingGCMToken(boolean value) {
		postingPendingGCMToken = value;
	}

	public boolean isPostingPendingNotifications() {
		return postingPendingNotifications;
	}

	public void setPostingPendingNotifications(boolean value) {
		postingPendingNotifications = value;
	}

	public boolean isPostingContacts() {
		return postingContacts;
	}

	public void setPostingContacts(boolean value) {
		postingContacts = value;
	}

	public boolean isRetrievingKeywordsGroups() {
		return retrievingKeywordsGroups;
	}

	public void setRetrievingKeywordsGroups(boolean value) {
		retrievingKeywordsGroups = value;
	}

	public boolean isRetrievependingmoneytransactionstatus() {
		return retrievependingmoneytransactionstatus;
	}

	public void setRetrievependingmoneytransactionstatus(boolean value) {
		retrievependingmoneytransactionstatus = value;
	}

	/**
	 * The text sizes of the message list; one instance for the whole application.
	 */
	public static FontSizes getFontSizes() {
		return mFontSizes;
	}

	/**
	 * Unread and recently read rows are told apart by the theme's row background colors.
	 */
	public static boolean useBackgroundAsUnreadIndicator() {
		// Always true, so a caller's branch for false is never taken.
		return true;
	}

	/**
	 * A contact without a picture gets a letter tile in a color picked from its address, rather
	 * than the theme's one fallback color.
	 */
	public static boolean isColorizeMissingContactPictures() {
		// Always true; no setting changes it.
		return true;
	}
}
