/*
 * Receives push messages from the GCM base service and either posts a system notification or
 * forwards the message to the Unity side. onMessage first copies the title, msg, type, code and
 * info extras into one JSON object, and then branches on the code extra. A "POST_MSG" message
 * vibrates the device and posts a notification that opens MainActivity. Any other code passes the
 * JSON string to the Unity object "AndroidMgr". A new registration id is sent to Unity as
 * "MsgReceived", which is the same method MainActivity.RegisterGCM uses when an id already exists.
 */
package com.dortabex.tuby;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Fetched again on each notification post, so it holds no state between messages.
	 */
	private NotificationManager mNotificationManager;
	
	protected void onError(Context context, String errorId) {
		Log.e("tuby", "onError : "+errorId );
	}

	protected void onMessage(Context context, Intent intent) {

		JSONObject json = new JSONObject();
    	
		try {
			json.put("title", intent.getExtras().getString("title"));
			json.put("msg", intent.getExtras().getString("msg"));
			json.put("type", intent.getExtras().getString("type"));
			json.put("code", intent.getExtras().getString("code"));
			// Only values longer than two characters are parsed, so "{}" (length 2) is skipped
			// while "{\"a\":1}" is nested as an object; if the extra is absent, the call throws
			// inside the try and the message is logged and dropped.
			if(intent.getExtras().getString("info").length()>2)
	    	{
	    		json.put("info", new JSONObject(intent.getExtras().getString("info")));
	    	}
		} catch (Exception e) {
			Log.e("tuby","Exception : "+e.getMessage());
			return;
		}
		
		// Read from the extras again rather than from the JSON, and this value alone picks the
		// branch.
		String code = intent.getExtras().getString("code");
		if(code.equals("POST_MSG")) {

	        ActivityManager am = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
	        // Looks at no more than the ten most recent tasks; the loop does not break, so one
	        // match anywhere among them disables vibration.
	        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
	        Iterator<ActivityManager.RunningTaskInfo> taskIterator = taskInfo.iterator();
	        boolean vibrate = true;
	        // Skip vibrating when the app is already among the running tasks
	        while(taskIterator.hasNext())
	        {
	            ActivityManager.RunningTaskInfo task = taskIterator.next();
	            Log.i("Unity", "name is "+task.baseActivity.getPackageName());
	            if(task.baseActivity.getPackageName().equals("com.dortabex.tuby"))
	            {
	            	Log.i("Unity", "app is running");
	            	vibrate = false;
	            }
	        }
	        
	        if(vibrate)
	        {
	        	Vibrator vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
	        	// Vibrates for 1000 milliseconds.
	        	vibe.vibrate( 1000 );
	        }
    	
        	sendPushNormalNotificationMessage(intent);
        	
		} else {
			//GCM을 통해 
        	try{
	    		if(UnityPlayer.currentActivity!=null)
	    		{
	    			UnityPlayer.UnitySendMessage("AndroidMgr", "NotiReceived", json.toString());
	    		}
	    		else
	    		{
	    			Log.i("Unity", "currentActivity is null");
	    		}
    		}
        	catch(Exception e)
        	{
        		Log.i("Unity", "liveball was shut down");
        	}
		}
	}

	/**
	 * Builds an auto-cancelling notification that shows the message as expandable big text and,
	 * when tapped, starts MainActivity in a new task carrying every extra of the push.
	 */
	private void sendPushNormalNotificationMessage(Intent intent) {
			Bundle extra = intent.getExtras();
			String title = extra.getString("title");
			String message = extra.getString("msg");
	        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        Intent targetIntent = new Intent(this, MainActivity.class);
	        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        targetIntent.putExtras(extra);
	        
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
	        // extras, so tapping opens the activity with the latest message's data.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        NotificationCompat.Builder mBuilder = 
	        		new NotificationCompat.Builder(this)
	                				.setSmallIcon(R.drawable.app_icon)
	                				.setContentTitle(title)
	                				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
	                				.setContentText(message);
	        mBuilder.setAutoCancel(true);
	        mBuilder.setContentIntent(contentIntent);
	        // The fixed id 1 makes each new notification replace the previous one, so at most one
	        // is shown.
	        mNotificationManager.notify(1, mBuilder.build());
	        // Release the wake lock held for this intent
	        GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
    
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i("tuby", "onRegistered : "+registrationId );
		UnityPlayer.UnitySendMessage("AndroidMgr", "MsgReceived", registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("tuby", "onUnregistered : "+registrationId );
	}
	

    
}
