package app.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics listener: each report becomes a Firebase Analytics event named after its
 * category (or duration name), with the action, label or duration as parameters.
 */
public class FirebaseStatsListener extends StatsListener {
  @Override
  public void reportDuration(@NonNull Context context, @NonNull String displayTitle, long milliseconds) {
    final Bundle params = new Bundle();
    params.putLong("duration_ms", milliseconds);
    log(context, displayTitle, params);
  }

  @Override
  public void reportEventDetail(
      @NonNull Context context, @NonNull String event, @NonNull String action, @Nullable String label) {
    final Bundle params = new Bundle();
    params.putString("action", action);
    if (label != null) {
      params.putString("label", label);
    }
    log(context, event, params);
  }

  protected void log(@NonNull Context context, @NonNull String name, @NonNull Bundle params) {
    FirebaseAnalytics.getInstance(context.getApplicationContext()).logEvent(name, params);
  }
}
