// Stand-in for an internal class of the AppLovin SDK under the name the app's code uses (the served SDK's
// internals differ): just the members the app calls; ad work itself is only written to the Android log.
package com.applovin.impl.mediation;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.applovin.mediation.adapter.MaxAdapter;

public class g_2 {
    public static void k(g_2 owner) {
        Log.d("AppLovin", "g_2.k");
    }

    public static void c(g_2 owner, Activity activity) {
        Log.d("AppLovin", "g_2.c");
    }

    public static void f(g_2 owner, Activity activity) {
        Log.d("AppLovin", "g_2.f");
    }

    public static class b_2 {
        public static void a(b_2 listener, Bundle extras) {
            Log.d("AppLovin", "g_2.b_2.a");
        }

        public static void d(b_2 listener) {
            Log.d("AppLovin", "g_2.b_2.d");
        }
    }

    public static class c_2 {
        public static void a(c_2 listener, MaxAdapter.InitializationStatus status, String message) {
            Log.d("AppLovin", "g_2.c_2.a " + status + " " + message);
        }
    }
}
