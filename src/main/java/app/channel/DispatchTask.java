package app.channel;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.example.vupen_vpn.MainActivity;

/**
 * One runnable for several jobs chosen by kind. target, argument and callback are cast per kind,
 * so they must match the chosen kind or run throws ClassCastException.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final int number;
    public final Object callback;

    public DispatchTask(Object obj, Object obj2, int i9, Object obj3, int kind) {
        this.kind = kind;
        this.target = obj;
        this.argument = obj2;
        this.number = i9;
        this.callback = obj3;
    }

    @Override
    public final void run() {
        boolean z9;
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                String str = (String) this.argument;
                A3.ChannelResult channelResult = (A3.ChannelResult) this.callback;
                // The measured delay is posted as is, including negative values.
                int iMeasureCoreDelay = mainActivity.measureCoreDelay(str, this.number);
                new Handler(Looper.getMainLooper()).post(new DispatchTask2(iMeasureCoreDelay, channelResult));
                return;
            }
            case 1: {
                MainActivity mainActivity2 = (MainActivity) this.target;
                String str2 = (String) this.argument;
                A3.ChannelResult channelResult2 = (A3.ChannelResult) this.callback;
                // A non-negative delay counts as success. Any negative value is reported as false.
                if (mainActivity2.measureCoreDelay(str2, this.number) >= 0) {
                    z9 = true;
                } else {
                    z9 = false;
                }
                new Handler(Looper.getMainLooper()).post(new FlagTask(channelResult2, z9, 0));
                return;
            }
            default: {
                k1.i_2 scheduler = (k1.i_2) this.target;
                e1.i_2 request = (e1.i_2) this.argument;
                int i9 = this.number;
                Runnable runnable = (Runnable) this.callback;
                m1.c_2 guard = scheduler.f;
                try {
                    l1.d_2 clock = scheduler.c;
                    ((l1.h) guard).i(new A3.e(19, clock));
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) scheduler.a.getSystemService("connectivity")).getActiveNetworkInfo();
                    // Without a connected active network, the request is not run now. It is handed
                    // to the guard together with the same number.
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        scheduler.a(request, i9);
                    } else {
                        ((l1.h) guard).i(new k1.f_2(scheduler, request, i9));
                    }
                } catch (m1.a_2 unused) {
                    // On m1.a_2 the number passed on is one higher than the one received.
                    scheduler.d.a(request, i9 + 1, false);
                } finally {
                    // Runs in finally, so it fires whether the request runs, is deferred, or
                    // throws.
                    runnable.run();
                }
                return;
            }
        }
    }
}
