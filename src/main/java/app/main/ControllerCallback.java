/*
 * Adapts setup results into MainController calls. A result toggles player visibility on the UI
 * thread, but only while the activity is started. Completion runs the one-time initialization, at
 * once if started and otherwise after a one-second delay.
 */
package app.main;

import app.base.BaseActivity;

class ControllerCallback implements SetupListener {

    final MainController owner;

    ControllerCallback(MainController owner) {
        this.owner = owner;
    }

    private void runInitialize() {
        owner.onInitialized();
    }

    void updatePlayerView(boolean playerVisible) {
        owner.setPlayerVisible(playerVisible);
    }

    @Override
    public void onResult(final boolean playerVisible) {
        if (owner.isStarted()) {
            owner.host.getActivity().runOnUiThread(new TargetFlagRunnable(this, playerVisible));
        }
    }

    @Override
    public void onDone() {
        final BaseActivity context = owner.host.getActivity();
        context.runDelayed(this::runInitialize, owner.isStarted() ? 0 : 1000);
    }
}
