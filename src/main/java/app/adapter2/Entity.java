package app.adapter2;

/**
 * A saved thumbnail for a row: when run, the holder shows it if it still displays that id.
 */
public final class Entity implements Runnable {
    public final VideoViewHolder holder;
    public final long id;
    public final String path;

    public Entity(VideoViewHolder holder, long id, String path) {
        this.holder = holder;
        this.id = id;
        this.path = path;
    }

    @Override
    public final void run() {
        VideoViewHolder.handleThumbnailReady(holder, id, path);
    }
}
