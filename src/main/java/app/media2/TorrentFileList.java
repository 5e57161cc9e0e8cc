/*
 * Parses a torrent's file list from JSON into one record per file and saves each record into the
 * torrent file table. parse numbers the records by their position, and that position becomes each
 * record's tier. For a file not yet stored, save creates any missing folders along its path,
 * inserts the file, and adds its size, inclusion and offset to those folders and to the torrent
 * entity. For a file already stored, save applies only the change in inclusion and offset up the
 * parent chain. On failure save rolls back the caller's transaction and returns false.
 */
package app.media2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.ads.request.InfoHash;
import app.ads.request.PathUtil;

public final class TorrentFileList {
    public final InfoHash torrentHash;
    private final int tier;
    private final long size;
    private final String path;
    private final long offset;
    private final int included;
    private final int priority;
    private final int mediaType;
    private final boolean isPadding;
    private final int pieceStart;
    private final int pieceEnd;
    private final int pieceCount;
    private final int flags;
    private final long mtime;

    /**
     * Reads the twelve positional values of one file item; the item's position in the list is
     * passed in as tier.
     */
    private TorrentFileList(InfoHash hash, int index, JSONArray item) throws JSONException {
        torrentHash = hash;
        tier = index;
        path = item.getString(0);
        size = item.getLong(1);
        offset = item.getLong(2);
        included = item.getInt(3);
        priority = item.getInt(4);
        mediaType = item.getInt(5);
        isPadding = item.getBoolean(6);
        pieceStart = item.getInt(7);
        pieceEnd = item.getInt(8);
        pieceCount = item.getInt(9);
        flags = item.getInt(10);
        mtime = item.getLong(11);
    }

    /**
     * Expects a root object whose files array holds the hex hash at 0 and the list of items at 1.
     * Fewer than two elements, a value of the wrong type or malformed JSON all give null, while an
     * empty item list gives an empty array.
     */
    @Nullable
    public static TorrentFileList[] parse(@NonNull String jsonText) {
        JSONTokener tokener = new JSONTokener(jsonText);
        try {
            JSONObject root = (JSONObject) tokener.nextValue();
            JSONArray filesArray = root.getJSONArray("files");

            int itemCount = filesArray.length();
            if (itemCount > 1) {
                InfoHash hash = InfoHash.fromHexString(filesArray.getString(0));
                JSONArray fileList = filesArray.getJSONArray(1);
                int length = fileList.length();
                TorrentFileList[] files = new TorrentFileList[length];
                for (int i = 0; i < length; i++) {
                    JSONArray fileItem = fileList.getJSONArray(i);
                    TorrentFileList tf = new TorrentFileList(hash, i, fileItem);
                    files[i] = tf;
                }
                return files;
            }
        } catch (ClassCastException | JSONException ex) {
        }
        return null;
    }

