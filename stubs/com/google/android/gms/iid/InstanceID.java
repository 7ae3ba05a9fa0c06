// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID (only in Google's
// own repository): hands out a registration token it makes once per sender and scope and
// keeps in SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences mPrefs;

	private InstanceID(Context context) {
		mPrefs = context.getSharedPreferences("instanceid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = authorizedEntity + "|" + scope;
		String token = mPrefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			mPrefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
