/*
 * Returns method names from the current thread's stack trace, counting frames upward from a given
 * level.
 */
package jp.co.telvezo.redhorse.util;

public class LogUtils {

	public static String getMethodName(int level) {
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		// The level is offset by 2 to step past the frames added by the trace lookup itself; an
		// index past the end yields "".
		return (level + 2 < elements.length) ? elements[level + 2].getMethodName() : "";
	}

	public static String getCurrentMethodName() {
		return getMethodName(2);
	}
}
