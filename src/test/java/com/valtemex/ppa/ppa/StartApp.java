/*
 * Builds the launcher activity against the test server and renders it, then does the same for the
 * activity it started next, if any, and for a dialog still showing. show prints each visible text
 * through print's recursive walk, then measures the tree at a fixed 1080-pixel width, draws it
 * into a bitmap and saves that as a PNG named after the screen.
 */
package com.valtemex.ppa.ppa;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtemex.ppa.ppa.activity.SyncActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: opens the launcher activity as a new user would, follows the screen it hands
 * on to, prints the text each screen shows and writes PNG screenshots to target/screenshots/.
 * Run with `mvn test -Dtest=StartApp`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        // setup() drives the lifecycle through resume, so any activity this screen starts or
        // dialog it raises is already recorded.
        Activity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
        show(activity.getWindow().getDecorView().getRootView(), "launcher");
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // The class name from the intent is loaded and checked to be an Activity, so
            // Robolectric can build it with that same intent.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            show(activity.getWindow().getDecorView().getRootView(), type.getSimpleName());
        }
        // Only the most recent dialog is captured, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show(dialog.getWindow().getDecorView().getRootView(), "dialog");
        }
    }

    private static void show(View root, String name) throws Exception {
        System.out.println("== " + name + " ==");
        print(root);
        // Width is fixed at 1080 px and height may grow to at most 1920 px; the measured height
        // then sizes both the layout and the bitmap, so a short screen gives a short image.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(1080, root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(bitmap);
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children, so hidden text
        // never prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, keeping the output to what a user would read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
