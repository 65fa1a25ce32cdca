/*
 * Tests the image screen. setUp adds two 4 KB images with zero duration to TestMediaStore and
 * opens the screen through CastScreen. The tests cover casting a tapped image, the slideshow
 * dialog moving through the images on the looper clock until it is stopped, the slideshow button
 * hiding and coming back on nested scrolls, search, and the column count on a narrow screen.
 * shownUntilPlaying waits for a named image to be playing before it reads the content id.
 */
package com.pribenia.cast.explorer.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.pribenia.cast.R;
import com.pribenia.cast.dialog.SlideShowDialogFragment;
import com.pribenia.cast.explorer.common.CastScreen;
import com.pribenia.cast.explorer.common.TestMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CastScreen screen;

    @Before
    public void setUp() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        for (String name : new String[]{"Beach.jpg", "Holiday.png"}) {
            File file = tmp.newFile(name);
            Files.write(file.toPath(), new byte[4096]);
            store.add(ImageLoader.CONTENT_URI, file.getPath(), 0);
        }
        screen = new CastScreen(R.id.action_images);
        screen.assertRows(2);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    /**
     * First waits, within CastScreen.until's limit and ignoring its result, for media whose id
     * ends with the name to be PLAYING. Then playing() asserts PLAYING and the content id is
     * returned.
     */
    private String shownUntilPlaying(String name) {
        CastScreen.until(() -> {
            MediaInfo m = screen.client().getMediaInfo();
            return m != null && m.getContentId().endsWith(name)
                    && screen.client().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
        });
        return screen.playing().getContentId();
    }

    @Test
    public void aTappedImageIsShownOnTheTv() {
        screen.connect();
        // The test expects row 1 to be Holiday.png, the second file added.
        screen.tap(1);

        MediaInfo media = screen.playing();
        assertEquals("http://127.0.0.1:1239/Holiday.png", media.getContentId());
        assertEquals("image/png", media.getContentType());
    }

    @Test
    public void theSlideshowShowsEachImageInTurnUntilStopped() {
        screen.connect();
        // Starting the slideshow must show SlideShowDialogFragment, which is found by its TAG in
        // the support fragment manager.
        screen.activity.findViewById(R.id.slide_show_btn).performClick();
        CastScreen.idle();
        DialogFragment dialog = (DialogFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag(SlideShowDialogFragment.TAG);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("http://127.0.0.1:1239/Beach.jpg", shownUntilPlaying("Beach.jpg"));

        // Moving the clock 5 s forward must bring on the next image, so the test expects each
        // slide to last no more than 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("http://127.0.0.1:1239/Holiday.png", shownUntilPlaying("Holiday.png"));

        // After Stop, 10 more seconds of clock time must leave the dialog fragment removed and the
        // device still showing the last image.
        dialog.getDialog().findViewById(R.id.slide_show_stop_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(dialog.isAdded());
        assertEquals("http://127.0.0.1:1239/Holiday.png", screen.playing().getContentId());
    }

    /** The coordinator asks the button's behavior, as it does when its list scrolls (design 28's typed calls). */
    @Test
    public void theSlideshowButtonHidesWhileScrollingDownAndReturnsOnScrollUp() {
        View button = screen.activity.findViewById(R.id.slide_show_btn);
        CoordinatorLayout coordinator = (CoordinatorLayout) button.getParent();
        RecyclerView list = screen.list();
        assertEquals(View.VISIBLE, button.getVisibility());

        // The coordinator must accept a vertical touch scroll that starts at the list.
        assertTrue(coordinator.onStartNestedScroll(list, list, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH));
        coordinator.onNestedScrollAccepted(list, list, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        // A dy of 40 scrolls down. After 1 s of looper time, so that posted work runs, the button
        // must no longer be VISIBLE.
        coordinator.onNestedScroll(list, 0, 40, 0, 0, ViewCompat.TYPE_TOUCH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, button.getVisibility());

        // A dy of -40 scrolls up and must make the button VISIBLE again.
        coordinator.onNestedScroll(list, 0, -40, 0, 0, ViewCompat.TYPE_TOUCH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void searchKeepsTheImagesWhoseNameHoldsTheText() {
        // "holi" must match Holiday.png despite the case difference, and must not match Beach.jpg.
        screen.search("holi");
        screen.assertRows(1);
    }

    @Test
    @Config(qualifiers = "w120dp")
    public void aPaneNarrowerThanOneTileShowsTheImagesInOneColumn() {
        assertEquals(1, ((StaggeredGridLayoutManager) screen.list().getLayoutManager()).getSpanCount());
    }
}
