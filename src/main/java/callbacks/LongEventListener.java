package callbacks;

/**
 * Progress and completion callbacks, both keyed by a long id.
 */
public interface LongEventListener {
    void onProgress(long id);
    void onDone(long id);
}
