/*
 * Robolectric tests that press buttons and switches on SettingsActivity, then check the result in
 * view backgrounds and visibility, in shared preferences, and in what MainActivity sends or shows
 * afterwards. Before each test, setUp starts the local server through GenerateTest. Two helpers
 * write the admobFullCount preference and read a view's ColorDrawable colour. Some state outlives
 * a single activity: preferences the settings screen writes, static fields of Utils, and
 * AppCompatDelegate's default night mode. So tests set and reset that state themselves; the
 * dark-mode test, for example, restores the night mode at its end.
 */
package com.pelvenor.sdbeautypicker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;

import com.pelvenor.sdbeautypicker.GenerateTest;
import com.pelvenor.sdbeautypicker.MainActivity;
import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;
import com.pelvenor.sdbeautypicker.stubs.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Set by setUp before every test from GenerateTest.startForGeneration. Only the first test
     * uses it, for its address and for the SD request body it recorded.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = GenerateTest.startForGeneration();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The same name serves as both the preferences file and the key. commit() writes the value
     * synchronously, so it is stored before the next activity is built and reads it.
     */
    private static void setCount(int count) {
        app().getSharedPreferences("admobFullCount", Context.MODE_PRIVATE).edit().putInt("admobFullCount", count).commit();
    }

    /**
     * Works only on a plain colour background: any other drawable makes the cast throw
     * ClassCastException. The tests therefore rely on the chosen buttons being painted with a
     * solid colour.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void ratioQualityAndPrivacyChosenOnTheScreenShapeTheNextPicture() throws Exception {
        setCount(150);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.landscape).performClick();
        settings.findViewById(R.id.lowQuality).performClick();
        settings.findViewById(R.id.privacySwitch).performClick();
        // A chosen button is marked by the yellow_500 background, which confirms the landscape
        // click took effect before the settings are used.
        assertEquals(app().getColor(R.color.yellow_500), background(settings.findViewById(R.id.landscape)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Assigned only after setup(), so anything the activity's start-up puts in this static
        // field is overwritten and the generate request goes to the local server.
        Utils.SECURE_DOMAIN = server.url();
        ((EditText) main.findViewById(R.id.etPrompt)).setText("red hat");
        main.findViewById(R.id.btnGenerate).performClick();
        ViewActivity view = GenerateTest.waitForPicture(shadowOf(main).getNextStartedActivity());
        // lastSdRequest holds the raw JSON body of the last txt2img or img2img post, so the chosen
        // settings can be read back from it.
        JSONObject request = new JSONObject(server.lastSdRequest);
        // Landscape with low quality is expected to give a 500 x 300 request with 20 steps, and a
        // layout width of 125 for the picture view on ViewActivity.
        assertEquals(500, request.getInt("width"));
        assertEquals(300, request.getInt("height"));
        assertEquals(20, request.getInt("steps"));
        assertEquals(125, view.findViewById(R.id.sd_image).getLayoutParams().width);
    }

    @Test
    public void negativeSwitchShowsTheNegativeFieldOnTheMainScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, main.get().findViewById(R.id.etNegativePrompt).getVisibility());
        // MainActivity is paused while the switch is flipped and resumed afterwards. The field
        // must therefore be shown again on resume; reading the setting only at creation would
        // leave it GONE.
        main.pause();
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.negativeSwitch).performClick();
        main.resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.etNegativePrompt).getVisibility());
    }

    @Test
    public void darkSwitchOffGivesTheLightThemeAtTheNextStart() {
        // without a launcher entry the switch saves the choice and does not end the process
        shadowOf(app().getPackageManager()).removeActivity(new ComponentName(app(), MainActivity.class));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.darkSwitch).performClick();
        // A new MainActivity stands for the next start. The night mode it applies is process-wide,
        // so the check reads it from AppCompatDelegate rather than from the activity.
        Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static and outlives this test, so it is set back to
        // follow-system for the tests that run after it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void unknownSavedValuesFallBackToPortraitAndMedium() {
        // Values the settings screen does not know. It must show portrait and medium as chosen and
        // also write those names back, as the last two assertions check.
        app().getSharedPreferences("ratios", Context.MODE_PRIVATE).edit().putString("ratios", "wide").commit();
        app().getSharedPreferences("quality", Context.MODE_PRIVATE).edit().putString("quality", "ultra").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(app().getColor(R.color.yellow_500), background(settings.findViewById(R.id.portrait)));
        assertEquals(app().getColor(R.color.yellow_500), background(settings.findViewById(R.id.mediumQuality)));
        assertEquals("portrait", app().getSharedPreferences("ratios", Context.MODE_PRIVATE).getString("ratios", null));
        assertEquals("medium", app().getSharedPreferences("quality", Context.MODE_PRIVATE).getString("quality", null));
    }

    @Test
    public void cfgRowAndAppButtonsWaitForTwoHundredOrPremium() {
        // One short of 200, so neither the cfg row nor the app buttons may show yet.
        setCount(199);
        SettingsActivity beginner = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, beginner.findViewById(R.id.cfgScaleSwitch).getVisibility());
        assertEquals(View.GONE, beginner.findViewById(R.id.appAnime).getVisibility());

        // isPremium is a static field, so it is set only around the premium activity. With 199
        // still saved, premium alone must show the cfg switch and hide videoWatch.
        Utils.isPremium = true;
        SettingsActivity premium = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, premium.findViewById(R.id.cfgScaleSwitch).getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.videoWatch).getVisibility());

        // Cleared again so that the count alone unlocks the third activity, and so later tests do
        // not start as premium.
        Utils.isPremium = false;
        setCount(200);
        SettingsActivity lover = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, lover.findViewById(R.id.titleCfgScale).getVisibility());
        // isShown also requires every ancestor to be visible, so it fails if appDraw is visible
        // inside a hidden container.
        assertTrue(lover.findViewById(R.id.appDraw).isShown());
    }
}
