package callbacks;

import java.util.Collection;

/**
 * Receives a collection of ids together with a hasStar flag.
 */
public interface CollectionCallback {
    void invoke(Collection<Long> ids, boolean hasStar);
}
