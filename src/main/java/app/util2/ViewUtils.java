/*
 * Null-tolerant view helpers that hide the soft keyboard or set a TextView's text, reporting by
 * boolean whether the call went through. Each step guards against a null from the step before and
 * catches exceptions, so callers get false instead of a crash.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

public final class ViewUtils {

  public static boolean hideKeyboard(@Nullable View view) {
    final Context context;
    final InputMethodManager manager;
    final IBinder windowToken;
    boolean removed;

    if (view == null) {
      context = null;

    } else {
      context = view.getContext();
    }

    if (context == null) {
      manager = null;

    } else {
      manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    if (manager == null) {
      windowToken = null;

    } else {
      // Reached only with a non-null view, since a null view leaves both context and manager null.
      windowToken = view.getWindowToken();
    }

    if (windowToken == null) {
      removed = false;

    } else {

      try {
        manager.hideSoftInputFromWindow(windowToken, 0);

        // true means the hide request was sent without throwing, not that a keyboard was showing.
        removed = true;

      } catch (Exception ignore) {
        removed = false;
      }
    }

    return removed;
  }

  public static boolean hideDialogKeyboard(@Nullable AlertDialog dialog) {
    final Activity activity;
    final boolean removed;

    if (dialog == null) {
      activity = null;

    } else {
      activity = dialog.getOwnerActivity();
    }

    if (activity == null) {
      removed = false;

    } else {
      // Uses the owner activity's focused view; with nothing focused, hideKeyboard gets null and
      // returns false.
      removed = hideKeyboard(activity.getCurrentFocus());
    }

    return removed;
  }

  public static boolean setTextResource(@Nullable TextView view, @StringRes int resId) {
    final Resources resources;
    boolean status = false;

    // Resource id 0 is treated as no text, leaving the view unchanged and returning false.
    if ((resId == 0) || (view == null)) {
      resources = null;

    } else {
      resources = view.getResources();
    }

    if (resources != null) {

      try {
        view.setText(resources.getString(resId));

        status = true;

      } catch (Exception ignore) {
        status = false;
      }
    }

    return status;
  }

  public static boolean setTextSafely(@Nullable TextView view, @Nullable String s) {
    boolean status;

    try {

      if (view == null) {
        status = false;

      } else {
        view.setText(s);

        status = true;
      }

    } catch (Exception ignore) {
      status = false;
    }

    return status;
  }
}
