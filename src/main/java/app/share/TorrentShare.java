/*
 * Shares a set of torrents through the Android share chooser. The static entry points keep only
 * torrent ids and a weak reference to the context, then run ShareTask, whose database transaction
 * calls share. collectLinks reloads each torrent and sorts it into a local file attachment or a
 * link. buildBody then renders both lists into an HTML body, a plain text body and a URI list, and
 * share packs them into a send-multiple intent. Torrents with mp3 or mp4 files become Base64
 * player links with campaign parameters, and other links are used as they are.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;

import app.base.AppResourceIds;

import app.ads.request.FileType;
import app.ads.request.Logger2;
import app.ads.request.Taggable;
import app.ads.request.PathUtil;
import app.ads.request.InfoHash;

import app.media2.BooleanResultTask;
import app.media2.FileEntry;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;

import app.util2.BatchWriter;

import core.NativeBridge;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class TorrentShare
    implements
        Taggable {

  /**
   * Null torrents are dropped when the ids are recorded, and each torrent is reloaded by id when
   * the task runs.
   */
  public static void shareTorrents(@Nullable Context context, @NonNull Collection<TorrentEntity> torrents) {
    TorrentShare share = new TorrentShare(context, torrents);
    new ShareTask(share)
      .execute(new Void[0]);
  }

  public static void shareTorrent(@Nullable Context context, @NonNull TorrentEntity torrent) {
    ArrayList<TorrentEntity> torrents = new ArrayList<>();
    torrents.add(torrent);
    shareTorrents(context, torrents);
  }

  @NonNull
  private final ArrayList<Long> torrentIds = new ArrayList<>();
  /**
   * Weak, so a pending task does not hold the context; share returns false once it has been
   * cleared.
   */
  private final WeakReference<Context> contextRef;

  private TorrentShare(@Nullable Context contextRef, @NonNull Collection<TorrentEntity> torrents) {
    this.contextRef = new WeakReference<>(contextRef);
    for (TorrentEntity torrent : torrents)
      if (torrent != null)
        this.torrentIds.add(Long.valueOf(torrent.getId()));
  }

  private void collectLinks(@NonNull Context context, @NonNull TorrentDatabase database, @NonNull ArrayList<ShareFile> shareFiles, @NonNull ArrayList<ShareLink> shareLinks) {
    // If this authority has no configured FileProvider, getUriForFile throws; the error is logged
    // and the torrent falls back to a link.
    final String fileProviderAuthority = context.getPackageName() + ".provider";
    for (long torrentId : torrentIds) {
      // Torrents deleted since the request come back null and are skipped.
      TorrentEntity torrent = database.torrentTable.findById(torrentId);
      if (torrent != null) {
        boolean hasMedia = hasMediaFile(database, torrent);
        String path = torrent.getUrl();
        boolean isUrl = PathUtil.isUrl(path);
        // True for URLs as well as magnet strings, so either one bypasses the local file branch.
        boolean isMagnet = isUrl || PathUtil.isMagnet(path);
        boolean isLocal = false;
        if (!hasMedia && !isMagnet)
          if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
              try {
                Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, file);
                ShareFile shareFile = new ShareFile(torrent, uri);
                isLocal = true;
                shareFiles.add(shareFile);
              } catch (Exception e) {
                logError(e);
              }
            } else {
              logInfo("the torrent " + path + " could not be shared (was not found locally)");
            }
          }
        // Reached for media torrents, URL or magnet paths, empty paths, missing files and
        // FileProvider failures.
        if (!isLocal) {
          InfoHash infoHash = torrent.getHash();
          if (hasMedia) {
            // A media torrent keeps a URL path; otherwise the native magnet link replaces it, with
            // a bare btih magnet from the hash when that is null.
            if (!isUrl)
              path = NativeBridge.getMagnetLink(infoHash);
            if (path == null)
              path = "magnet:?xt=urn:btih:" + infoHash;
            String[] chunks = path.split("&");
            int count = chunks.length;
            StringBuilder buffer = new StringBuilder();
            buffer.append(chunks[0]);
            // drops plain trackers, keeping websocket trackers and all other parameters
            for (int ia = 1; ia < count; ia++) {
              path = chunks[ia];
              String[] argument = path.split("=");
              boolean isKept = true;
              // Chunks that do not split into exactly two parts on '=' are kept unchanged.
              if (argument.length == 2) {
                String name = argument[0];
                if (name.equals("tr")) {
                  name = argument[1];
                  if (!name.startsWith("wss:") && !name.startsWith("ws:"))
                    isKept = false;
                }
              }
              if (isKept) {
                buffer.append("&");
                buffer.append(path);
              }
            }
            path = buffer.toString();
          } else if (!isMagnet) {
            path = NativeBridge.getMagnetLink(infoHash);
            if (path == null)
              path = "magnet:?xt=urn:btih:" + infoHash;
          }
          // hasMedia becomes useBase64, which selects the player-link format in buildBody.
          ShareLink shareLink = new ShareLink(torrent, path, hasMedia);
          shareLinks.add(shareLink);
        }}
    }
  }

  private void buildBody(@NonNull Context context, @NonNull ArrayList<ShareFile> shareFiles, @NonNull ArrayList<ShareLink> shareLinks, @NonNull StringBuilder htmlBuffer, @NonNull StringBuilder textBuffer, @NonNull ArrayList<Uri> uris) {
    String description = context.getString(AppResourceIds.mediaAppName);
    // Two passes, so all media links come before plain links in both bodies.
    boolean[] useBase64Values = new boolean[] { true, false };
    htmlBuffer.append("<HTML><BODY>\n<P><H1>\n");
    htmlBuffer.append(description);
    htmlBuffer.append("</H1>\n</P>\n");
    textBuffer.append(description);
    textBuffer.append("\n\n");
    for (boolean useBase64 : useBase64Values) {
      for (ShareLink shareLink : shareLinks)
        if (shareLink.useBase64 == useBase64) {
          String name = shareLink.torrent.getName();
          // Media links are Base64 encoded and wrapped in the player address with the campaign
          // parameters. Other links are used as they are.
          String url = shareLink.useBase64
                  ? BatchWriter.encode(shareLink.url.getBytes())
                  : shareLink.url;
          if (useBase64)
            url = "https://player.example/player?m=" + url + campaignParams;
          // Each link is an H2 anchor in the HTML body and a name line plus a url line in the text
          // body.
          htmlBuffer.append("<P><H2><A href='");
          htmlBuffer.append(url);
          htmlBuffer.append("'>");
          htmlBuffer.append(name);
          htmlBuffer.append("</A></H2></P>\n");
          textBuffer.append(name);
          textBuffer.append("\n");
          textBuffer.append(url);
          textBuffer.append("\n\n");
        }
    }
    htmlBuffer.append("<P></P>");
    textBuffer.append("\n\n");
    for (ShareFile shareFile : shareFiles) {
      // True whenever the content URI has a last path segment; the value is not compared with the
      // torrent name.
      boolean isNameMismatched = !TextUtils.isEmpty(shareFile.fileName);
      String name = shareFile.torrent.getName();
      htmlBuffer.append("<H2>");
      htmlBuffer.append(name);
      if (isNameMismatched) {
        htmlBuffer.append(" (");
        htmlBuffer.append(shareFile.fileName);
        htmlBuffer.append(")");
      }
      htmlBuffer.append("<BR/></H2>\n");
      textBuffer.append(name);
      if (isNameMismatched) {
        textBuffer.append(" (");
        textBuffer.append(shareFile.fileName);
        textBuffer.append(")");
      }
      textBuffer.append("\n");
      // Every local file URI is collected here in listing order, later sent as EXTRA_STREAM.
      uris.add(shareFile.uri);
    }
    htmlBuffer.append("</BODY>\n</HTML>\n");
  }

  private boolean hasMediaFile(@NonNull TorrentDatabase database, @NonNull TorrentEntity torrent) {
    // Returns true at the first file with an mp3 or mp4 extension; ids with no entry are skipped,
    // and a torrent without files gives false.
    for (Long fileId : database.fileTable.getFileIds(torrent.getId())) {
      long id = fileId;
      FileEntry fileEntry = database.fileTable.findById(id);
      if (fileEntry != null) {
        String extension = FileType.getExtension(fileEntry.getFileName());
        if (!"mp3".equals(extension) && !"mp4".equals(extension))
          continue;
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true only when the chooser starts; false when the context is gone, no ids were kept,
   * nothing was collected, or launching throws.
   */
  private boolean share(@NonNull TorrentDatabase database) {
    Context context = contextRef.get();
    if (context != null && !torrentIds.isEmpty()) {
      ArrayList<ShareFile> shareFiles = new ArrayList<>();
      ArrayList<ShareLink> shareLinks = new ArrayList<>();
      collectLinks(context, database, shareFiles, shareLinks);
      if (!shareFiles.isEmpty() || !shareLinks.isEmpty()) {
        StringBuilder htmlBuffer = new StringBuilder();
        StringBuilder textBuffer = new StringBuilder();
        ArrayList<Uri> uris = new ArrayList<>();
        buildBody(context, shareFiles, shareLinks, htmlBuffer, textBuffer, uris);
        Intent intent = new Intent();
        String text = context.getString(AppResourceIds.mediaMagnet);
        String html = htmlBuffer.toString();
        intent.putExtra(Intent.EXTRA_TEXT, textBuffer.toString());
        // The HTML extra carries the markup.
        // EXTRA_TEXT carries the plain version.
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        intent.setType("text/html");
        if (!uris.isEmpty()) {
          // Read permission is granted only when files are attached, so receivers can open the
          // content URIs.
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Set even when there are no attachments, so the intent is always a multiple send.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, text);
        intent.putExtra(Intent.EXTRA_TITLE, text);
        try {
          // A failure to start is logged and falls through to the final false.
          startContextActivity(context, Intent.createChooser(intent, context.getText(AppResourceIds.mediaCopy)));
          return true;
        } catch (Exception e) {
          logError(e);
        }
      } else {
        return false;
      }
    }
    return false;
  }

  public void logInfo(String message) {
    Logger2.logDebug(this, message);
  }

  public void logError(Throwable throwable) {
    Logger2.logWarnThrowable(this, throwable);
  }

  /**
   * fileName is the URI's last path segment and may be null, which buildBody treats as empty.
   */
  private static class ShareFile {

    final Uri uri;
    final String fileName;

    final TorrentEntity torrent;

    ShareFile(TorrentEntity torrent, Uri uri1) {
      this.fileName = uri1.getLastPathSegment();
      this.torrent = torrent;
      this.uri = uri1;
    }
  }

  /**
   * useBase64 is true for torrents with media files and selects the encoded player link.
   */
  private static class ShareLink {

    final String url;
    final boolean useBase64;

    final TorrentEntity torrent;

    ShareLink(TorrentEntity torrent, String url, boolean useBase64) {
      this.url = url;
      this.useBase64 = useBase64;
      this.torrent = torrent;
    }
  }

  private static class ShareTask
      extends BooleanResultTask<TorrentShare>
      implements Taggable {

    protected ShareTask(@NonNull TorrentShare owner) {
      super(owner);
    }

    @Override
    protected boolean shouldNotify(@NonNull Boolean result) {
      // A false result logs a warning before the base class decides whether to notify.
      if (!result)
        reportEmpty("nothing was shared");
      return super.shouldNotify(result);
    }

    @Override
    @Nullable
    protected Boolean runInTransaction(@NonNull TorrentDatabase database) {
      TorrentShare owner = ownerRef.get();
      // If the owner can no longer be reached, the result is false and the warning is logged.
      return owner != null && owner.share(database);
    }

    public void reportEmpty(String message) {
      Logger2.logWarn(this, message);
    }

    @Override
    public String tag() {
      return Logger2.tagOf(this);
    }
  }

  private static final String sourceTag = "bittorrent".charAt(0) + "ta";
  /**
   * Appended after the encoded media link in buildBody.
   */
  private static final String campaignParams = "&utm_campaign=share&utm_source=" + sourceTag;

  /**
   * Logs a fixed marker line, then starts the activity only when the intent is not null.
   */
  public static void startContextActivity(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if (intent == null)
      return;
    context.startActivity(intent);
  }

  @Override
  public String tag() {
    return Logger2.tagOf(this);
  }
}
