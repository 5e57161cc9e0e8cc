package app.util2;

import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.base.BaseApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * CrashReporter — reports uncaught exceptions and keeps the main thread looping after a crash.
 */
public class CrashReporter {

    private static CrashReporter instance;

    private CrashReporter() {}

    /**
     * Created lazily on first call, and the same instance is returned after that.
     */
    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    /**
     * Logs the start of the throwable's message as an analytics event.
     */
    private void reportException(Throwable throwable) {
        // Throwables with a null or empty message are not reported at all.
        if (throwable == null || TextUtils.isEmpty(throwable.getMessage())) {
            return;
        }

        Bundle params = new Bundle();
        String message = throwable.getMessage();

        if (!TextUtils.isEmpty(message)) {
            // Only the first 10 characters are sent, so "Connection reset" is logged as
            // "Connection".
            params.putString("exceptionMsg", message.length() > 10 ? message.substring(0, 10) : message);
        }

        FirebaseAnalytics.getInstance(BaseApplication.getAppContext()).logEvent("crashSelf", params);
    }

    /**
     * Loops the main thread indefinitely, catching future crashes and preventing termination.
     */
    private void runLooperSafely(Throwable cause) {
        // Looper.loop rethrows whatever a message handler throws. Restarting it keeps the main
        // thread dispatching, so this method never returns.
        while (true) {
            try {
                Looper.loop();
            } catch (Throwable t) {
                reportException(t);
            }
        }
    }

    /**
     * Installs the custom exception handler.
     */
    public void install() {
        // This replaces any previously installed default handler and does not pass exceptions on
        // to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
                reportException(throwable);

                Thread mainThread = Looper.getMainLooper().getThread();
                if (thread == mainThread) {
                    // The loop runs inside the handler, so the crashed main thread keeps
                    // processing messages.
                    runLooperSafely(throwable);
                } else {
                    // If it occurred on a background thread, kill the process.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }
}
