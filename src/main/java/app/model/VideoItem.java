package app.model;

/**
 * One row of the player's video list: what the list rows show (title, subtitle, size) and the
 * video file whose frame is the row's thumbnail.
 */
public class VideoItem {
    public final String title;
    public final String subtitle;
    public final long size;
    public final String path;

    public VideoItem(String title, String subtitle, long size, String path) {
        this.title = title;
        this.subtitle = subtitle;
        this.size = size;
        this.path = path;
    }
}
