// Stand-in for the QuickAction widget's net.londatiga.android.ActionItem (third-party code not
// in this tree): one entry of a QuickAction popup.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
	private final int mActionId;
	private final String mTitle;
	private final Drawable mIcon;

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
