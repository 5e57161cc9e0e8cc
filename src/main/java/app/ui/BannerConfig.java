/*
 * Declares no members, so any object can satisfy it; BannerController accepts one in its
 * constructor.
 */
package app.ui;

public interface BannerConfig {
}
