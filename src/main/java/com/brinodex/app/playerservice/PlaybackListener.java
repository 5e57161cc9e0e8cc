package com.brinodex.app.playerservice;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Callbacks from the player's command thread.
 */
interface PlaybackListener {
	/**
	 * Called from the command thread.
	 */
	void onPosition(long idx);

	void onStateChanged();

	/**
	 * Delivers a command bundle posted to the command thread.
	 */
	void onCommand(@NonNull Bundle payload);
}
