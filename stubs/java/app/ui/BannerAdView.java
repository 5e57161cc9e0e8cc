package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Stand-in for an ad network's banner view (no ad service runs here): a plain box labelled "Ad",
 * one banner high, that counts how often it was loaded.
 */
public class BannerAdView extends TextView {
    private int loads;

    public BannerAdView(@NonNull Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
        setTextColor(Color.BLACK);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setText("Ad");
    }

    /** Shows a fresh stand-in ad. */
    public void loadAd() {
        loads++;
        setText(loads == 1 ? "Ad" : "Ad #" + loads);
    }
}
