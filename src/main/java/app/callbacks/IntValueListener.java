package app.callbacks;

/**
 * Receives one int value, e.g. the adapter position of a tapped row.
 */
public interface IntValueListener {
    void onValueChanged(int value);
}
