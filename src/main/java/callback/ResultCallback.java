/*
 * Callback interface that hands one EventSnapshot from the metrics package to its implementer.
 */
package callback;

import metrics.EventSnapshot;

public interface ResultCallback {

    void onResult(EventSnapshot snapshot);
}
