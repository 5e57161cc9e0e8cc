/*
 * Collects device info through d_2 and passes it to q_2 and o_2. If the u_2 check on the App Set
 * class name passes, it then asks Play services for the app set ID and scope and passes both to
 * q_2 and o_2 when the request succeeds. start does this on the calling thread; startInBackground
 * starts a new thread running an e0_2 built from the context.
 */
package com.applovin.impl.sdk.utils;

import android.content.Context;

import com.applovin.impl.sdk.o_2;
import com.applovin.impl.sdk.q_2;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;

import androidx.annotation.NonNull;

public class AppSetIdHelper {

    public AppSetIdHelper() {
    }

    public static void start(Context context) {
        fetchAppSetId(context);
    }

    public static void startInBackground(Context context) {
        new Thread(new e0_2(context)).start();
    }

    private static void fetchAppSetId(Context context) {
        d_2.a_2 deviceInfo = d_2.U(context);
        q_2.a(deviceInfo);
        o_2.a(deviceInfo);
        
        if (!u_2.dL("com.google.android.gms.appset.AppSet")) {
            return;
        }
        
        // Any Throwable from requesting the ID is swallowed. The device info has already been
        // passed on by this point.
        try {
            AppSet.getClient(context).getAppSetIdInfo().addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                @Override
                public void onSuccess(@NonNull AppSetIdInfo info) {
                    // This runs only on success, so a failed request leaves q_2 and o_2 with just
                    // the device info.
                    q_2.a(new q_2.b_2(info.getId(), info.getScope()));
                    o_2.a(new o_2.a_2(info.getId(), info.getScope()));
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
