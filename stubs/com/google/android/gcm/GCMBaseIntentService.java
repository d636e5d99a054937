// Small replacement for the GCM client library's base service: hands GCM's broadcasts, as the
// receiver passes them on, to the app's callbacks, and stores or clears the registration id.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(this, intent);
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			} else if (intent.hasExtra("error")) {
				// All errors reach onError here; the library retries SERVICE_NOT_AVAILABLE with
				// backoff.
				onError(this, intent.getStringExtra("error"));
			} else if (intent.hasExtra("unregistered")) {
				GCMRegistrar.setRegistrationId(this, "");
				onUnregistered(this, intent.getStringExtra("unregistered"));
			}
		}
	}
}
