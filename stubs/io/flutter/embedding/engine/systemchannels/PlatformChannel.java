// Stand-in for the Flutter host's platform channel (the Flutter engine is absent here): the method channel it calls the UI on.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.MethodChannel;

public final class PlatformChannel {
    public final MethodChannel channel;

    public PlatformChannel(MethodChannel channel) {
        this.channel = channel;
    }
}
