/*
 * Receives the ad settings fetch result and the pro status result, and routes both to a
 * SetupListener. After any fetch, successful or not, complete applies the current settings to the
 * application and the ad manager. It then starts a pro upgrade with this object as listener and
 * calls onDone. resetSession clears the settings and pro state, and refreshes pro status when the
 * user was pro.
 */
package app.main;

import java.util.Map;

import app.analytics.EventTracker;
import app.base.BaseApplication;
import app.base.ProStatus;
import app.config.AdSettings;

/**
 * Ad settings that report fetched values and apply them once ready.
 */
public class SetupCallback extends AdSettings implements ProStatus.Listener
{
    private SetupListener callback;
    
    SetupCallback(SetupListener callback)
    {
        super();
        this.callback = callback;
    }
    
    @Override
    public void onResult(boolean isPro)
    {
        callback.onResult(isPro);
    }
    
    @Override
    public void onFetched(boolean success)
    {
        if (success) {
            // On success each A/B assignment is reported as one analytics event, with the key as
            // name and the value as detail. A failed fetch reports nothing.
            Map<String, String> abAssignments = getAbTestValues();
            for (Map.Entry<String, String> entry : abAssignments.entrySet()) {
                EventTracker.reportEventDetail(BaseApplication.getInstance().mainActivity, entry.getKey(), entry.getValue(), null);
            }
        }
        
        complete();
    }
    
    void complete()
    {
        var ads = BaseApplication.getInstance().getManager();
        final BaseApplication app = BaseApplication.getInstance();
        if (app == null) {
            return;
        }
        
        // The inactivity timeout is set from the interstitial navigation delay before the ad
        // config is applied.
        app.setInactivityTimeout(AdSettings.getInterstitialNavigationDelay());
        
        // Apply config to the ad manager.
        if (ads != null) {
            // The last two arguments are the interstitial interval read with false and with true.
            ads.applyConfig(
                AdSettings.isInterstitialInPairs(),
                AdSettings.isInterstitialSkipIfReady(),
                AdSettings.isInterstitialSkipTorrents(),
                AdSettings.getInterstitialAdInterval(false),
                AdSettings.getInterstitialAdInterval(true)
            );
        }
        
        // Passing this routes the pro result back through onResult to the listener.
        ProStatus.upgrade(app.mainActivity, this);
        
        callback.onDone();
    }
    
    void resetSession(boolean wasPro)
    {
        // Settings are reset before pro state, and a refresh is only requested when wasPro is
        // true.
        reset();
        ProStatus.reset();
        
        if (wasPro) {
            ProStatus.refresh(BaseApplication.getInstance());
        }
    }
}
