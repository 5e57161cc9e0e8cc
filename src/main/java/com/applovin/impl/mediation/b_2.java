/*
 * Schedules follow-up work for mediation ads and receives the callbacks of its two helpers, akX
 * and akW. b registers an ad with akX when yo() is non-negative, and with akW when yp(), yq() or a
 * settings flag is true. Callback a reruns work for the ad on the UI thread after yr()
 * milliseconds through o_2. Callback c reaches d, and ud forwards to both helpers.
 */
package com.applovin.impl.mediation;

import com.applovin.impl.sdk.n_2;
import com.applovin.impl.sdk.utils.m_2;
import com.applovin.sdk.AppLovinSdkUtils;

public class b_2 implements a_2.a_3, c_2.a_2 {
    private final a_2 akW;
    private final c_2 akX;
    private final n_2 sdk;

    public b_2(final n_2 sdk) {
        this.sdk = sdk;
        akW = new a_2(sdk);
        akX = new c_2(sdk, this);
    }

    public static void a(final b_2 scheduler, final com.applovin.impl.mediation.b.c_2 adData) {
        scheduler.e(adData);
    }

    private void d(com.applovin.impl.mediation.b.c_2 adData) {
        if (adData == null) {
            return;
        }

        // Only the first caller flips the flag, so m_2.c runs at most once per ad.
        if (adData.yh().compareAndSet(false, true)) {
            m_2.c(adData.xU().uq(), adData);
        }
    }

    private void e(com.applovin.impl.mediation.b.c_2 adData) {
        d(adData);
    }

    @Override
    public void a(com.applovin.impl.mediation.b.c_2 adData) {
        long delayMillis = adData.yr();
        AppLovinSdkUtils.runOnUiThreadDelayed(new o_2(this, adData), delayMillis);
    }

    public void b(com.applovin.impl.mediation.b.c_2 adData) {
        long adExpirationMillis = adData.yo();
        if (adExpirationMillis >= 0L) {
            akX.a(adData, adExpirationMillis);
        }
        // A missing parameter parses as false.
        boolean destroyOnCallbacks = Boolean.parseBoolean((String) sdk.getSettings().getExtraParameters().get("should_schedule_ad_hidden_on_ad_destroy"));
        if (adData.yp() || adData.yq() || destroyOnCallbacks) {
            akW.ay(destroyOnCallbacks);
            akW.a(adData, this);
        }
    }

    @Override
    public void c(com.applovin.impl.mediation.b.c_2 adData) {
        d(adData);
    }

    public void ud() {
        akX.ue();
        akW.W();
    }
}
