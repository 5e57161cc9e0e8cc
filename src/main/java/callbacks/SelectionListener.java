package callbacks;

import app.media2.FileEntity;

/**
 * Three alternatives: a name, an entity with its id, or cleared.
 */
public interface SelectionListener {
    void onName(String artistName, boolean keepAlive);
    void onEntity(FileEntity fileEntity, long id);
    void onCleared();
}
