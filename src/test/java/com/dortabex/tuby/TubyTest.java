/*
 * Drives MainActivity and the GCM path under Robolectric and checks what each call sends to Unity
 * by reading back the lines UnityPlayer logs under "UnitySendMessage". Each test either launches
 * the activity through the package's launch intent or pushes a broadcast through deliver. deliver
 * sends the broadcast to the manifest's receiver, idles the main looper and runs the service that
 * the receiver started. A fake media provider under the authority "media" answers queries from a
 * static map, which setUp empties before each test so rows never carry over.
 */
package com.dortabex.tuby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** What Unity's calls and GCM's broadcasts do, reaching the app as Android and the manifest join them. */
@RunWith(RobolectricTestRunner.class)
public class TubyTest {
	/**
	 * Robolectric's application for the current test; the package manager, system services and
	 * started-service queue used below all come from it.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/** The media provider that MainActivity queries, answering each URI with the rows put here. */
	public static class Media extends ContentProvider {
		/**
		 * Static so tests can fill it without a reference to the provider instance Robolectric
		 * creates; a URI with no entry makes query return a null cursor.
		 */
		static final Map<Uri, Cursor> rows = new HashMap<>();

		@Override public boolean onCreate() { return true; }
		/**
		 * Projection, selection and sort order are ignored, so a test must put exactly the rows
		 * and columns it wants returned.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows.get(uri); }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		Media.rows.clear();
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/**
	 * Keeps only the message text of each entry for the tag, in the order written, so tests can
	 * compare whole lists.
	 */
	static List<String> logged(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
		return messages;
	}

	/** What reached Unity, as the UnityPlayer stand-in logged it. */
	static List<String> sent() {
		return logged("UnitySendMessage");
	}

	MainActivity launch() {
		// Going through the launch intent rather than naming the class lets the assert check that
		// the manifest's launcher entry points at MainActivity; setup then runs create, start and
		// resume.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.dortabex.tuby");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	/**
	 * Each row must give its values in the column order _id, _data, _display_name, _size.
	 */
	static MatrixCursor rows(Object[]... rows) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data", "_display_name", "_size"});
		for (Object[] row : rows) cursor.addRow(row);
		return cursor;
	}

	/**
	 * Lets GCMRegistrar.checkDevice find the Google services package, so registration gets past
	 * the device check.
	 */
	void installGsf() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
	}

	/** Sends a GCM broadcast through the manifest's receiver and runs the service that it started. */
	static void deliver(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// Adds the package name as category; the null permission means no receiver permission is
		// demanded.
		app.sendOrderedBroadcast(intent.addCategory("com.dortabex.tuby"), null);
		// Idling runs the receiver, which starts the service; the next line handles that started
		// intent synchronously, so callers see its effects at once.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
	}

