// Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService (only in
// Google's own repository). A push arrives as a start of the service with an intent of action
// com.google.android.c2dm.intent.RECEIVE (as the manifest declares): its "from" extra and
// its extras go to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
