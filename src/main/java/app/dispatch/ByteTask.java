/*
 * Defers one call to the static cd.a, passing the stored cd instance and byte; every run repeats
 * that call with the same values.
 */
package app.dispatch;

import com.inmobi.media.cd;

public final class ByteTask implements Runnable {
    public final cd byteHelper;

    public final byte value;

    public ByteTask(cd byteHelper, byte b) {
        this.byteHelper = byteHelper;
        this.value = b;
    }

    @Override
    public final void run() {
        cd.a(this.byteHelper, this.value);
    }
}
