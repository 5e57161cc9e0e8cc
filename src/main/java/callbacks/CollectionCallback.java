package callbacks;

import java.util.Collection;

/**
 * Receives a collection of ids together with a delete-data flag.
 */
public interface CollectionCallback {
    void onChanged(Collection<Long> ids, boolean deleteData);
}
