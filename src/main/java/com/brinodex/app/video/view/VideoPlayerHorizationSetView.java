/*
 * Slide-in settings panel for the video player. On construction it inflates its layout, measures
 * its width and moves itself that far to the right, out of view; showPanel and hidePanel animate
 * translationX between that offset and 0 over 300 ms. Two CustomSwitch rows read and write the
 * Settings2 flags playVideoInBackground and resumeAudioQueueAfterVideo, and the first also
 * notifies an optional SwitchListener. A volume SeekBar drives the music stream and a brightness
 * SeekBar drives the hosting activity's window brightness, through the static onVolumeBarChanged
 * and onBrightnessBarChanged hooks. A broadcast receiver registered at construction keeps the
 * volume bar in step with outside volume changes until unregisterVolumeReceiver is called.
 */
package com.brinodex.app.video.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.video.activity.VideoPlayerActivity;
import com.brinodex.app.view.CustomSwitch;

import seekbar.BrightnessSeekListener;
import seekbar.VolumeSeekListener;

import app.base.LayoutIds;
import app.base.ResourceIds2;

import app.util2.Settings2;

import listener.SwitchListener;

public class VideoPlayerHorizationSetView extends FrameLayout {
    private View contentView;
    private SwitchListener settingListener;
    private VolumeChangeReceiver volumeReceiver;
    private AudioManager audioManager;
    /**
     * Set by VolumeChangeReceiver just before it moves the bar, so that the next applyVolume call
     * leaves the stream alone instead of writing back the value it just read.
     */
    private boolean ignoreVolumeEvent;
    /**
     * Width measured unconstrained at inflation; used as the fully hidden translationX.
     */
    private int panelWidth;
    private SeekBar volumeSeekBar;
    /**
     * Becomes true only when a show animation ends, so hidePanel does nothing while the panel is
     * still sliding in.
     */
    private boolean isPanelShown;

