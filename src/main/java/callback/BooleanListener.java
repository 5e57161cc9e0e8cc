package callback;

/**
 * Callback interface that receives one boolean value through its single method, onChanged.
 */
public interface BooleanListener {
    void onChanged(boolean value);
}
