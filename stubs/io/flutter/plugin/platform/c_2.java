// Stand-in for the Flutter host's platform plugin (the Flutter engine is absent here): it holds the
// platform channel's context.
package io.flutter.plugin.platform;

public final class c_2 {
    public final Holder b;

    public c_2(Object channelContext) {
        this.b = new Holder(channelContext);
    }

    public static final class Holder {
        public final Object d;

        public Holder(Object d) {
            this.d = d;
        }
    }
}
