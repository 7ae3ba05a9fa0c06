// Stand-in for the Android Support Library's android.support.v4.widget.SimpleCursorAdapter
// (not on Maven Central in a usable version): the framework adapter under the support name.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

public class SimpleCursorAdapter extends android.widget.SimpleCursorAdapter {

	public SimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
}
