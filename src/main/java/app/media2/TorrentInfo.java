/*
 * Parses the torrents list of a JSON text into one immutable snapshot per torrent and applies each
 * snapshot to the matching TorrentEntity. The constructor reads fixed positions of an item array
 * and derives the remaining bytes, a fallback magnet URI, the pause and auto-manage flags and a
 * TorrentStatus. load finds the entity by info hash or inserts a new one, copies the counters and
 * status into it, and writes it through the caller's transaction. load also reports whether the
 * torrent has just become finished or seeding.
 */
package app.media2;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.Taggable;
import app.ads.request.TorrentStatus;
import kotlin.Pair;

public final class TorrentInfo implements Taggable {
    public final String hash;
    private final String magnetUri;
    private final String trackerUrl;
    public final InfoHash infoHash;
    public final String name;
    private final String savePath;
    private final String comment;
    private final String creator;
    private final String source;
    private final String label;
    private final String category;
    private final TorrentStatus torrentState;
    private final long remainingBytes;
    private final int flags;
    private final long bytesDone;
    private final long bytesUploaded;
    private final long bytesTotal;
    private final long addedDate;
    private final long completedDate;
    private final int errorCode;
    private final int priority;
    private final int rateDown;
    private final int rateUp;
    private final int pieceCount;
    private final int fileCount;
    private final int includedCount;
    private final int connectedPeers;
    private final int seeds;
    private final int peers;
    private final int progressPermille;
    private final boolean isPaused;
    private final boolean isPrivate;
    private final boolean isAutoManaged;

    /**
     * Index 18 is never read; the positions after 17 continue at 19.
     */
    private TorrentInfo(JSONArray item) throws JSONException {
        hash = item.getString(0);
        infoHash = InfoHash.fromHexString(hash);
        flags = item.getInt(1);
        name = item.getString(2);
        bytesDone = item.getLong(3);
        pieceCount = item.getInt(4);
        bytesUploaded = item.getLong(5);
        bytesTotal = item.getLong(6);
        priority = item.getInt(7);
        connectedPeers = item.getInt(8);
        seeds = item.getInt(9);
        peers = item.getInt(10);
        savePath = item.getString(11);
        fileCount = item.getInt(12);
        includedCount = item.getInt(13);
        progressPermille = item.getInt(14);
        rateDown = item.getInt(15);
        rateUp = item.getInt(16);
        errorCode = item.getInt(17);

        // Bytes still to fetch, for example 600 when the total is 1000 and 400 are done; below,
        // this value chooses between FINISHED and SEEDING.
        remainingBytes = bytesTotal - bytesDone;

        String magnet = item.getString(19);
        trackerUrl = item.getString(20);
        comment = item.getString(21);
        creator = item.getString(22);
        addedDate = item.getLong(23);
        completedDate = item.getLong(24);
        label = item.getString(25);
        category = item.getString(26);
        isPrivate = item.getInt(27) != 0;
        source = item.getString(28);

        // An empty magnet string falls back to a URI with the scheme magnet and the hash as its
        // scheme-specific part.
        magnetUri = magnet.isEmpty() ?
                Uri.fromParts("magnet", hash, "").toString() : magnet;

        // Complete only when the value read at index 4 equals 1000.
        boolean isComplete = pieceCount == 1000;
        // Paused when the 0x10 bit is set; auto-managed when the 0x20 bit is set or the 1 bit is
        // clear, so flags 0x11 mean paused and not auto-managed, and flags 0 mean auto-managed.
        isPaused = (flags & 0x10) == 0x10;
        isAutoManaged = ((flags & 0x20) == 0x20) ||
                (flags & 1) == 0;
        boolean isChecking = (flags & 2) == 2;
        // Checking takes precedence; otherwise a complete torrent is FINISHED while bytes remain
        // and SEEDING when none do, and an incomplete torrent is DOWNLOADING.
        torrentState = isChecking ?
                TorrentStatus.CHECKING_FILES : isComplete ?
                remainingBytes > 0 ? TorrentStatus.FINISHED : TorrentStatus.SEEDING :
                TorrentStatus.DOWNLOADING;
    }

    /**
     * Returns null for malformed JSON, a root that is not an object, or any item whose hash gives
     * no InfoHash, so a single bad item drops the whole batch.
     */
    @Nullable
    public static TorrentInfo[] parse(@NonNull String jsonText) {
        JSONTokener tokener = new JSONTokener(jsonText);
        try {
            JSONObject root = (JSONObject) tokener.nextValue();
            JSONArray infoList = root.getJSONArray("torrents");

            int count = infoList.length();
            TorrentInfo[] results = new TorrentInfo[count];
            for (int i = 0; i < count; i++) {
                JSONArray item = infoList.getJSONArray(i);

                TorrentInfo info = new TorrentInfo(item);
                if (info.infoHash == null) return null;

                results[i] = info;
            }

            return results;
        } catch (ClassCastException | JSONException ex) {
            return null;
        }
    }

    @NonNull
    public Pair<Long, Boolean> load(@NonNull TorrentDatabase database, @NonNull final DbTransaction2 trn) {
        boolean success = true;
        // A torrent not found by its hash is inserted, and its result is forced to false so a
        // first sighting never reports completion.
        TorrentEntity torrent = database.torrentTable.findTorrentByHash(infoHash);
        final long id;
        if (torrent == null) {
            torrent = new TorrentEntity(true, null, magnetUri, null, isAutoManaged, creator);
            torrent.setAddedDate(new Date(addedDate));
            torrent.setHash(infoHash);
            torrent.setName(name);
            id = trn.insert(torrent);
            success = false;
        } else {
            id = torrent.getId();
        }

        // If the insert returned no positive id, the entity is left untouched and that id is
        // returned with false.
        if (id > 0) {
            torrent.setKind(fileCount);
            torrent.setProgressPermille(progressPermille);
            torrent.setSeeds(seeds);
            torrent.setPeers(peers);
            // Ratio is the priority value divided by 1000, so 1500 becomes 1.5.
            torrent.setRatio(((float) priority) / 1000f);
            torrent.setConnectedPeers(connectedPeers);

            TorrentStatus status = torrentState;
            // A downloading torrent whose entity still lacks metadata is marked as downloading
            // metadata.
            if (TorrentStatus.DOWNLOADING.equals(status) && !torrent.hasMetadata()) {
                status = TorrentStatus.DOWNLOADING_METADATA;
            }

            // Checked against the stored status before setStatus overwrites it, this is true only
            // on a move from an unfinished state to FINISHED or SEEDING.
            success &= (TorrentStatus.FINISHED.equals(status) ||
                    TorrentStatus.SEEDING.equals(status)) &&
                    !TorrentStatus.FINISHED.equals(torrent.getStatus()) &&
                    !TorrentStatus.SEEDING.equals(torrent.getStatus());

            torrent.setStatus(status);
            torrent.setAutoManaged(isAutoManaged);
            torrent.updatePaused(isPaused);

            // Paused torrents are logged as a warning with their name and comment, under this
            // object's tag.
            if (isPaused) {
                logRemote("load(): remote torrent " + name + " --> " + comment);
            }

            trn.update(torrent);
        }
        return new Pair<>(id, success);
    }

    public void logRemote(String text) {
        Logger2.logWarn(this, text);
    }

    @NonNull
    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }
} //TorrentInfo
