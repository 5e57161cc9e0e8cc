/*
 * Declares no members; BannerController stores a listener of this type but never calls it.
 */
package app.ui;

public interface BannerListener {
}
