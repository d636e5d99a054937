package com.dortabex.tuby;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
	/** Hands each GCM broadcast to GCMIntentService, holding a wake lock until it is done. */
	@Override
	public void onReceive(Context context, Intent intent) {
		// setClass changes this same intent, so its action and extras reach the service as
		// received.
		startWakefulService(context, intent.setClass(context, GCMIntentService.class));
	}
}
