/*
 * Process-wide holder for the single active Session and for a flag that records a successful
 * native library load, both guarded by the class lock. Session.open checks the slot and loads the
 * library through this class, and a session registers and unregisters itself through
 * compareAndSetSession.
 */
package com.brinodex.btlib.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.Logger2;

public final class SessionHolder {
    private static final String LOG_TAG = Logger2.classTag(SessionHolder.class);

    @Nullable
    private static Session activeSession;
    private static boolean libraryLoaded = false;

    private SessionHolder() {
    }

    // Replaces the active session only when none is set or it is the expected one.
    static boolean compareAndSetSession(Session expected, Session newSession) {
        synchronized (SessionHolder.class) {
            Session current = activeSession;
            // An empty slot is always replaced, whatever expected is, and the comparison uses
            // equals.
            if (current == null || current.equals(expected)) {
                activeSession = newSession;
                return true;
            }
        }
        return false;
    }

    /**
     * After one success this returns true without loading again. An UnsatisfiedLinkError is logged
     * and gives false, so a later call tries again.
     */
    public static boolean loadLibrary(@NonNull String libraryName) {
        boolean isLibraryLoaded = isLibraryLoaded();
        if (!isLibraryLoaded) {
            try {
                Logger2.printDebug(LOG_TAG, "loading " + libraryName);
                System.loadLibrary(libraryName);
                markLibraryLoaded();
                isLibraryLoaded = true;
                Logger2.printDebug(LOG_TAG, "loaded " + libraryName);
            } catch (UnsatisfiedLinkError e) {
                Logger2.printErrorThrowable(LOG_TAG, e);
            }
        }
        return isLibraryLoaded;
    }

    @Nullable
    public static Session getSession() {
        Session session;
        synchronized (SessionHolder.class) {
            session = activeSession;
        }
        return session;
    }

    private static synchronized boolean isLibraryLoaded() {
        boolean loaded;
        synchronized (SessionHolder.class) {
            loaded = libraryLoaded;
        }
        return loaded;
    }

    private static void markLibraryLoaded() {
        synchronized (SessionHolder.class) {
            libraryLoaded = true;
        }
    }
}
