/*
 * Replays an Android app start under Robolectric, which only records the intents an app starts.
 * start() builds the launcher MainActivity, then works in rounds: it moves the main looper's clock
 * on, creates and starts every service the app queued, and builds the next activity it queued,
 * stopping when none is left or after ten rounds. visibleTexts flattens a view tree into labelled
 * strings that other tests match against. The test draws the settled screen into a PNG and writes
 * its texts, and main runs that test through JUnitCore and exits with 0 or 1.
 */
package com.jalrolix.mocha.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would, with Robolectric as the host: the manifest's Application
 * (through HostApplication, which does the phone's part first) and its launcher activity, then
 * whatever activities and services the app starts, with the main looper's clock let run.
 * Run as a program it writes what the screen holds to target/launch/: screen.png and texts.txt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /** Launches the app and returns the activity on top once the app has settled. */
    public static Activity start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume; visible() attaches its
        // window so views are measured and laid out, which the screenshot needs for a non-zero
        // size.
        Activity top = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        // The shadow keeps the intents passed to startService and startActivity in queues instead
        // of acting on them; the loop below takes them out one by one.
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // Ten rounds bound a chain of screens that keep routing onward; at 3 s of looper time
        // each, that is at most 30 s of simulated clock.
        for (int round = 0; round < 10; round++) {
            // the splash waits 2 s before it routes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent service;
            // Every service queued so far is drained, each created and given one start command
            // with flags 0 and startId 1; intents those services queue in turn are picked up by
            // the same loop.
            while ((service = host.getNextStartedService()) != null) {
                // An implicit intent has no component, so no class can be built from it and it is
                // skipped.
                if (service.getComponent() == null) {
                    continue;
                }
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            Intent next = host.getNextStartedActivity();
            // Implicit activity intents, such as a permission request, are skipped the same way
            // until an explicit one or the end of the queue is reached.
            while (next != null && next.getComponent() == null) {
                next = host.getNextStartedActivity();
            }
            // No explicit activity started this round means the app has settled, and the last
            // built activity stays on top.
            if (next == null) {
                break;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // One activity is taken per round; any others the app queued wait for the next round's
            // getNextStartedActivity.
            top = Robolectric.buildActivity(type, next).setup().visible().get();
        }
        // A last idle runs whatever the final activity posted, without moving the clock on.
        shadowOf(Looper.getMainLooper()).idle();
        return top;
    }

    /** The texts that a person sees on the screen, top to bottom. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    /**
     * Walks the tree depth-first, parent before children, so entries come in tree order. A view
     * that is INVISIBLE or GONE cuts off its whole subtree. Each entry is the view's runtime class
     * simple name, a colon and its text, for example "TextView: Gosta" or "AppCompatButton:
     * Konversa", which is the form other tests compare against.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty input field still lists its
            // prompt; nothing is added when both are empty or the hint is null.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    @Test
    public void launchAndRecordTheScreen() throws Exception {
        Activity top = start();
        View root = top.getWindow().getDecorView();
        File out = new File("target/launch");
        out.mkdirs();
        // createBitmap rejects a zero width or height, so this relies on visible() having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // With GraphicsMode NATIVE, drawing on the canvas produces real pixels rather than a blank
        // bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            // PNG is lossless, so the quality argument has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // The charset is given so non-ASCII texts on the screen are written unchanged.
        try (PrintWriter texts = new PrintWriter(new File(out, "texts.txt"), "UTF-8")) {
            texts.println("screen: " + top.getClass().getName());
            for (String text : visibleTexts(root)) {
                texts.println(text);
            }
        }
    }

    public static void main(String[] args) {
        // Runs the test method outside a build tool; the traces of any failures go to standard
        // error.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful()
                ? "The app started; what its screen holds is in target/launch/screen.png and texts.txt"
                : "The start failed");
        // The exit status lets a script tell a failed start from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
