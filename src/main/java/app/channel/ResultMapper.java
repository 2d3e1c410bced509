/*
 * Adapts an asynchronous outcome into a reply on callback, with kind deciding the argument's type.
 * Kind 0 takes a Boolean, kind 1 a ScanResult passed on through ScanReplyTask kind 27, and any
 * other kind an Exception reported through ErrorReportTask. invoke always returns Unit.
 */
package app.channel;

import reply.ChannelResult;
import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import scanner.ScanReplyTask;
import scanner.ScanResult;

public final class ResultMapper implements Function1 {
    public final int kind;
    public final ChannelResult callback;

    public ResultMapper(int kind, ChannelResult channelResult) {
        this.kind = kind;
        this.callback = channelResult;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        ChannelResult channelResult = this.callback;
        switch (this.kind) {
            case 0: {
                // A Boolean is passed to success as is, including a null reference.
                Boolean bool = (Boolean) obj;
                // Kind 0 calls the callback on whatever thread calls invoke. The other kinds post to
                // the main thread.
                channelResult.success(bool);
                return unit;
            }
            case 1: {
                ScanResult result = (ScanResult) obj;
                new Handler(Looper.getMainLooper()).post(new ScanReplyTask(27, channelResult, result));
                return unit;
            }
            default: {
                // The argument must match the kind; for example, a Boolean passed to an error
                // mapper throws ClassCastException here.
                Exception exc = (Exception) obj;
                new Handler(Looper.getMainLooper()).post(new ErrorReportTask(exc, channelResult));
                return unit;
            }
        }
    }
}