    /**
     * fileIds collects the ids of the folders this call inserts, and its size is passed to each
     * new folder; when saveTorrent is false, the torrent entity is changed only in memory and the
     * caller must write it.
     */
    public boolean save(@NonNull TorrentDatabase database, @NonNull DbTransaction2 trn,
                 @NonNull TorrentEntity torrent, @NonNull ArrayList<Long> fileIds, boolean saveTorrent) {
        boolean success = true;

        // Included when the offset has reached a positive size or the included value is nonzero;
        // for example, size 100 with offset 100 counts as included even when the flag is 0.
        boolean included = (size > 0 && offset >= size) || this.included != 0;
        long torrentId = torrent.getId();
        FileDao fileTable = database.fileTable;
        // The stored file is matched by torrent and tier; a miss means this file has never been
        // saved.
        FileEntry fe = fileTable.findFile(torrentId, tier);
        if (fe == null) {
            FileEntry parentFe = null;
            long parentId = 0;
            // Every segment except the last is a folder: for a path split into a, b and c.mkv, the
            // loop handles a at level 0 and b at level 1, then c.mkv is inserted under b. A
            // single-segment path skips the loop and leaves the file at the root, with parent 0.
            List<String> segments = PathUtil.split(path);
            String parentPath = "";
            String name = "";
            int last = segments.size() - 1;
            if (last > 0) {
                for (int i = 0; success && i < last; i++) {
                    name = segments.get(i);

                    // An existing folder with the same level, parent and name is reused, so files
                    // in one directory share a single row.
                    FileEntry pe = fileTable.findByTierAndName(torrentId, i, parentId, name);
                    if (pe == null) {
                        pe = new FileEntry(torrentId, false, fileIds.size(), i, parentId, parentPath, name, 0L);
                        parentId = trn.insert(pe);
                        success = parentId > 0;

                        // update piece count
                        if (success && parentFe != null) {
                            // At this point parentFe is still the folder one level up, so only a
                            // newly inserted folder raises its parent's count of direct children.
                            parentFe.setPieceCount(parentFe.getPieceCount() + 1);
                            trn.update(parentFe);
                        }
                        if (success) fileIds.add(parentId);
                        parentFe = pe;
                    } else {
                        parentId = pe.getId();
                    }

                    if (success) {
                        // parentPath grows into the path down to this folder and is handed to the
                        // next new folder; after a and b it reads a, separator, b.
                        parentPath = (i > 0 ? parentPath + File.separator : parentPath) + name;

                        // Every folder on the path counts the file and adds its size; rank, length
                        // and position grow only when the file is included.
                        pe.setKind(pe.getKind() + 1);
                        pe.setSize(pe.getSize() + size);
                        if (included) {
                            pe.setRank(pe.getRank() + 1);
                            pe.setLength(pe.getLength() + size);
                            if (offset > 0) pe.setPosition(pe.getPosition() + offset);
                        }

                        trn.update(pe);
                        parentFe = pe;
                    }
                }
            }
            if (success) {
                // The file takes the deepest folder as parent and the full path; storing rank as 1
                // or 0 lets a later save tell whether the file was included.
                final FileEntry file = new FileEntry(torrentId,
                        true, tier, last, parentId, path,
                        segments.get(last), size);
                file.setRank(included ? 1 : 0);
                file.setPosition(offset);
                long fileId = trn.insert(file);
                success = fileId > 0;
            }
            // update piece count
            if (success && parentFe != null) {
                // Counts the file as one more direct child of its deepest folder; a root-level
                // file has no parentFe and changes no folder.
                parentFe.setPieceCount(parentFe.getPieceCount() + 1);
                trn.update(parentFe);
            }

            // The torrent entity gets the same totals a folder does, and hasFiles is set.
            if (success) {
                torrent.setHasFiles(true);
                torrent.setKind(torrent.getKind() + 1);
                torrent.setSize(torrent.getSize() + size);

                if (included) {
                    torrent.setRank(torrent.getRank() + 1);
                    torrent.setLength(torrent.getLength() + size);
                    if (offset > 0) torrent.setPosition(torrent.getPosition() + offset);
                }

                if (saveTorrent) trn.update(torrent);
            }
        } else {
            // Existing file: included2 is its previous inclusion, and inc_len starts as the new
            // offset minus the stored position.
            boolean included2 = fe.getRank() > 0;
            long inc_len = 0;
            inc_len -= fe.getPosition();
            inc_len += offset;
            fe.setPosition(offset);

            // An empty record is always treated as included.
            included |= fe.isEmptyRecord();
            fe.setRank(included ? 1 : 0);

            // If the record is not persisted, the path skips every write and only changes position
            // and rank in memory.
            if (fe.isPersisted()) {
                trn.update(fe);

                success = !trn.isFinished();
                if (success) {
                    boolean includeChanged = included != included2;
                    int rankChange = 0;
                    if (includeChanged) {
                        // Example with stored position 300 and new offset 500: staying included
                        // gives 200, becoming included gives 500, and becoming excluded gives 200
                        // - 500 = -300, which removes the old position.
                        rankChange = included ? 1 : -1;
                        // When inclusion flips, the whole new offset moves in, or the whole old
                        // position moves out, instead of the delta.
                        inc_len = included ? offset : inc_len - offset;
                    }
                    // An offset change moves totals only if the file was or is included; a file
                    // that stays excluded changes nothing.
                    boolean lengthChanged = inc_len != 0L && (included || included2);

                    if (includeChanged || lengthChanged) {
                        // update chain of parents

                        long parent_id = fe.getParentId();

                        // Walks from the file's folder up to the root, applying the same deltas to
                        // each ancestor; a missing ancestor rolls back the transaction, and the
                        // isFinished check then ends the loop.
                        while (success && parent_id != 0) {
                            FileEntry pe = fileTable.findById(parent_id);
                            if (pe == null) {
                                trn.rollback();
                            } else {
                                // Length follows rank only when inclusion changed, while position
                                // follows any offset change of a file included before or after.
                                if (includeChanged) {
                                    pe.setRank(pe.getRank() + rankChange);
                                    pe.setLength(pe.getLength() + (included ? fe.getSize() : -fe.getSize()));
                                }

                                if (lengthChanged) {
                                    pe.setPosition(pe.getPosition() + inc_len);
                                }

                                trn.update(pe);
                                parent_id = pe.getParentId();
                            }

                            success = !trn.isFinished();
                        } //loop

                        // The torrent gets the same rank, length and position changes as each
                        // ancestor.
                        if (success) {
                            if (includeChanged) {
                                torrent.setRank(torrent.getRank() + rankChange);
                                torrent.setLength(torrent.getLength() + (included ? fe.getSize() : -fe.getSize()));
                            }

                            if (lengthChanged) {
                                torrent.setPosition(torrent.getPosition() + inc_len);
                            }

                            if (saveTorrent) trn.update(torrent);
                        }
                    }
                }
            }
        }

        // Even when every step succeeded, the result is false, with a rollback, if the transaction
        // has already finished.
        if (success) success = !trn.isFinished();
        if (!success) trn.rollback();
        return success;
    } //save

}