	/**
	 * Title, msg and type are fixed at T, M and t; info is added only when non-null, so tests can
	 * cover a push without it.
	 */
	static Intent push(String code, String info) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "T")
				.putExtra("msg", "M").putExtra("type", "t").putExtra("code", code);
		return info == null ? push : push.putExtra("info", info);
	}

	Vibrator vibrator() {
		return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void launchSendsKeyboardHeight() {
		MainActivity activity = launch();
		assertSame(activity, UnityPlayer.currentActivity);
		View decor = activity.getWindow().getDecorView();
		Rect frame = new Rect();
		decor.getWindowVisibleDisplayFrame(frame);
		// Two layouts follow, first one pixel and then 820 pixels taller than the visible frame;
		// only the second is expected to reach Unity, reporting the whole 820.
		decor.layout(0, 0, frame.width(), frame.height() + 1);
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		decor.layout(0, 0, frame.width(), frame.height() + 820);
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(List.of("AndroidManager.SetKeyboardHeight 820"), sent());
	}

	@Test
	public void getHeightStatusBar() {
		launch().GetHeightStatusBar("");
		assertEquals(List.of("AndroidMgr.GotHeightStatusBar 24"), sent());
	}

	@Test
	public void openGallery() {
		MainActivity activity = launch();
		activity.OpenGallery("");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		assertEquals(1, started.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		Media.rows.put(picked, rows(new Object[] {7, "/sdcard/a.jpg", "a", 1}));
		// The cancelled result comes first and is expected to send nothing; only the OK result's
		// URI is looked up in the provider, yielding its _data path.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(List.of("AndroidMgr.MsgReceived /sdcard/a.jpg"), sent());
	}

	@Test
	public void openCamera() throws Exception {
		MainActivity activity = launch();
		activity.OpenCamera("shot.jpg");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		File root = Environment.getExternalStorageDirectory();
		File shot = new File(root, "shot.jpg");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(Uri.fromFile(shot), started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals(2, started.requestCode);
		// The first OK result arrives before shot.jpg exists and is expected to report the storage
		// directory itself; once the file exists, the same result reports the file's path.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		shot.createNewFile();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(List.of("AndroidMgr.MsgReceived " + root, "AndroidMgr.MsgReceived " + shot), sent());
	}

	@Test
	public void getGalleryImages() {
		MainActivity activity = launch();
		// The first call runs with no rows registered and is expected to send an empty JSON
		// object; the second numbers rows from both tables from 0 in order, skipping b.jpg, whose
		// _display_name is null.
		activity.GetGalleryImages("");
		Media.rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				rows(new Object[] {1, "a.jpg", "a", 1}, new Object[] {2, "b.jpg", null, 1}, new Object[] {3, "c.jpg", "c", 1}));
		Media.rows.put(MediaStore.Images.Media.INTERNAL_CONTENT_URI, rows(new Object[] {4, "d.jpg", "d", 1}));
		activity.GetGalleryImages("");
		assertEquals(List.of("AndroidManager.SetGalleryImages {}",
				"AndroidManager.SetGalleryImages {\"0\":\"a.jpg\",\"1\":\"c.jpg\",\"2\":\"d.jpg\"}"), sent());
	}

	@Test
	public void viberateDevice() {
		MainActivity activity = launch();
		// A numeric string is the vibration length in milliseconds; a non-numeric one is expected
		// to throw NumberFormatException to the caller.
		activity.ViberateDevice("250");
		assertEquals(250, shadowOf(vibrator()).getMilliseconds());
		assertThrows(NumberFormatException.class, () -> activity.ViberateDevice("abc"));
	}

	@Test
	public void registerGCM() {
		MainActivity activity = launch();
		// Without the services package no service is started; after installGsf the second call
		// starts a REGISTER request for the sender id, and the two calls together send Unity just
		// the one error below.
		activity.RegisterGCM("");
		assertNull(shadowOf(app).getNextStartedService());
		installGsf();
		activity.RegisterGCM("");
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("YOUR_GCM_SENDER_ID", request.getStringExtra("sender"));
		assertEquals(List.of("AndroidMgr.ErrorReceived GCM사용불가 단말기입니다."), sent());
	}

	@Test
	public void registrationAnswer() {
		MainActivity activity = launch();
		installGsf();
		// The answer stores reg-1 through GCMRegistrar.setRegistrationId and sends it; the second
		// reg-1 is expected from RegisterGCM once an id is stored. The error and unregister
		// answers are checked only in the "tuby" log.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		activity.RegisterGCM("");
		assertEquals(List.of("AndroidMgr.MsgReceived reg-1", "AndroidMgr.MsgReceived reg-1"), sent());
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.dortabex.tuby"));
		assertTrue(logged("tuby").containsAll(List.of("onError : SERVICE_NOT_AVAILABLE", "onUnregistered : com.dortabex.tuby")));
	}

	@Test
	public void postMessagePush() {
		// A running task whose base activity is MainActivity counts as the app being open, and
		// that push is expected not to vibrate; with no tasks the next push vibrates for 1000 ms.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, MainActivity.class);
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activityManager).setTasks(List.of(task));
		deliver(push("POST_MSG", "{}"));
		assertEquals(0, shadowOf(vibrator()).getMilliseconds());
		shadowOf(activityManager).setTasks(List.of());
		deliver(push("POST_MSG", "{}").putExtra("title", "T2"));
		assertEquals(1000, shadowOf(vibrator()).getMilliseconds());
		// The wake lock that startWakefulService took is expected to be released by the time the
		// service returns.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 shows the second push's title T2 and M as big text, cancels on tap and
		// opens MainActivity with the push's title; POST_MSG pushes send nothing to Unity.
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("T2", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("M", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(R.drawable.app_icon, notification.icon);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("T2", open.getStringExtra("title"));
		assertEquals(List.of(), sent());
	}

	@Test
	public void otherPush() {
		launch();
		// Four NEWS pushes are sent, the last after currentActivity is cleared, yet only two
		// messages are expected: one with info nested as the object {"a":1}, and one with no info
		// field.
		deliver(push("NEWS", "{\"a\":1}"));
		deliver(push("NEWS", "{}"));
		deliver(push("NEWS", null));
		UnityPlayer.currentActivity = null;
		deliver(push("NEWS", "{}"));
		String fields = "AndroidMgr.NotiReceived {\"title\":\"T\",\"msg\":\"M\",\"type\":\"t\",\"code\":\"NEWS\"";
		assertEquals(List.of(fields + ",\"info\":{\"a\":1}}", fields + "}"), sent());
	}
}
