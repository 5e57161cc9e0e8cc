/*
 * Runnable posted by PlaybackReporter that sends one heartbeat through the static runHeartbeat,
 * which also schedules the next heartbeat.
 */
package app.player;

public final class HeartbeatTask implements Runnable {
    public final PlaybackReporter owner;

    @Override
    public final void run() {
        PlaybackReporter.runHeartbeat(this.owner);
    }

    public HeartbeatTask(PlaybackReporter owner){
        this.owner = owner;
    }
}
