package app.channel;

import android.os.Handler;
import android.os.Looper;

/**
 * Maps a callback value to the channel result according to kind and always returns the unit value.
 */
public final class ResultMapper implements Z3.l_2 {
    public final int kind;
    public final A3.u_2 callback;

    public ResultMapper(int kind, A3.u_2 channelResult) {
        this.kind = kind;
        this.callback = channelResult;
    }

    @Override
    public final Object f(Object obj) {
        O3.i_2 unit = O3.i_2.a;
        A3.u_2 channelResult = this.callback;
        switch (this.kind) {
            case 0: {
                Boolean bool = (Boolean) obj;
                // Kind 0 calls the callback on whatever thread invokes f. The other kinds post to
                // the main thread.
                channelResult.c(bool);
                return unit;
            }
            case 1: {
                n3.d_2 result = (n3.d_2) obj;
                new Handler(Looper.getMainLooper()).post(new E2.l_2(27, channelResult, result));
                return unit;
            }
            default: {
                Exception exc = (Exception) obj;
                new Handler(Looper.getMainLooper()).post(new ErrorReportTask(exc, channelResult));
                return unit;
            }
        }
    }
}
