// Stand-in for prime31's Google billing plugin, which is not rebuilt here: one shared instance,
// through which nothing is ever bought.
package com.prime31;

public class GoogleIABPlugin {
	private static final GoogleIABPlugin sInstance = new GoogleIABPlugin();

	public static GoogleIABPlugin instance() {
		return sInstance;
	}
}
