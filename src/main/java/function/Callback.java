package function;

/** What the ad controller is started and stopped with (ControllerStartTask, ControllerStopTask). */
public interface Callback {
}
