package app.util2;

import callback.Action;

public final class ForwardRunnable implements Runnable {
  public final Action target;

  public ForwardRunnable(Action target) {
    this.target = target;
  }

  /**
   * Adapts an Action to Runnable by handing target to TaskRunner.runBlock.
   */
  @Override public final void run() {
    TaskRunner.runBlock(target);
  }
}
