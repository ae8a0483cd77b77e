/*
 * Attaches a CH340 and a CH344, both with permission, and then starts the app's launcher activity
 * under Robolectric. It prints every visible non-empty text of the window and saves a PNG of it.
 * The attach calls come first, so both devices are present when the activity starts. collectText
 * walks the view tree depth first, so the printed lines follow the order of the views.
 */
package cn.zenmerel.ch34xuartdemo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInChip;

/**
 * The app's start as Robolectric hosts it, with the stand-in CH340 and CH344 attached: the launcher
 * activity from the manifest, whose screen text goes to standard output and whose screenshot goes
 * to target/app-start.png. It is the start, not a test (the README's start command runs it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInChip.ch340().attach(true);
        StandInChip.ch344().attach(true);
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives the manifest's launcher entry. asSubclass throws
        // ClassCastException if that entry names a class that is not an Activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs the lifecycle up to resumed, and visible() attaches the window so the decor
        // view is laid out. createBitmap below needs a width and height above zero.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        View screen = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        System.out.println("Screen of " + launcher.getName() + ":\n" + text);

        // The class's NATIVE graphics mode is what lets draw() put real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException. PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/app-start.png");
    }

    private static void collectText(View view, StringBuilder text) {
        // A hidden or gone view is skipped together with all its children, so only text that is on
        // screen is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so each non-empty one also adds an
        // indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
