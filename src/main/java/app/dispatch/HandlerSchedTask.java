/*
 * Bundles an f2_2, an h2_2.b_2 and a Handler so that the static h2_2.b_2.a can be invoked later
 * with all three, in that order, from whatever thread runs it.
 */
package app.dispatch;

import android.os.Handler;

import com.inmobi.media.f2_2;
import com.inmobi.media.h2_2;

public final class HandlerSchedTask implements Runnable {

  public final f2_2 host;
  public final h2_2.b_2 target;
  public final Handler handler;

  public HandlerSchedTask(f2_2 host, h2_2.b_2 target, Handler handler) {
    this.host = host;
    this.target = target;
    this.handler = handler;
  }

  @Override
  public final void run() {
    h2_2.b_2.a(host, target, handler);
  }
}