    public VideoPlayerHorizationSetView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayerHorizationSetView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        contentView = LayoutInflater.from(getContext()).inflate(LayoutIds.horizontalSetPanel, this);
        // Measuring with unspecified specs (0) gives the content's natural width before any layout
        // pass, so the panel can start hidden off the right edge.
        contentView.measure(0, 0);
        panelWidth = contentView.getMeasuredWidth();
        setTranslationX(panelWidth);
        // The switches are bound before the seek bars, and the seek bars register the volume
        // receiver, so the receiver exists from construction onward.
        bindFirstSwitch();
        bindSecondSwitch();
        initSeekBars();
    }

    /**
     * Static entry points that take the instance explicitly; they let the seek listeners, which
     * receive this view, reach the private apply methods.
     */
    public static void onBrightnessBarChanged(VideoPlayerHorizationSetView instance, SeekBar seekBar, int index, boolean state) {
        instance.applyBrightness(seekBar, index, state);
    }

    public static void onVolumeBarChanged(VideoPlayerHorizationSetView instance, SeekBar seekBar, int index, boolean state) {
        instance.applyVolume(seekBar, index, state);
    }

    private void onFirstSwitchChanged(boolean isChecked) {
        if (settingListener != null) {
            settingListener.onSwitchChanged(isChecked);
        }
        // The listener hears the new value before the preference is stored, and the switch is then
        // redrawn from the stored value, so the display always reflects what Settings2 returns.
        Settings2.playVideoInBackground.set(getContext(), isChecked);
        refreshFirstSwitch();
    }

    private void onSecondSwitchChanged(boolean isChecked) {
        Settings2.resumeAudioQueueAfterVideo.set(getContext(), isChecked);
        refreshSecondSwitch();
    }

    private void initSeekBars() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Volume bar units equal the music stream's own steps; for example, a max of 15 gives
        // progress 0..15, passed straight to setStreamVolume.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar = contentView.findViewById(ResourceIds2.volumeSeekBar);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        VolumeSeekListener volumeListener = new VolumeSeekListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(volumeListener);

        SeekBar brightnessSeekBar = contentView.findViewById(ResourceIds2.brightnessSeekBar);
        // 255 matches the range of the system SCREEN_BRIGHTNESS value read below, so the bar
        // starts at the current system brightness.
        brightnessSeekBar.setMax(255);
        try {
            int currentBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            brightnessSeekBar.setProgress(currentBrightness);
        } catch (Settings.SettingNotFoundException e) {
            // A missing brightness setting is rethrown unchecked, which aborts construction of the
            // view.
            throw new RuntimeException(e);
        }
        BrightnessSeekListener brightnessListener = new BrightnessSeekListener(this);
        brightnessSeekBar.setOnSeekBarChangeListener(brightnessListener);
        volumeReceiver = new VolumeChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // The volume-change broadcast is registered on the view's context and stays registered
        // until unregisterVolumeReceiver runs.
        getContext().registerReceiver(volumeReceiver, intentFilter);
    }

    private void applyVolume(SeekBar seekBar, int index, boolean state) {
        // Progress changes caused by the volume receiver are skipped once
        if (!ignoreVolumeEvent) {
            // The first set passes no flags; if the stream does not report the requested index
            // afterwards, the set is repeated with flag 1 (FLAG_SHOW_UI), which also shows the
            // system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
            if (index != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 1);
            }
        } else {
            ignoreVolumeEvent = false;
        }
    }

    private void applyBrightness(SeekBar seekBar, int index, boolean state) {
        // Requires the view to sit in a VideoPlayerActivity; another context makes this cast throw
        // ClassCastException.
        WindowManager.LayoutParams layoutParams = ((VideoPlayerActivity) getContext()).getWindow().getAttributes();
        // Maps 0..255 to the window's 0..1 brightness; for example, index 128 gives 128 / 255 ≈
        // 0.502. This changes only this window, not the system setting.
        layoutParams.screenBrightness = ((float) index) / 255.0f;
        ((VideoPlayerActivity) getContext()).getWindow().setAttributes(layoutParams);
    }

    private void refreshFirstSwitch() {
        CustomSwitch switchView = contentView.findViewById(ResourceIds2.firstSettingSwitch);
        switchView.setChecked(Settings2.playVideoInBackground.get(getContext()));
    }

    private void refreshSecondSwitch() {
        CustomSwitch switchView = contentView.findViewById(ResourceIds2.secondSettingSwitch);
        switchView.setChecked(Settings2.resumeAudioQueueAfterVideo.get(getContext()));
    }

    private void bindSecondSwitch() {
        CustomSwitch switchView = contentView.findViewById(ResourceIds2.secondSettingSwitch);
        switchView.setChecked(Settings2.resumeAudioQueueAfterVideo.get(getContext()));
        switchView.setOnCheckedChangeListener(value -> onSecondSwitchChanged(value));
    }

    private void bindFirstSwitch() {
        CustomSwitch switchView = contentView.findViewById(ResourceIds2.firstSettingSwitch);
        switchView.setChecked(Settings2.playVideoInBackground.get(getContext()));
        switchView.setOnCheckedChangeListener(value -> onFirstSwitchChanged(value));
    }

    public void showPanel() {
        // Starts from the current translationX rather than panelWidth, so a call during a hide
        // animation continues from wherever the panel is.
        float[] values = new float[]{getTranslationX(), 0.0f};
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", values);
        animator.setDuration(300);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isPanelShown = true;
            }
        });
        animator.start();
    }

    public void hidePanel() {
        if (!isPanelShown) {
            return;
        }
        // Always starts from 0, the fully shown position, since isPanelShown is true only after a
        // show animation has completed.
        float[] values = new float[]{0.0f, panelWidth};
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", values);
        animator.setDuration(300);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isPanelShown = false;
            }
        });
        animator.start();
    }

    public void setVideoSettingListener(SwitchListener listener) {
        settingListener = listener;
    }

    public void unregisterVolumeReceiver() {
        if (volumeReceiver != null) {
            // Unregisters without clearing the field, so each registration from construction
            // should be matched by one call here.
            getContext().unregisterReceiver(volumeReceiver);
        }
    }

    public class VolumeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the real stream volume and moves the bar only when it differs, so a broadcast
            // that comes back from the panel's own setStreamVolume causes no further change.
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volumeSeekBar.getProgress() != currentVolume) {
                ignoreVolumeEvent = true;
                volumeSeekBar.setProgress(currentVolume);
            }
        }
    }

}
