/*
 * Runs as a plain Java program. main hands the start test to JUnitCore so the Robolectric runner
 * builds the emulated app, and start launches the launcher activity, replays each activity it
 * starts, then idles the main looper before reading the screen. The view tree walk prints visible
 * texts; the same view, or the latest showing dialog's window, is drawn into a bitmap and written
 * as a PNG under target.
 */
package com.teltario.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.lock.activity.Start;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start of the app outside a test: boots Robolectric (the host standing in for the phone) with
 * the app's own Application and manifest, taps the launcher icon (activity.Start), follows each
 * activity it starts, then prints what the screen shows and writes a PNG of it.
 * Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static void main(String[] args) {
        // Going through JUnit is what gets the RobolectricTestRunner to set up the Android
        // environment; calling start directly would not.
        Result result = new JUnitCore().run(Request.method(Launcher.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the test passed, and each failure's stack trace is printed
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Start.class);
        // setup drives the activity through create, start, post-create, resume and making it
        // visible.
        Activity activity = Robolectric.buildActivity(Start.class, intent).setup().get();
        System.out.println("started " + activity.getClass().getName());
        Intent next;
        // getNextStartedActivity removes the intent it returns, so the loop follows the chain of
        // started activities until none is pending, and activity ends as the last one.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("started " + type.getName());
        }
        // Idling runs everything posted to the main looper, such as dialogs shown after resume,
        // before the screen is read.
        ShadowLooper.idleMainLooper();

        System.out.println("window title: " + activity.getTitle());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = activity.getWindow().getDecorView();
        // A dialog found but no longer showing is ignored, and the activity window is printed
        // instead.
        if (dialog != null && dialog.isShowing()) {
            screen = dialog.getWindow().getDecorView();
            System.out.println("dialog:");
        }
        print(screen);

        // Bitmap.createBitmap rejects a zero size, so an unmeasured view still gets a 1 by 1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1),
                Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, which the target folder must exist
        // under.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void print(View view) {
        // Both GONE and INVISIBLE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and Button, itself a TextView, is marked so it can be told
        // from labels.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  [button] " : "  ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
