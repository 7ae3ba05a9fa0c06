// Stand-in for the Android Support Library's android.support.v4.app.ActivityCompat
// (not on Maven Central in a usable version): only the member the app calls.
package android.support.v4.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {

	/** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
