// Stand-in for OpenCV for Android's loader (org.opencv.android.OpenCVLoader), which the desktop
// package org.openpnp:opencv 3.4.2 lacks. initDebug loads that package's native library for this
// machine with nu.pattern.OpenCV.loadLocally() (loadShared() fails on Java 9 and later), once.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader
{
	private static final String TAG = "OpenCVLoader";
	private static boolean sLoaded;

	/**
	 * @return true when the OpenCV library is loaded
	 */
	public static synchronized boolean initDebug()
	{
		if (!sLoaded) {
			try {
				nu.pattern.OpenCV.loadLocally();
				sLoaded = true;
			} catch (Throwable t) {
				Log.e(TAG, "OpenCV library could not be loaded", t);
			}
		}
		return sLoaded;
	}
}
