// Stand-in for the scanner plug-in's posted reply (the scanner plug-in is absent here): kind 27
// answers the reply with the barcodes of a scan result.
package scanner;

import reply.ChannelResult;

public final class ScanReplyTask implements Runnable {
    public final int kind;
    public final ChannelResult reply;
    public final ScanResult result;

    public ScanReplyTask(int kind, ChannelResult reply, ScanResult result) {
        this.kind = kind;
        this.reply = reply;
        this.result = result;
    }

    @Override
    public void run() {
        if (kind == 27) reply.success(result.barcodes);
    }
}
