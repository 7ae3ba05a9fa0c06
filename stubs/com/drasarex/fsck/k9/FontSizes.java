// Stand-in for the mail engine (a K-9 Mail derivative) that is not part of this tree: the text
// sizes (in sp) of the message list.
package com.drasarex.fsck.k9;

import android.util.TypedValue;
import android.widget.TextView;

public class FontSizes {

	public int getMessageListDate() {
		return 14;
	}

	public int getMessageListSender() {
		return 16;
	}

	public int getMessageListPreview() {
		return 14;
	}

	public void setViewTextSize(TextView v, int fontSize) {
		v.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
	}
}
