/*
 * Supplies the log tag that Logger2's Taggable-based methods pass to android.util.Log.
 */
package app.ads.request;

public interface Taggable {
	String tag();
}
