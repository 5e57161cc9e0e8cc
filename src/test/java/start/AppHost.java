package start;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.brinodex.app.playerservice.PlayerService;
import com.brinodex.app.service.CoreService;
import com.brinodex.btlib.session.SessionHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the app what the system does on a device and Robolectric leaves out: the app's services are created
 * when the app binds them, and the services it starts get their start command.
 */
public final class AppHost {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public AppHost(Application app) {
        this.app = app;
        host(CoreService.class);
        host(PlayerService.class);
    }

    private void host(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        services.put(type.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), controller.get().onBind(intent));
    }

    /** Hands each startService call of the app to its service, and runs the main looper. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> controller = services.get(started.getComponent().getClassName());
            if (controller != null) controller.withIntent(started).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends what the app started: the engine session of the core service, then the services. */
    public void stop() {
        CoreService core = (CoreService) services.get(CoreService.class.getName()).get();
        if (SessionHolder.getSession() != null) {
            core.quit();
            await(() -> SessionHolder.getSession() == null);
        }
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
    }

    /** Runs the app until the condition holds (30 s at most), its clock moving on with the time waited. */
    public void await(BooleanSupplier condition) {
        for (int i = 0; i < 1200; i++) {
            run();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // time passes for the app as it does for its threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        throw new AssertionError("timed out");
    }
}
