/*
 * Runnable that calls MainActivity.killAppStatic when run, with no captured state.
 */
package app.main;

import com.brinodex.app.main.MainActivity;

public final class ActivityCallRunnable implements Runnable {
    @Override public void run() { MainActivity.killAppStatic(); }
}
