// Stand-in for the Flutter host's platform channel holder (the Flutter engine is absent here).
package embedding;

import messaging.Callback;

public final class FlutterContext {
    public final Callback channel;

    public FlutterContext(Callback channel) {
        this.channel = channel;
    }
}
