/*
 * Five playback states, with one predicate each for buffering, done, none and paused, all compared
 * by ordinal; isActive is true for PLAYING and BUFFERING only.
 */
package app.player;

public enum PlaybackState {
    NONE,
    DONE,
    BUFFERING,
    PAUSED,
    PLAYING;
    public boolean isBuffering(){
        return this.ordinal() == BUFFERING.ordinal();
    }

    public boolean isDone(){
        return this.ordinal() == DONE.ordinal();
    }

    public boolean isNone(){
        return this.ordinal() == NONE.ordinal();
    }

    public boolean isPaused(){
        return this.ordinal() == PAUSED.ordinal();
    }

    public boolean isActive(){
        int ord = this.ordinal();
        if(ord != PLAYING.ordinal() && ord != BUFFERING.ordinal()){
            return false;
        }else{
            return true;
        }
    }
}
