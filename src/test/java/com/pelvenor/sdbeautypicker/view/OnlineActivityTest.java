/*
 * Checks the online gallery. The tab in MainActivity appears only above a count held in the
 * admobFullCount preference. OnlineActivity loads thumbnails from the stub server, and
 * FullImageActivity shows one and saves it. The extra load buttons depend on that count or on
 * Utils.isPremium. Loading runs off the main thread, so waitUntil polls while advancing the main
 * looper.
 */
package com.pelvenor.sdbeautypicker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvenor.sdbeautypicker.MainActivity;
import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;
import com.pelvenor.sdbeautypicker.stubs.LocalServer;
import com.pelvenor.sdbeautypicker.stubs.Start;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineActivityTest {
    @Before
    public void setUp() throws Exception {
        Start.startServer();
        Utils.isPremium = false;
    }

    /**
     * commit() writes synchronously, so the value is in place before the next activity is built
     * and reads it.
     */
    private static void setCount(int count) {
        RuntimeEnvironment.getApplication().getSharedPreferences("admobFullCount", Context.MODE_PRIVATE)
                .edit().putInt("admobFullCount", count).commit();
    }

    /**
     * Polls up to 200 times, sleeping 25 ms for background threads and advancing the main looper
     * by 20 ms so posted callbacks run. It returns the final check, so false means about five
     * seconds passed without success.
     */
    private static boolean waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return done.getAsBoolean();
    }

    @Test
    public void galleryPicturesLoadFromTheServerAndOneIsSaved() throws Exception {
        setCount(20);
        // Seeds a different count so the wait below can see OnlineActivity replace it with
        // LocalServer.GALLERY_COUNT.
        Utils.numberOfPictures = 77;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        assertTrue(tabs.getMenu().findItem(R.id.tab_online).isVisible());
        tabs.setSelectedItemId(R.id.tab_online);
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(waitUntil(() -> Utils.numberOfPictures == LocalServer.GALLERY_COUNT));

        online.findViewById(R.id.btnLoadPictures).performClick();
        GridView grid = online.findViewById(R.id.grid);
        assertEquals(LocalServer.GALLERY_COUNT, grid.getAdapter().getCount());
        // The first cell counts as loaded only once it holds a bitmap wider than 100 pixels, as
        // loaded() requires.
        assertTrue(waitUntil(() -> grid.getChildCount() > 0 && loaded(((ImageView) grid.getChildAt(0)).getDrawable())));

        // Clicking the second cell passes its position, 1, as the id; the full image must then
        // load at 96 pixels wide.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent intent = shadowOf(online).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("id", -1));
        FullImageActivity full = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        ImageView image = full.findViewById(R.id.image);
        assertTrue(waitUntil(() -> image.getDrawable() != null));
        assertEquals(96, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Saving needs the media permission. The file must land in a beautyPicker folder, and the
        // save button hides afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        full.findViewById(R.id.buttonSave).performClick();
        assertEquals("beautyPicker", new File(Utils.savedImage).getParentFile().getName());
        assertEquals(View.GONE, full.findViewById(R.id.buttonSave).getVisibility());
    }

    /**
     * True only for a bitmap drawable wider than 100 pixels, so smaller or non-bitmap drawables do
     * not count.
     */
    private static boolean loaded(Drawable drawable) {
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() > 100;
    }

    @Test
    public void onlineTabWaitsForMoreThanFifteenAndButtonsTwoToTenForFiftyOrPremium() {
        // A count of 15 keeps the online tab hidden.
        setCount(15);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.tab_online).isVisible());

        // At 49 only the first load button shows. At 50 the ten-picture button appears, and
        // premium shows the two-picture button even with a count of 0.
        setCount(49);
        OnlineActivity beginner = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        assertEquals(View.VISIBLE, beginner.findViewById(R.id.btnLoadPictures).getVisibility());
        assertEquals(View.GONE, beginner.findViewById(R.id.btnLoadPictures2).getVisibility());
        assertEquals(View.GONE, beginner.findViewById(R.id.btnLoadPictures10).getVisibility());

        setCount(50);
        OnlineActivity fan = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        assertEquals(View.VISIBLE, fan.findViewById(R.id.btnLoadPictures10).getVisibility());

        setCount(0);
        Utils.isPremium = true;
        OnlineActivity premium = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        assertEquals(View.VISIBLE, premium.findViewById(R.id.btnLoadPictures2).getVisibility());
    }
}
