/*
 * Gathers entries for one package across a sorted set of names, looking each name up through
 * MediaLibrary.getAlbumByArtist and skipping names with no match. collectEntries builds a flat
 * list in which each found snapshot is followed by its resolvable tracks. getEnabledEntries
 * filters that list back to snapshots, and countAll sums their event counts. The dirty flag is
 * only stored and read here.
 */
package metrics;

import androidx.annotation.NonNull;

import app.media.MediaLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ScopeQuery {
    @NonNull
    public final String packageName;
    public final TreeSet<String> names = new TreeSet<>();
    private boolean dirty;

    public ScopeQuery(@NonNull String name) {
        packageName = name;
    }

    public int getNameCount() {
        return names.size();
    }

    public List<EventSnapshot> getEnabledEntries() {
        List<QueryResult> entries = collectEntries();
        List<EventSnapshot> out = new ArrayList<>();
        for (QueryResult s : entries) {
            if (s.isEntry) {
                out.add((EventSnapshot) s.value);
            }
        }
        return out;
    }

    @NonNull
    public List<QueryResult> collectEntries() {
        ArrayList<QueryResult> out = new ArrayList<>();
        for (String name : names) {
            EventSnapshot entry = MediaLibrary.getInstance().getAlbumByArtist(packageName, name);
            if (entry != null) {
                entry.collectInto(out);
            }
        }
        return out;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Counts every id of each snapshot, including ids that collectEntries skips because
     * MediaLibrary has no track for them.
     */
    public int countAll() {
        int size = 0;
        for (String name: names) {
            EventSnapshot entry = MediaLibrary.getInstance().getAlbumByArtist(packageName, name);
            if (entry != null) {
                size += entry.countEvents();
            }
        }
        return size;
    }
}
