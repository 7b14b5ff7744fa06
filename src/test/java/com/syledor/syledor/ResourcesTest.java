package com.syledor.syledor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.syledor.syledor.app.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private static AppCompatActivity newActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        return controller.setup().get();
    }

    /** Every layout of src/main/res inflates, each in a fresh AppCompat activity (maps use a framework fragment id). */
    @Test
    public void everyLayoutInflates() throws Exception {
        String[] files = new File("src/main/res/layout").list();
        assertNotNull(files);
        Arrays.sort(files);
        for (String file : files) {
            String name = file.substring(0, file.indexOf('.'));
            int id = R.layout.class.getField(name).getInt(null);
            AppCompatActivity activity = newActivity();
            try {
                assertNotNull(name, activity.getLayoutInflater().inflate(id, new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
        }
    }

    @Test
    public void codeDependentResources() {
        AppCompatActivity activity = newActivity();
        View week = activity.getLayoutInflater().inflate(R.layout.fragment_schedule_week, null);
        assertTrue(week instanceof ListView);
        assertNotNull(BitmapFactory.decodeResource(activity.getResources(), R.drawable.car_vehicle_white));
        // the id the committed library R hard-codes names the same drawable here
        assertNotNull(activity.getDrawable(co.lanrinia.googleplaceautocomplete.R.drawable.ic_action_remove));
        assertTrue(String.format(activity.getString(R.string.price_short), 12.5).endsWith("12.50")
                || String.format(activity.getString(R.string.price_short), 12.5).endsWith("12,50"));
        for (String font : new String[]{"Regular", "Bold", "Italic", "BoldItalic"}) {
            assertNotNull(Typeface.createFromAsset(activity.getAssets(), "fonts/Lato-" + font + ".ttf"));
        }
    }
}
