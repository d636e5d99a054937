package com.dortabex.tuby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, left out of the test run: does the hosts' part under Robolectric and prints the log.
 * Android launches MainActivity from the manifest, Unity calls its methods by name with one string,
 * and GCM answers a registration and sends two pushes through the manifest's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// Sends Robolectric's log to stdout, so the Unity messages and the "tuby" log are printed.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// Launched from the manifest's launcher intent, so UnityPlayer.currentActivity is the
		// MainActivity.
		Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		for (String[] call : new String[][] {{"GetHeightStatusBar", ""}, {"ViberateDevice", "300"}, {"GetGalleryImages", ""}, {"RegisterGCM", ""}}) {
			// Each method is found by name with one String parameter and invoked, as Unity's calls
			// reach the activity; a wrong name throws.
			UnityPlayer.currentActivity.getClass().getMethod(call[0], String.class).invoke(UnityPlayer.currentActivity, call[1]);
		}
		TubyTest.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "example-registration-id"));
		TubyTest.deliver(TubyTest.push("POST_MSG", "{}"));
		TubyTest.deliver(TubyTest.push("FRIEND_REQUEST", "{\"from\":\"tuby\"}"));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		System.out.println("Notification 1: " + notification.extras.get(Notification.EXTRA_TITLE) + " / " + notification.extras.get(Notification.EXTRA_TEXT));
	}
}
