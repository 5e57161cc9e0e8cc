/*
 * Carries result codes and bundles from one process back to another. writeToParcel exposes a local
 * ReceiverStub binder, and the copy that CREATOR rebuilds wraps a proxy for that binder. Calling
 * send on the copy goes through the binder to ReceiverStub.send in the writing process, which runs
 * onResult there, posted to handler when one is set.
 */
package app.ipc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import android.support.v4.os.IResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Parcelable receiver of result codes and bundles, delivered through a binder
 * when it has been passed across processes.
 */
@SuppressLint("BanParcelableUsage")
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class RemoteResultReceiver implements Parcelable {
    final Handler handler;
    final boolean useHandler;
    IResultReceiver binder;
    class ReceiverStub extends IResultReceiver.Stub {
        @Override
        public void send(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                onResult(resultCode, resultData);
            }
        }
    }
    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            onResult(resultCode, resultData);
        }
    }
    /**
     * Instances built from a parcel have no handler and useHandler false, so their send() always
     * goes through the binder.
     */
    RemoteResultReceiver(Parcel in) {
        useHandler = false;
        handler = null;
        binder = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

    /**
     * Does nothing by default; subclasses override it to handle results in the process that wrote
     * the receiver.
     */
    protected void onResult(int resultCode, Bundle resultData) {
    }

    public void send(int resultCode, Bundle resultData) {
        if (useHandler) {
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                onResult(resultCode, resultData);
            }
        } else {
            if (binder != null) {
                try {
                   // A RemoteException, such as when the receiving process has died, is swallowed
                   // and the result is lost.
                   binder.send(resultCode, resultData);
                }  catch (RemoteException ignored) {
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // Synchronized so that concurrent parcelling creates only one stub; once it exists, the
        // same binder is written every time.
        synchronized (this) {
            if (binder == null) {
                binder = new ReceiverStub();
            }

            parcel.writeStrongBinder(binder.asBinder());
        }
    }

    public static final Parcelable.Creator<RemoteResultReceiver> CREATOR
            = new Parcelable.Creator<RemoteResultReceiver>() {

        @Override
        public RemoteResultReceiver createFromParcel(Parcel parcel) {
            return new RemoteResultReceiver(parcel);
        }

        @Override
        public RemoteResultReceiver[] newArray(int i) {
            return new RemoteResultReceiver[i];
        }
    };
}
