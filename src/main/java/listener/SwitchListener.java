package listener;

/**
 * Told the new state of a switch the user toggled.
 */
public interface SwitchListener {
    void onSwitchChanged(boolean checked);
}
