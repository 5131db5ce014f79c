/*
 * Stand-in for the Flutter engine's FlutterShellArgs: the engine's command-line switches.
 */
package io.flutter.embedding.engine;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FlutterShellArgs {
    private final List<String> args;

    public FlutterShellArgs(List<String> args) {
        this.args = new ArrayList<>(args);
    }

    /** The switches an Intent carries in its "flutter_shell_args" string-array extra. */
    public static FlutterShellArgs fromIntent(Intent intent) {
        String[] given = intent.getStringArrayExtra("flutter_shell_args");
        return new FlutterShellArgs(given == null ? new ArrayList<>() : Arrays.asList(given));
    }

    public void add(String arg) {
        args.add(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
