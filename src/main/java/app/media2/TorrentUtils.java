/*
 * Small helpers for bit masks, null-tolerant comparisons and percentages, plus the logic that
 * switches inclusion for one file or a whole folder subtree. applyFlagToTree starts applyFileFlag,
 * which recurses through the subtree, flips file ranks, adjusts lengths and sums the rank change.
 * applyFlagToTree then adds that sum to every ancestor folder and to the torrent inside the
 * caller's transaction, and returns the tiers of the files that changed.
 */
package app.media2;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public final class TorrentUtils {

    /**
     * True only when every bit of mask is set in flags; a mask of 0 always gives true.
     */
    static boolean hasBits(long flags, long mask) {
        return (flags & mask) == mask;
    }

    static long clearBits(long flags, long mask) {
        return flags & ~mask;
    }

    static long setBits(long flags, long mask) {
        return flags | mask;
    }

    public static int lengthOf(@Nullable long[] array) {
        return array == null ? 0 : array.length;
    }

    public static boolean isEmptyArray(@Nullable long[] array) {
        return lengthOf(array) == 0;
    }

    /**
     * Null and empty strings count as equal to each other.
     */
    public static boolean equalsNullSafe(@Nullable String s1, @Nullable String s2) {
        return TextUtils.isEmpty(s1) ? TextUtils.isEmpty(s2) : s1.equals(s2);
    }

    /**
     * Null and zero-length arrays count as equal; any other pair is compared element by element.
     */
    public static boolean arraysEqual(@Nullable long[] a1, @Nullable long[] a2) {
        return isEmptyArray(a1) ? isEmptyArray(a2) : Arrays.equals(a1, a2);
    }

    /**
     * 100 appears only when part reaches total with part positive, and every other positive total
     * maps into 1 to 99. For example, 1 of 1000 gives 1, 999 of 1000 rounds to 100 and is capped
     * at 99, and 0 of 100 also gives 1.
     */
    public static int percentOf(long part, long total) {
        if (part >= total) return part > 0 ? 100 : 0;
        // Reached only when part is below total; a total of zero or less returns 0 instead of
        // dividing.
        if (total <= 0) return 0;

        int percent = Math.round(100f * part / total);
        if (percent < 1) percent = 1;
        else if (percent > 99) percent = 99;
        return percent;
    } // percentOf

    /**
     * Returns the change in included-file count for this node: plus or minus 1 for a file whose
     * state flips, and the sum over its children for a folder.
     */
    private static int applyFileFlag(@NonNull DbTransaction2 trn, @NonNull FileDao fileTable,
                                     @NonNull TorrentEntity torrent, @Nullable FileEntry parent,
                                     @NonNull FileEntry file, boolean flag_enabled, @NonNull HashSet<Integer> changedFiles) {
        int rankChanged = 0;
        if (file.isIncludedFlag()) {
            // A file counts as currently on when its rank is positive or hasSize is true; nothing
            // changes when that already matches the requested state.
            boolean flag = file.getRank() > 0 || file.hasSize();
            if (flag_enabled != flag) {
                long lenDelta = file.getLength();
                if (!flag_enabled) lenDelta = -lenDelta;
                rankChanged = flag_enabled ? 1 : -1;
                file.setRank(flag_enabled ? 1 : 0);
                trn.update(file);
                changedFiles.add(file.getTier());
                // parent is null when applyFlagToTree starts directly at a file.
                if (parent != null) {
                    parent.setLength(parent.getLength() + lenDelta);
                }
                torrent.setLength(torrent.getLength() + lenDelta);
            }
        } else {
            // A folder recurses into its direct children and adds their combined change to its own
            // rank.
            Collection<FileEntry> files = fileTable.getChildFiles(file.getId());

            int totalChange = 0;
            for (FileEntry fe2 : files) {
                totalChange += applyFileFlag(trn, fileTable, torrent, file, fe2,
                        flag_enabled, changedFiles);
            }
            if (totalChange != 0) {
                rankChanged = totalChange;
                file.setRank(file.getRank() + rankChanged);
                trn.update(file);
            }
        }
        return rankChanged;
    }

    @NonNull
    public static HashSet<Integer> applyFlagToTree(@NonNull DbTransaction2 trn, @NonNull TorrentEntity torrent,
                                                   @NonNull FileEntry parent, boolean flag_enabled) {
        // Gathers the tier of each file whose inclusion flipped.
        HashSet<Integer> changedFiles = new HashSet<>();

        TorrentDatabase database = trn.owner;
        FileDao fileTable = database.fileTable;
        int totalChanged = applyFileFlag(trn, fileTable, torrent, null, parent,
                flag_enabled, changedFiles);

        // Ancestors above the starting node get the same rank change; a missing ancestor rolls
        // back the transaction and stops the walk.
        if (totalChanged != 0) {
            long parent_id = parent.getParentId();

            FileEntry parent2;
            while (parent_id != 0) {
                parent2 = fileTable.findById(parent_id);
                if (parent2 == null) {
                    trn.rollback();
                    break;
                }
                parent2.setRank(parent2.getRank() + totalChanged);
                trn.update(parent2);
                parent_id = parent2.getParentId();
            } //loop

            // The torrent gets the summed rank change, and this write also stores the length
            // changes made during the recursion.
            torrent.setRank(torrent.getRank() + totalChanged);
            trn.update(torrent);
        }

        return changedFiles;
    } // applyFlagToTree

} //TorrentUtils
