/*
 * Wraps a PlayerService in a Runnable; each run passes that service to the static
 * PlayerService.requestStart.
 */
package app.player;

import com.brinodex.app.playerservice.PlayerService;

public final class ServiceRunnable implements Runnable {
    public final PlayerService service;

    @Override
    public final void run() {
        PlayerService.requestStart(this.service);
    }

    public ServiceRunnable(PlayerService service){
        this.service = service;
    }
}
