/*
 * Holds a serializable named entry with a timestamp, count, type and optional label, plus track
 * ids grouped by integer level. collectInto appends this entry, then one result for each id that
 * MediaLibrary resolves to a track, skipping unknown ids. countEvents totals the grouped ids and
 * getIds flattens them.
 */
package metrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.MediaLibrary;

import app.media2.MediaEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;

public class EventSnapshot implements Serializable {
    @NonNull
    public final String name;
    public final long timestamp;
    public final int count;
    @NonNull
    public final String type;
    public String label;
    /**
     * Iteration runs by ascending level, then by insertion order within a level. An id stored
     * under several levels is counted and listed once per level.
     */
    public final TreeMap<Integer, LinkedHashSet<Long>> eventsByLevel = new TreeMap<>();

    public EventSnapshot(@NonNull String name, long timestamp, int count, @NonNull String type) {
        this.name = name;
        this.timestamp = timestamp;
        this.count = count;
        this.type = type;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    void collectInto(@NonNull ArrayList<QueryResult> entries) {
        entries.add(new QueryResult(this));
        for (LinkedHashSet<Long> ids : eventsByLevel.values()) {
            for (Long id : ids) {
                MediaEntity track = MediaLibrary.getInstance().getTrackById(id);
                if (track != null) {
                    entries.add(new QueryResult(track));
                }
            }
        }
    }

    public int countEvents() {
        int size = 0;
        for (LinkedHashSet<Long> set : eventsByLevel.values()) {
            size += set.size();
        }
        return size;
    }

    @NonNull
    public List<Long> getIds() {
        List<Long> ids = new ArrayList<>();
        for (LinkedHashSet<Long> set : eventsByLevel.values()) {
            ids.addAll(set);
        }
        return ids;
    }
}
