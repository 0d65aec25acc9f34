/*
 * Runs the Launcher test class through JUnitCore from main, prints each failure's trace, and exits
 * with 0 on success or 1 otherwise. Launcher builds the app's launcher intent, starts it with
 * AppDriver.start, prints the velvetor.ws property and the activity's class, then walks the
 * window's view tree and prints the visible text.
 */
package cl.velvetor.velvetor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under its host, Robolectric: the manifest's launcher activity, with velvetor.ws
 * pointing at the web service (give -Dvelvetor.ws=... on the mvn line), and prints what the screen
 * shows. Not a test: Surefire does not pick it up.
 */
public class Start {

    public static void main(String[] args) {
        // Going through JUnitCore lets the RobolectricTestRunner named on Launcher set up the
        // Android environment before launch runs.
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        // The exit code tells a calling script whether every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {
        @Test
        public void launch() throws Exception {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity screen = AppDriver.start(intent);
            // "(default)" is printed only as a label when the property is unset.
            System.out.println("velvetor.ws = " + System.getProperty("velvetor.ws", "(default)"));
            System.out.println("== " + screen.getClass().getName() + " ==");
            print(screen.getWindow().getDecorView());
        }

        private static void print(View v) {
            // The return comes before the child walk, so a hidden view's whole subtree is skipped.
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                // Empty text with a hint prints the hint in brackets: an empty EditText with hint
                // "Nombre" prints "EditText: [Nombre]". Empty text with no hint prints as an empty
                // string.
                String text = tv.getText().length() > 0 || tv.getHint() == null ? tv.getText().toString() : "[" + tv.getHint() + "]";
                System.out.println(v.getClass().getSimpleName() + ": " + text);
            }
            if (v instanceof ViewGroup) {
                // Children are visited depth first, in index order.
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
