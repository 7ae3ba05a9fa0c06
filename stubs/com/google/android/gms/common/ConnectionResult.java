// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (only in
// Google's own repository): the status code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
