/*
 * Checks the gallery tab of MainActivity. With the media-image permission granted, GalleryActivity
 * opens and lists saved pictures in a grid with a count. Without it, a permission request and a
 * settings toast appear instead. setUp starts the stub server and one MainActivity. Each
 * openGalleryTab call builds a new GalleryActivity from the intent that the tab started, so it
 * rereads storage.
 */
package com.pelvenor.sdbeautypicker.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvenor.sdbeautypicker.MainActivity;
import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;
import com.pelvenor.sdbeautypicker.stubs.LocalServer;
import com.pelvenor.sdbeautypicker.stubs.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private LocalServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Start.startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Builds the gallery from the next intent MainActivity started; without the permission, that
     * intent is the permission request, so callers grant it first.
     */
    private GalleryActivity openGalleryTab() {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_gallery);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    @Test
    public void savedPictureShowsInTheGridWithItsCount() {
        // Grants READ_MEDIA_IMAGES before the tab is selected; otherwise the tab requests the
        // permission instead of opening the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        GalleryActivity empty = openGalleryTab();
        // With nothing saved yet the info message shows and the count reads 0.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.infoGallery).getVisibility());
        assertEquals("0", ((TextView) empty.findViewById(R.id.countPictures)).getText().toString());

        // Saves a 412x700 bitmap; the path left in Utils.savedImage must be the first item of the
        // newly built gallery's grid.
        Utils.saveBitmapToExternalStorage(main, Bitmap.createBitmap(412, 700, Bitmap.Config.ARGB_8888), "picker_1.jpg");
        GalleryActivity gallery = openGalleryTab();
        assertEquals("1", ((TextView) gallery.findViewById(R.id.countPictures)).getText().toString());
        assertEquals(View.GONE, gallery.findViewById(R.id.infoGallery).getVisibility());
        GridView grid = gallery.findViewById(R.id.gridview);
        assertEquals(Utils.savedImage, grid.getAdapter().getItem(0));
    }

    @Test
    public void deniedPermissionIsRequestedAndNoGalleryOpens() {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_gallery);
        // The request is recorded as a started activity with the REQUEST_PERMISSIONS action. No
        // gallery intent follows it, and the toast points the user to the app settings.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Settings -> Apps -> AI Beauty -> Permissions -> Allow permissions.", ShadowToast.getTextOfLatestToast());
    }
}
