package com.drasarex.tana.aggregator.observers;

import android.database.ContentObserver;
import android.os.Handler;

import com.drasarex.tana.aggregator.service.AggregatorManagementService;

/**
 * Watches the call log for the aggregator service. Any change there (a call made, received,
 * missed or deleted) makes the service aggregate again, which adds the new calls, and drops
 * the aggregated rows whose call is gone from the log.
 */
public class CallObserver extends ContentObserver {

	private final AggregatorManagementService mService;

	public CallObserver(Handler handler, AggregatorManagementService service) {
		// onChange runs on this handler's thread, or on a binder thread when the handler is null.
		super(handler);
		mService = service;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// Aggregate() does nothing while a run is already going, so the removal is also run on
		// its own; a delete made during a run is then not missed.
		mService.Aggregate();
		// Each change starts its own thread. Changes that come close together can run several
		// removals at once.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mService.processdeletecall();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}
}
