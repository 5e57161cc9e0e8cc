/*
 * Close listener for the upsell dialog that calls the controller's recordAutoShutdownUpsell each
 * time the dialog reports it closed.
 */
package app.main;

import app.dialogs.UpsellDialog;

/**
 * UpsellDialog.CloseListener -> MainController.pendingAdRequest.
 */
public final class ClosedCallback implements UpsellDialog.CloseListener {
    public final MainController owner;
    public ClosedCallback(MainController o) { owner = o; }
    @Override public void onClosed() { owner.recordAutoShutdownUpsell(); }
}
