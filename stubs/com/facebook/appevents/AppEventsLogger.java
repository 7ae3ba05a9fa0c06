// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (the real one needs
// support libraries that are not on Maven Central and an initialised SDK): an analytics
// logger that sends nothing.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	/**
	 * Sends nothing here, unlike the Facebook SDK.
	 */
	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
	}
}
