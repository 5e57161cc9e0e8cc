package app.media2;

import androidx.annotation.NonNull;

/**
 * Base class for a background task whose result is a completion state.
 */
public abstract class BooleanResultTask<P> extends WeakOwnerTask<P, Boolean> {

  protected BooleanResultTask(P owner) {
    super(owner);
  }

  /**
   * Whether the result indicates a completed change.
   */
  @Override
  protected boolean shouldNotify(@NonNull Boolean result) {
    // Only a true result leads to notification.
    return result;
  }

  /**
   * Does nothing by default.
   */
  @Override
  protected void onSuccess(@NonNull Boolean result) {
  }
}
