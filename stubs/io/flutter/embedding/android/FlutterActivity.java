// Stand-in for Flutter's embedding (the host the app runs in), not Flutter's code.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty in this stub; Flutter's FlutterActivity registers generated plugins here.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine onCreate built; the Dart side of a test sends its calls through it. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
