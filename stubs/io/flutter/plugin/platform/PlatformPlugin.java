// Stand-in for the Flutter host's platform plugin (the Flutter engine is absent here): it holds the
// platform channel, and its listener of system UI visibility changes holds the plugin.
package io.flutter.plugin.platform;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public final class PlatformPlugin {
    public final PlatformChannel platformChannel;

    public PlatformPlugin(PlatformChannel platformChannel) {
        this.platformChannel = platformChannel;
    }

    public static final class SystemUiListener {
        public final PlatformPlugin plugin;

        public SystemUiListener(PlatformPlugin plugin) {
            this.plugin = plugin;
        }
    }
}
