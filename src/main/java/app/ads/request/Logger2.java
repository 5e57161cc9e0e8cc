/*
 * Builds log tags of the form "BT@" plus a class's simple name and forwards messages to
 * android.util.Log at debug, info, warn and error levels. The Taggable-based methods ask the
 * object for its tag and then delegate to the matching print method. The throwable variants log
 * the throwable's toString as the message, along with its stack trace.
 */
package app.ads.request;

import android.util.Log;

import androidx.annotation.NonNull;

@SuppressWarnings("UnusedReturnValue")
public final class Logger2 {
	@NonNull
	public static String classTag(@NonNull Class<?> cls) {
		// StorageLocations yields "BT@StorageLocations"; anonymous classes have an empty simple
		// name, which gives just "BT@".
		return "BT@" + cls.getSimpleName();
	}
	
	public static String tagOf(Taggable taggable) {
		return classTag(taggable.getClass());
	}
	
	public static void printDebug(@NonNull String tag, @NonNull String message) {
		Log.d(tag, message);
	}
	
	public static void printInfo(@NonNull String tag, @NonNull String message) {
		Log.i(tag, message);
	}
	
	public static void printWarn(@NonNull String tag, @NonNull String message) {
		Log.w(tag, message);
	}
	
	public static void printError(@NonNull String tag, @NonNull String message) {
		Log.e(tag, message);
	}
	
	public static void printWarnThrowable(@NonNull String tag, @NonNull Throwable tr) {
		Log.w(tag, tr.toString(), tr);
	}
	
	public static void printErrorThrowable(@NonNull String tag, @NonNull Throwable tr) {
		Log.e(tag, tr.toString(), tr);
	}
	
	/**
	 * Alias for logDebug.
	 */
	public static void log(Taggable taggable, @NonNull String message) {
		logDebug(taggable, message);
	}

	public static void logDebug(Taggable taggable, @NonNull String message) {
		printDebug(taggable.tag(), message);
	}
	
	public static void logInfo(Taggable taggable, @NonNull String message) {
		printInfo(taggable.tag(), message);
	}
	
	public static void logWarn(Taggable taggable, @NonNull String message) {
		printWarn(taggable.tag(), message);
	}
	
	public static void logError(Taggable taggable, @NonNull String message) {
		printError(taggable.tag(), message);
	}
	
	public static void logWarnThrowable(Taggable taggable, @NonNull Throwable tr) {
		printWarnThrowable(taggable.tag(), tr);
	}
	
	public static void logErrorThrowable(Taggable taggable, @NonNull Throwable tr) {
		printErrorThrowable(taggable.tag(), tr);
	}
}
