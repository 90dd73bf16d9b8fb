/*
 * Stand-in for ResultReceiver of Google's Android support library, which the package registries
 * here do not serve. It hands on to the platform's android.os.ResultReceiver, which also carries
 * it across processes.
 */
package android.support.v4.os;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {

    private final android.os.ResultReceiver mReceiver;

    /**
     * @param handler the handler that onReceiveResult runs on, or null to run it on the sender's
     *                thread.
     */
    public ResultReceiver(Handler handler) {
        mReceiver = new android.os.ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        };
    }

    private ResultReceiver(android.os.ResultReceiver receiver) {
        mReceiver = receiver;
    }

    public void send(int resultCode, Bundle resultData) {
        mReceiver.send(resultCode, resultData);
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the platform receiver's binder, unlike the library class, which writes its own
        // receiver interface, so only this class or android.os.ResultReceiver reads it back.
        mReceiver.writeToParcel(out, flags);
    }

    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
        @Override
        public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(android.os.ResultReceiver.CREATOR.createFromParcel(in));
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
}
