/*
 * Opens MainActivity on a media store holding three videos, lets its loading finish, draws the
 * window at 1080x1920 to target/screen.png and prints every visible non-empty text in tree order.
 * main() runs the same test through JUnitCore, exiting 0 on success and 1 otherwise, so it can
 * also be started without Maven.
 */
package com.pribenia.cast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribenia.cast.activity.MainActivity;
import com.pribenia.cast.explorer.common.TestMediaStore;
import com.pribenia.cast.explorer.video.VideoLoader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a person would see it: the launcher activity on a device with a few videos,
 * drawn to target/screen.png, with the texts it shows printed. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With no permanent menu key the action bar draws its overflow button, as on most phones,
        // so the picture shows it.
        org.robolectric.shadows.ShadowViewConfiguration.setHasPermanentMenuKey(false);
        TestMediaStore store = TestMediaStore.install();
        // Durations are in milliseconds: 5400000 is 90 minutes, 754000 is 12 min 34 s and 3600000
        // is one hour.
        store.add(VideoLoader.CONTENT_URI, "/sdcard/Movies/Holiday 2016.mp4", 5400000);
        store.add(VideoLoader.CONTENT_URI, "/sdcard/Movies/Birthday party.mkv", 754000);
        store.add(VideoLoader.CONTENT_URI, "/sdcard/Download/Lecture.avi", 3600000);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = controller.get();
        // Twenty rounds of 100 ms real sleep followed by running the main looper give background
        // loading time to post its results before drawing.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // Exact specs fix the size at 1080x1920 whatever the emulated display is, so the bitmap
        // matches the laid-out view.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png.getAbsolutePath() + "; it shows:");
        printTexts(root);
    }

    /**
     * Depth-first walk; isShown() drops texts inside hidden parents, so only what would appear on
     * screen is printed.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
