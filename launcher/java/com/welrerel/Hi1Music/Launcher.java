/*
 * The program's entry point: it runs the Start class through JUnit so the app loads inside
 * Robolectric's Android sandbox. A local StandInServer serves the app on port 8765 for the length
 * of the run. Start sets Host up, opens the launcher activity and pumps until quiet, then prints
 * the screen description and the PNG path.
 */
package com.welrerel.Hi1Music;

import android.app.Activity;
import com.welrerel.stubs.StandInServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: with the stand-in server on localhost:8765, opens the launcher activity under
 * Robolectric with Host running its services, prints what the screen shows and saves target/screen.png.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        // Started before the run so the app can reach it from its first pump.
        StandInServer server = StandInServer.start(8765);
        Result result;
        try {
            result = new JUnitCore().run(Start.class);
        } finally {
            // Stopped in finally, even if JUnit itself throws.
            server.stop();
        }
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        // Exit code 1 on any failure, after the failures' traces are printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The hosted start, run by main through JUnit. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Start {
        @Test
        public void start() throws Exception {
            Host.setUp();
            Activity activity = Host.start().get();
            // A run still busy after 10 s is reported but still described and saved.
            if (!Host.pump(10000)) {
                System.out.println("(still busy after 10 s)");
            }
            System.out.println(Host.describe(activity));
            System.out.println("screen: " + Host.savePng(activity, new File("target/screen.png")).getAbsolutePath());
        }
    }
}
