// Stand-in for Unity's player activity, which is not rebuilt here: it only makes itself the
// activity that Unity's calls reach.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No player view is created here, unlike Unity's activity.
		UnityPlayer.currentActivity = this;
	}
}
