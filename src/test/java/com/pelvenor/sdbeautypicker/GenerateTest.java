package com.pelvenor.sdbeautypicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelvenor.sdbeautypicker.stubs.LocalServer;
import com.pelvenor.sdbeautypicker.stubs.Start;
import com.pelvenor.sdbeautypicker.view.ViewActivity;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GenerateTest {
    private LocalServer server;
    private MainActivity main;

    /**
     * Starts the local server and resets what generation reads from earlier tests: unpaid, no
     * answer delay, no kept seed, the EURO style.
     */
    public static LocalServer startForGeneration() throws Exception {
        LocalServer server = Start.startServer();
        Utils.isPremium = false;
        Utils.delay = 0;
        Utils.mSeed = -1;
        Utils.setStyle(5);
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = startForGeneration();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Utils.SECURE_DOMAIN = server.url();
    }

    private String generate(String prompt) {
        ((EditText) main.findViewById(R.id.etPrompt)).setText(prompt);
        main.findViewById(R.id.btnGenerate).performClick();
        return main.getSharedPreferences("picker", Context.MODE_PRIVATE).getString("txt2imgPrompt", null);
    }

    /** Starts ViewActivity as the intent asks and waits until its request is answered. */
    public static ViewActivity waitForPicture(Intent intent) throws InterruptedException {
        ViewActivity view = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
        for (int i = 0; i < 200 && ViewActivity.isCallingAPI; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view;
    }

    @Test
    public void promptGivesAPictureFromTheServerThatIsCountedAndSaved() throws Exception {
        String prompt = generate("red hat");
        assertEquals(Utils.PROMPT_EURO + ",red hat, beautiful female", prompt);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("txt", intent.getStringExtra("cnMode"));

        ViewActivity view = waitForPicture(intent);
        Bitmap picture = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.sd_image)).getDrawable()).getBitmap();
        assertEquals(412, picture.getWidth());
        assertEquals(700, picture.getHeight());
        assertTrue(server.lastSdRequest.contains("red hat"));
        assertEquals(1, view.getSharedPreferences("admobFullCount", Context.MODE_PRIVATE).getInt("admobFullCount", 0));

        view.findViewById(R.id.buttonSave).performClick();
        File saved = new File(Utils.savedImage);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beautyPicker"), saved.getParentFile());
        assertTrue(saved.length() > 0);
    }

    @Test
    public void heartKeepsTheSeedForTheNextRequestAndReleasesIt() throws Exception {
        generate("red hat");
        ViewActivity view = waitForPicture(shadowOf(main).getNextStartedActivity());
        view.findViewById(R.id.buttonHeart).performClick();
        assertTrue(Utils.mSeed >= 0);
        assertEquals(Utils.mSeedTemp, Utils.mSeed);
        generate("red hat");
        waitForPicture(shadowOf(main).getNextStartedActivity());
        assertTrue(server.lastSdRequest.contains("\"seed\":" + Utils.mSeed));
        view.findViewById(R.id.buttonHeart).performClick();
        assertEquals(-1, Utils.mSeed);
    }

    @Test
    public void serverFailureShowsItsMessage() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Utils.SECURE_DOMAIN = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        generate("red hat");
        ViewActivity view = waitForPicture(shadowOf(main).getNextStartedActivity());
        assertFalse(((android.widget.TextView) view.findViewById(R.id.loadingText)).getText().toString().isEmpty());
        assertEquals(null, ((ImageView) view.findViewById(R.id.sd_image)).getDrawable());

        Utils.SECURE_DOMAIN = server.url() + "missing#";
        generate("red hat");
        view = waitForPicture(shadowOf(main).getNextStartedActivity());
        assertEquals("Response Code: 404", ((android.widget.TextView) view.findViewById(R.id.loadingText)).getText().toString());
    }

    @Test
    public void childWordsAreRemovedWithADialog() {
        main.getSharedPreferences("admobFullCount", Context.MODE_PRIVATE).edit().putInt("admobFullCount", 30).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String prompt = generate("girl,5 years old, little girl");
        assertFalse(prompt.contains("years old"));
        assertFalse(prompt.contains("little girl"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(main.getString(R.string.words_children_restrict), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void nonEnglishPromptFallsBackToItsAsciiWords() {
        String prompt = generate("red hat 빨간 모자");
        assertTrue(prompt.contains(",red hat"));
        assertFalse(prompt.contains("빨간"));

        Thread.currentThread().interrupt();
        generate("red hat 빨간 모자");
        assertEquals(main.getString(R.string.failed_translate), ShadowToast.getTextOfLatestToast());
        assertEquals(ViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cfgScaleWrapsThePromptByLevel() {
        SharedPreferences.Editor count = main.getSharedPreferences("admobFullCount", Context.MODE_PRIVATE).edit();
        main.getSharedPreferences("cfgscale", Context.MODE_PRIVATE).edit().putBoolean("cfgscale", true).commit();
        count.putInt("admobFullCount", 300).commit();
        assertTrue(generate("red hat").contains(",((red hat)),"));
        assertEquals("Lv.2", Utils.level);
        count.putInt("admobFullCount", 60000).commit();
        assertTrue(generate("red hat").contains(",(((((((red hat))))))),"));
        count.putInt("admobFullCount", 50).commit();
        assertTrue(generate("red hat").contains(",red hat,"));
    }

    @Test
    public void animeStylesGetNoBeautifulFemaleAndCheckedWordsFollow() {
        Utils.setStyle(20);
        main.getSharedPreferences("CheckBoxPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("checkbox_" + R.id.checkbox1, true).putBoolean("checkbox_" + R.id.checkbox51, true).commit();
        assertEquals(Utils.PROMPT_ANIM_NEW + ",red hat,Skirts,Big mouth,", generate("red hat"));
    }
}
