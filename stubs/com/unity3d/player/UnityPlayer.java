// Stand-in for Unity's player, which is not rebuilt here: it holds the activity that Unity's calls
// reach and writes each message sent to Unity to the log under the tag "UnitySendMessage".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Logs only; Unity's player delivers it to a GameObject.
		Log.i("UnitySendMessage", gameObject + "." + method + " " + message);
	}
}
