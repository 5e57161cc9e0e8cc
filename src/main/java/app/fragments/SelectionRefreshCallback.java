/*
 * When triggered, clears the media selection fragment's selection, turning grid mode off and
 * showing its empty state.
 */
package app.fragments;

import callbacks.ActionCallback;

public final class SelectionRefreshCallback implements ActionCallback {

    public final MediaSelectFragment fragment;

    public SelectionRefreshCallback(MediaSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAction() {
        MediaSelectFragment.resetFromCallback(fragment);
    }
}
