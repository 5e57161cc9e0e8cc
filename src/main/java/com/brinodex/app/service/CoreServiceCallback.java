/*
 * Listener for CoreService events: start and stop, readiness, state changes carrying the
 * LocalBinder, progress, added or updated torrents, completion, errors and pause state. Only
 * onStarted, onStopped and onStateChanged are marked for the main thread.
 */
package com.brinodex.app.service;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.MediaType2;
import app.ads.request.InfoHash;

public interface CoreServiceCallback {
  @MainThread
  void onStarted();
  @MainThread
  void onStopped();

  void onReady();
  @MainThread
  void onStateChanged(@NonNull CoreService.LocalBinder binder);
  void onProgress(long progress);
  void onTorrentAdded(@NonNull MediaType2 mediaType2);
  void onTorrentUpdated(@Nullable InfoHash infoHash);
  void onFinished();
  void onError(@NonNull String message);
  void setPaused(boolean paused);
}
