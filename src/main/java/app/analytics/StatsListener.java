/*
 * Abstract sink for EventTracker, receiving measured durations in milliseconds and event category,
 * action and optional label reports, while also acting as a BannerListener.
 */
package app.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.BannerListener;

public abstract class StatsListener implements BannerListener {

  public abstract void reportDuration(
      @NonNull Context context, @NonNull String displayTitle, long milliseconds);

  public abstract void reportEventDetail(
      @NonNull Context context,
      @NonNull String event,
      @NonNull String action,
      @Nullable String label);
}
