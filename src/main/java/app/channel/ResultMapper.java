package app.channel;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Maps a callback value to the channel result according to kind and always returns the unit value.
 */
public final class ResultMapper implements Function1 {
    public final int kind;
    public final A3.ChannelResult callback;

    public ResultMapper(int kind, A3.ChannelResult channelResult) {
        this.kind = kind;
        this.callback = channelResult;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        A3.ChannelResult channelResult = this.callback;
        switch (this.kind) {
            case 0: {
                Boolean bool = (Boolean) obj;
                // Kind 0 calls the callback on whatever thread calls invoke. The other kinds post to
                // the main thread.
                channelResult.success(bool);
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
