/*
 * Drives the app from its first screen to the one it settles on. It builds NewMainActivity, then
 * repeatedly takes the intent the current screen started, builds that screen with it and drains
 * the main looper, until a screen starts nothing more. When an email is given, each sign-in screen
 * it reaches gets the account form filled in and submitted. The last screen's visible texts are
 * printed by a depth-first walk of its views, and the screen is laid out at 480×800 and drawn into
 * a PNG.
 */
package com.syledor.syledor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syledor.stubs.server.LocalServer;
import com.syledor.syledor.app.NewMainActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.app.authentication.IntroLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches NewMainActivity in Robolectric with the stand-ins and the local server
 * running, follows the screens it opens, prints the texts the last one shows and writes target/screen.png.
 * With -Dstart.email=... -Dstart.password=... it creates that account on the sign-in screen, as a member would.
 * Run it with: mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before any screen is built and stopped only after the screenshot has been
        // written.
        LocalServer server = LocalServer.start();
        // The default is empty, and an empty email skips the sign-up branch below, so no account
        // is created.
        String email = System.getProperty("start.email", "");
        Activity activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        // Drains posted work so that any screen NewMainActivity starts during setup is recorded
        // before the loop asks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // getNextStartedActivity consumes the recorded intent, so each started screen is built
        // once. The loop ends when the newest screen starts nothing after its looper is drained.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // The intent names its target only by class name, so the class is loaded and narrowed
            // to Activity before Robolectric can build it.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Built from the started intent so the new screen receives its extras.
            activity = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            if (activity instanceof IntroLoginActivity && !email.isEmpty()) {
                ((EditText) activity.findViewById(R.id.login_email)).setText(email);
                ((EditText) activity.findViewById(R.id.login_password)).setText(System.getProperty("start.password", ""));
                activity.findViewById(R.id.login_create_account).performClick();
                // Drained so that anything sign-up starts is seen by the loop's next check.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Measured and laid out at exactly the bitmap's 480×800, so the whole view fills the
        // image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // With the NATIVE graphics mode, drawing produces real pixels in the bitmap.
        root.draw(new Canvas(bitmap));
        // Relative path, resolved against the working directory; the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        server.stop();
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so a visible child under
        // a hidden parent is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their texts print; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
