// Stand-in for the Flutter host's activity (the Flutter engine is absent here): an Android activity
// with a messenger that, once created, asks its subclass to register its channels.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import messaging.Messenger;

public abstract class FlutterActivity extends Activity {
    public final Messenger messenger = new Messenger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flutter's own activity calls configureFlutterEngine with an engine instead.
        configureChannels(messenger);
    }

    protected void configureChannels(Messenger messenger) {
    }
}
