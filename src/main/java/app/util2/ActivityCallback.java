/*
 * Adapts an activity to Callback2: each execute call passes the held activity to
 * DialogActions.showRemoteLogin.
 */
package app.util2;

import androidx.appcompat.app.AppCompatActivity;

import callback.Callback2;

public final class ActivityCallback implements Callback2 {
  public final AppCompatActivity activity;

  public ActivityCallback(AppCompatActivity activity) {
    this.activity = activity;
  }

  @Override public final void execute() {
    DialogActions.showRemoteLogin(activity);
  }
}
