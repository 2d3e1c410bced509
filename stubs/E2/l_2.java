// Stand-in for the scanner plug-in's posted reply (the scanner plug-in is absent here): kind 27
// answers the reply with the barcodes of a scan result.
package E2;

import A3.ChannelResult;

public final class l_2 implements Runnable {
    public final int kind;
    public final ChannelResult reply;
    public final n3.d_2 result;

    public l_2(int kind, ChannelResult reply, n3.d_2 result) {
        this.kind = kind;
        this.reply = reply;
        this.result = result;
    }

    @Override
    public void run() {
        if (kind == 27) reply.success(result.barcodes);
    }
}
