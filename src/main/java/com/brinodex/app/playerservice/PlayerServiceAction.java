/*
 * Lists the commands a player service accepts, each with an action string built from its name; for
 * example SEEK gives "PlayerServiceAction.SEEK".
 */
package com.brinodex.app.playerservice;

import androidx.annotation.Nullable;

public enum PlayerServiceAction {

    CLEAR_TRACKS,
    PLAY_TRACK,
    PLAY_TRACKS,
    JUMP_TO,
    PAUSE,
    RESUME,
    PREVIOUS,
    NEXT,
    SEEK,
    TOGGLE_SHUFFLE,
    _DETERMINE_VIDEO,
    _UPDATE_TRACK_DURATION,
    _UPDATE_VIDEO_DURATION;

    public final String action;

    PlayerServiceAction() {
        this.action = "PlayerServiceAction." + this;
    }

    @Nullable
    static PlayerServiceAction fromOrdinal(int ordinal) {
        // Maps an ordinal back to its constant, returning null outside 0..12 for these 13
        // constants.
        return ordinal < 0 || ordinal >= values().length ? null : values()[ordinal];
    }
}
