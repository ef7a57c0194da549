/*
 * Exercises the path from sketch to picture. MainActivity opens DrawingActivity, a touch stroke
 * and the generate dialog send an img2img request to the stub server, and ViewActivity shows the
 * result. GenerateTest supplies the generation server and waitForPicture. ViewActivity.mBitmap and
 * inpaintBitmap are static fields that carry the background and the painted layer into
 * ViewActivity, so tests fill them before generating. The inpaint box and mask from Sketch, and
 * the output size from SdApiHelper, are also checked on their own using red-circle layers.
 */
package com.pelvenor.sdbeautypicker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.pelvenor.sdbeautypicker.GenerateTest;
import com.pelvenor.sdbeautypicker.MainActivity;
import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;
import com.pelvenor.sdbeautypicker.dto.Sketch;
import com.pelvenor.sdbeautypicker.stubs.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Starts the generation stub server and points requests at it.
        server = GenerateTest.startForGeneration();
        Utils.SECURE_DOMAIN = server.url();
    }

    /**
     * Returns a transparent ARGB bitmap with one filled red circle, used as the painted layer in
     * the Sketch tests.
     */
    private static Bitmap paintedLayer(int width, int height, float x, float y, float radius) {
        Bitmap paint = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(paint).drawCircle(x, y, radius, red);
        return paint;
    }

    /**
     * Opens ViewActivity for the given mode with the prompt red hat and waits for generation.
     * Returns the shown bitmap, or null when the image view has no drawable.
     */
    private static Bitmap shownPicture(String cnMode) throws InterruptedException {
        ViewActivity view = GenerateTest.waitForPicture(new Intent().putExtra("cnMode", cnMode).putExtra("prompt", "red hat"));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) view.findViewById(R.id.sd_image)).getDrawable();
        return shown == null ? null : shown.getBitmap();
    }

    @Test
    public void drawingAStrokeAndSendingGivesAPicture() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Utils.SECURE_DOMAIN = server.url();
        main.findViewById(R.id.btnGenerateImg).performClick();
        Intent toDrawing = shadowOf(main).getNextStartedActivity();
        // The button must pass sketchId -2; the default of 0 would fail if the extra were missing.
        assertEquals(-2, toDrawing.getIntExtra("sketchId", 0));

        DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class, toDrawing).setup().get();
        View surface = drawing.findViewById(R.id.drawing_view);
        // A down, move and up sequence with one timestamp draws a single stroke from (100,100) to
        // (160,170).
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, 160, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 160, 170, 0));
        drawing.findViewById(R.id.fab_stable_diffusion).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt must end with beautiful female, and the mode spinner is set to index 4, which
        // the intent below must report as inpaintNoise.
        assertTrue(((EditText) dialog.findViewById(R.id.sd_prompt)).getText().toString().endsWith("beautiful female"));
        ((Spinner) dialog.findViewById(R.id.sd_mode_selection)).setSelection(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the posted work that starts ViewActivity and fills the static bitmaps.
        shadowOf(Looper.getMainLooper()).idle();

        Intent toView = shadowOf(drawing).getNextStartedActivity();
        assertEquals("inpaintNoise", toView.getStringExtra("cnMode"));
        // The background must be Utils.RATIO_WIDTH wide and the painted layer non-empty, and the
        // request sent to the server must contain a mask field.
        assertEquals(Utils.RATIO_WIDTH, ViewActivity.mBitmap.getWidth());
        assertTrue(!Utils.isEmptyBitmap(ViewActivity.inpaintBitmap));
        assertNotNull(shownPicture("inpaintNoise"));
        assertTrue(server.lastSdRequest.contains("\"mask\""));
    }

    @Test
    public void everyListedModeGivesAPicture() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each cnmode_options entry must produce a picture. The statics are refilled on every pass
        // so each mode starts from the same 412x700 background and circle.
        for (String mode : activity.getResources().getStringArray(R.array.cnmode_options)) {
            ViewActivity.mBitmap = Bitmap.createBitmap(412, 700, Bitmap.Config.ARGB_8888);
            ViewActivity.inpaintBitmap = paintedLayer(412, 700, 200, 300, 30);
            assertNotNull(mode, shownPicture(mode));
        }
    }

    @Test
    public void inpaintBoxSurroundsThePaintInTheRequestShapeInsideThePicture() {
        Bitmap background = Bitmap.createBitmap(412, 700, Bitmap.Config.ARGB_8888);
        // A circle of radius 30 at (200,300) spans 170 to 230 and 270 to 330, and the box must
        // contain it. Its width times 512 over its height, rounded, must also be a multiple of 64.
        RectF middle = new Sketch("", "", background, paintedLayer(412, 700, 200, 300, 30)).getRectInpaint(512);
        assertTrue(middle.contains(170, 270, 230, 330));
        assertEquals(0, Math.round(middle.width() * 512 / middle.height()) % 64);

        // A radius-40 circle at (405,5) spills past the top and right edges. The box stays inside
        // the 412x700 picture but still covers the visible part from 370 to 412 and 0 to 40.
        RectF corner = new Sketch("", "", background, paintedLayer(412, 700, 405, 5, 40)).getRectInpaint(512);
        assertTrue(corner.left >= 0 && corner.top >= 0 && corner.right <= 412 && corner.bottom <= 700);
        assertTrue(corner.contains(370, 0, 412, 40));

        // With nothing painted the box is the whole picture.
        RectF none = new Sketch("", "", background, Bitmap.createBitmap(412, 700, Bitmap.Config.ARGB_8888)).getRectInpaint(512);
        assertEquals(new RectF(0, 0, 412, 700), none);
    }

    @Test
    public void inpaintMaskIsWhiteOverAndAroundThePaintAndBlackElsewhere() {
        Bitmap background = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // For a radius-10 circle at (50,50), the mask is white at the centre and still white 16
        // pixels down, so the paint is widened. It is black 25 pixels down and in the far corner.
        Bitmap mask = Sketch.getInpaintMaskFromPaint(new Sketch("", "", background, paintedLayer(100, 100, 50, 50, 10)));
        assertEquals(Color.WHITE, mask.getPixel(50, 50));
        assertEquals(Color.WHITE, mask.getPixel(50, 66));
        assertEquals(Color.BLACK, mask.getPixel(50, 75));
        assertEquals(Color.BLACK, mask.getPixel(5, 5));
    }

    @Test
    public void img2imgSizeFollowsTheQualitySetting() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second constructor argument is null; the test calls only the JSON builders.
        SdApiHelper helper = new SdApiHelper(activity, null);
        Sketch sketch = new Sketch("red hat", "", Bitmap.createBitmap(412, 700, Bitmap.Config.ARGB_8888), paintedLayer(412, 700, 200, 300, 30));
        // Quality is read from the preference on each call. Low with portrait gives 300x500, and
        // super with landscape gives 796x504.
        activity.getSharedPreferences("quality", Context.MODE_PRIVATE).edit().putString("quality", "low").commit();
        JSONObject low = helper.getControlnetImg2imgJSON(helper.getSdCnParm("scribble"), sketch, "portrait");
        assertEquals(300, low.getInt("width"));
        assertEquals(500, low.getInt("height"));
        activity.getSharedPreferences("quality", Context.MODE_PRIVATE).edit().putString("quality", "super").commit();
        JSONObject superSize = helper.getControlnetImg2imgJSON(helper.getSdCnParm("scribble"), sketch, "landscape");
        assertEquals(796, superSize.getInt("width"));
        assertEquals(504, superSize.getInt("height"));
    }
}
