/*
 * Slide-in playlist panel for the video player. It measures its own width, parks itself that far
 * off to the right, and showPanel and hidePanel animate translationX between that offset and 0.
 * showVideoList sets the title and builds a fresh PlainListAdapter for the given items, but the
 * adapter only reaches the RecyclerView when showPanel next runs. Row selections go to
 * onVideoSelected, which reports the position to the listener set through
 * setBottomVideosClickListener. The back image hides the panel through this view's onClick.
 */
package com.brinodex.app.video.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.base.LayoutIds;
import app.base.ResourceIds2;

import java.util.List;

import app.ui.list.PlainListAdapter;

import app.model.VideoItem;

import app.callbacks.IntValueListener;

public class VideoPlayerHorizationVideoListView extends FrameLayout implements View.OnClickListener {

    private RecyclerView videoRecycler;
    private PlainListAdapter adapter;
    private IntValueListener clickListener;
    private int panelWidth;
    /**
     * Becomes true only when a show animation finishes, so a hide requested while the panel is
     * still sliding in returns early.
     */
    private boolean isVisible;
    private TextView titleView;

    public VideoPlayerHorizationVideoListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayerHorizationVideoListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View contentView = LayoutInflater.from(getContext()).inflate(LayoutIds.horizontalVideoListPanel, this);
        videoRecycler = contentView.findViewById(ResourceIds2.videoRecycler);
        ImageView backView = contentView.findViewById(ResourceIds2.videoListBack);
        backView.setOnClickListener(this);
        titleView = contentView.findViewById(ResourceIds2.videoListTitle);
        titleView.setOnClickListener(VideoPlayerHorizationVideoListView::onTitleClick);
        contentView.measure(0, 0);
        panelWidth = contentView.getMeasuredWidth();
        // Starts hidden: shifted right by its own natural width, measured unconstrained.
        setTranslationX(panelWidth);
    }

    private static void onTitleClick(View v) {
    }

    private void onVideoSelected(int position) {
        // Needs setBottomVideosClickListener to have been called first; a null listener throws
        // here when a row is picked.
        clickListener.onValueChanged(position);
    }

    public void hidePanel(boolean useDelay) {
        if (!isVisible) {
            return;
        }
        float[] values = new float[]{0.0f, panelWidth};
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", values);
        // true gives a zero-length animation, so the panel jumps out of view; false slides it out
        // over 300 ms.
        animator.setDuration(useDelay ? 0 : 300);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isVisible = false;
            }
        });
        animator.start();
    }

    public PlainListAdapter getBottomVideosAdapter() {
        // Null until showVideoList has run once; afterwards it is the most recently built adapter,
        // even if showPanel has not attached it yet.
        return adapter;
    }

    public void showVideoList(List<VideoItem> videoList, String title, int selectedVideoIndex) {
        titleView.setText(title);
        // Each call builds a new adapter and drops the old one from this field, so a listener set
        // on an earlier adapter does not carry over.
        adapter = new PlainListAdapter(videoList);
        adapter.setListener(position -> onVideoSelected(position));
        adapter.setDisplayMode(selectedVideoIndex, false);
        adapter.setShowDetails(true, false);
    }

    public void showPanel() {
        RecyclerView.Adapter rvAdapter = videoRecycler.getAdapter();
        // Attaches the current adapter when the recycler does not already hold it. An adapter
        // built by a later showVideoList replaces the earlier one here.
        if (rvAdapter != adapter) {
            videoRecycler.setAdapter(adapter);
        }
        // Animates from the current offset, so showing during a hide continues smoothly from
        // wherever the panel is.
        float[] values = new float[]{getTranslationX(), 0.0f};
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", values);
        animator.setDuration(300);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isVisible = true;
            }
        });
        animator.start();
    }

    @Override
    public void onClick(View v) {
        // Only the back image registers this view as its click listener, so every click handled
        // here is a back press and slides the panel out.
        hidePanel(false);
    }

    public void setBottomVideosClickListener(IntValueListener listener) {
        clickListener = listener;
    }
}
