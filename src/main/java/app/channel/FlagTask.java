package app.channel;

import E2.E_2;

import K1.G5;

import s.B_2;

/**
 * Applies a boolean to a target chosen by kind: it either delivers the value to a channel result
 * or updates a state object.
 */
public final class FlagTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public FlagTask(Object obj, boolean z9, int i9) {
        this.kind = i9;
        this.target = obj;
        this.flag = z9;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                A3.ChannelResult channelResult = (A3.ChannelResult) this.target;
                boolean z9 = this.flag;
                channelResult.success(Boolean.valueOf(z9));
                break;
            case 1:
                B_2 b_2 = (B_2) this.target;
                if ((b_2.z0 = this.flag) && (b_2.W == s.x_2.PENDING_OPEN || b_2.W == s.x_2.OPENING_WITH_ERROR)) {
                    b_2.I(false);
                }
                break;
            default:
                y.c_2 control = (y.c_2) this.target;
                boolean z10 = this.flag;
                // Nothing happens when the flag is unchanged, so repeated posts are harmless.
                if (control.a != z10) {
                    control.a = z10;
                    if (z10) {
                        // Pending work under b runs once on activation, and b is cleared so it
                        // does not run again.
                        if (control.b) {
                            s.m_2 camera = control.c;
                            I.i_2.d(G5.a(new s.f_2(camera, 0))).a(new s3.g_2(4, control), control.d);
                            control.b = false;
                        }
                    } else {
                        E_2 e_2 = new E_2("The camera control has became inactive.");
                        W.h completer = control.g;
                        // On deactivation a pending completer is failed and cleared, so it is
                        // completed at most once.
                        if (completer != null) {
                            completer.b(e_2);
                            control.g = null;
                        }
                    }
                }
                break;
        }
    }
}
