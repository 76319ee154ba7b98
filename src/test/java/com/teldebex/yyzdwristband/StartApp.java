/*
 * Builds the application through UserFixture's no-argument constructor, which drops statics kept
 * from earlier tests and waits until the stored settings row with key 1 exists. It then sets up
 * MainActivity and, if MainActivity asked to open another screen, builds that screen from the
 * recorded intent and uses it instead. Finally it prints the screen's class name and its visible
 * texts, and draws its decor view into a PNG.
 */
package com.teldebex.yyzdwristband;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldebex.yyzdwristband.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): the server stand-in on 127.0.0.1, the application, its launcher screen and
 * the screen that one opens; prints the texts on screen and saves it as target/start.png.
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MyApplocation app = new UserFixture().app;
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records the intent passed to startActivity during setup and does not
        // launch it; null means MainActivity opened nothing.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            // asSubclass throws ClassCastException if the named class is not an Activity; passing
            // the intent gives the new screen its extras.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // The condition is already true, so this only idles the main looper once, running work the
        // screens posted before their views are read.
        UserFixture.waitFor("screen", () -> true);
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        // The size comes from the decor view's last layout, and createBitmap rejects a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there;
        // PNG is lossless, so the quality 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children's texts are
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so an empty EditText with hint "Password"
            // prints "Password".
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
