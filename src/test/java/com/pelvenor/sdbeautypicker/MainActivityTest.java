/*
 * Drives MainActivity under Robolectric against a local stub server, checking the style carousel,
 * the word-selection dialog, saved prompts, the help tab, the backup-link flow and the double-back
 * exit. setUp starts the stub server and clears the static link and premium fields in Utils. Each
 * test then builds the activity through start(), which also points Utils.SECURE_DOMAIN at the
 * server and drains the main looper. Some values live in static Utils fields and shared
 * preferences, so tests that call start() twice rely on state carried from the first activity into
 * the second.
 */
package com.pelvenor.sdbeautypicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.pelvenor.sdbeautypicker.stubs.LocalServer;
import com.pelvenor.sdbeautypicker.stubs.Start;
import com.pelvenor.sdbeautypicker.view.WebActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Stub server started fresh for each test; start() reads its url() and the link test writes
     * its backupLinks before starting.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.startServer();
        // These Utils fields are static, so without this reset a link or premium flag set by one
        // test would carry into the next and change which dialogs and buttons appear.
        Utils.backupLink = "";
        Utils.webLink = "";
        Utils.isPremium = false;
    }

    /**
     * Builds, creates and resumes a MainActivity, then runs every task queued on the main looper
     * so startup callbacks have finished before any assertion.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The assignment comes after setup(), so onCreate still sees the earlier SECURE_DOMAIN
        // value; only later requests reach the stub server.
        Utils.SECURE_DOMAIN = server.url();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startShowsMainScreenWithStyleCarousel() {
        MainActivity activity = start();
        RecyclerView carousel = activity.findViewById(R.id.recyclerView);
        // The carousel must hold exactly 45 styles, so adding or removing a style means changing
        // this number.
        assertEquals(45, carousel.getAdapter().getItemCount());
        assertTrue(activity.findViewById(R.id.bottom_navigation).isShown());
        // Starting the activity must have initialised at least one FirebaseApp.
        assertFalse(FirebaseApp.getApps(activity).isEmpty());
    }

    @Test
    public void pickingAStyleSetsItAndTheNextStartScrollsToIt() {
        RecyclerView carousel = start().findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition returns only a holder that is laid out, so the test
        // scrolls first and idles to let the layout pass place item 20.
        carousel.scrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idle();
        carousel.findViewHolderForAdapterPosition(20).itemView.performClick();
        // Item 20 must select the AnimeNew style and its prompt constant.
        assertEquals(Utils.PROMPT_ANIM_NEW, Utils.P_PROMPT);
        assertEquals("AnimeNew", Utils.mStyle);

        // A second activity in the same test must open with item 20 as the first visible item,
        // which shows that the choice survives beyond the first activity's views.
        RecyclerView next = start().findViewById(R.id.recyclerView);
        LinearLayoutManager layout = (LinearLayoutManager) next.getLayoutManager();
        assertEquals(20, layout.findFirstVisibleItemPosition());
    }

    @Test
    public void wordDialogSavesTicksCountsThemAndUnchecksAll() {
        MainActivity activity = start();
        Button select = activity.findViewById(R.id.btnSelectWord);
        select.performClick();
        // getLatestDialog gives the dialog the button just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // a beginner (count < 50, not premium) gets checkbox6 ticked and locked
        CheckBox box6 = dialog.findViewById(R.id.checkbox6);
        assertTrue(box6.isChecked());
        assertFalse(box6.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.checkbox1)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.checkbox51)).setChecked(true);
        // Closing saves the ticks, and idling lets the button label refresh. The count is 3: the
        // locked checkbox6 plus checkbox1 and checkbox51.
        dialog.findViewById(R.id.closeDialogButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Select words : 3", select.getText().toString());

        // Reopening must show checkbox51 still ticked, which proves the close button saved it.
        select.performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox51)).isChecked());
        // Uncheck-all also resets the age label in the same dialog to 20.
        dialog.findViewById(R.id.uncheckDialogButton).performClick();
        assertEquals("Age : 20", ((TextView) dialog.findViewById(R.id.ageValue)).getText().toString());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is dismissed without the close button, yet the count is 0. So uncheck-all
        // clears even the locked checkbox6, and the label follows.
        assertEquals(0, activity.countCheckedBox());
        assertEquals("Select words : 0", select.getText().toString());
    }

    @Test
    public void savedPromptsAreRestoredAndClearingEmptiesThemAndTheirSavedCopies() {
        // Preferences are written with commit() before start() so onCreate can restore them: the
        // flag in the negative file and both prompt texts in the picker file.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("negative", Context.MODE_PRIVATE).edit().putBoolean("negative", true).commit();
        app.getSharedPreferences("picker", Context.MODE_PRIVATE).edit()
                .putString("originalPrompt", "red hat").putString("originalNegativePrompt", "blur").commit();
        MainActivity activity = start();
        EditText prompt = activity.findViewById(R.id.etPrompt);
        EditText negative = activity.findViewById(R.id.etNegativePrompt);
        assertEquals("red hat", prompt.getText().toString());
        assertEquals("blur", negative.getText().toString());
        // Called directly with a null View, so the test relies on the method not using its
        // argument.
        activity.onDeletePrompt(null);
        activity.findViewById(R.id.trashNegative).performClick();
        assertEquals("", prompt.getText().toString());
        assertEquals("", negative.getText().toString());
        // A new activity also shows empty fields, so clearing removed the saved copies and not
        // just the visible text.
        MainActivity next = start();
        assertEquals("", ((EditText) next.findViewById(R.id.etPrompt)).getText().toString());
        assertEquals("", ((EditText) next.findViewById(R.id.etNegativePrompt)).getText().toString());
    }

    @Test
    public void helpTabTogglesGuideAndVersionAndGuideTapHidesThem() {
        MainActivity activity = start();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        View info = activity.findViewById(R.id.info);
        TextView version = activity.findViewById(R.id.versionName);
        // Each selection of the help tab toggles the guide. The first shows it with the version
        // label, the second hides it, and the third shows it again before the info2 tap hides
        // both.
        nav.setSelectedItemId(R.id.tab_help);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("Version 1.56", version.getText().toString());
        assertEquals(View.VISIBLE, version.getVisibility());
        nav.setSelectedItemId(R.id.tab_help);
        assertEquals(View.GONE, info.getVisibility());
        nav.setSelectedItemId(R.id.tab_help);
        activity.findViewById(R.id.info2).performClick();
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(View.GONE, version.getVisibility());
    }

    @Test
    public void backupLinksShowTheLinkDialogAndWebPageOnce() throws Exception {
        // Two newline-separated lines are served; the first must end up in Utils.backupLink.
        server.backupLinks = "market://details?id=com.example.next\nhttps://example.org/next\n";
        MainActivity activity = start();
        // The link file is fetched off the main thread, so the test polls up to 100 times at 20
        // ms, about two seconds, for webLink to be filled.
        for (int i = 0; i < 100 && Utils.webLink.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("market://details?id=com.example.next", Utils.backupLink);
        ((EditText) activity.findViewById(R.id.etPrompt)).setText("red hat");
        // With a prompt entered, Generate first shows the link dialog, and its yes button starts
        // an activity whose data is the backup link.
        activity.findViewById(R.id.btnGenerate).performClick();
        Dialog link = ShadowDialog.getLatestDialog();
        assertNotNull(link.findViewById(R.id.textViewYes));
        link.findViewById(R.id.textViewYes).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Utils.backupLink, store.getDataString());
        List<String> started = new ArrayList<>();
        // Drains every remaining started intent; one of them must target WebActivity.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.contains(WebActivity.class.getName()));

        // Clearing the dialog record lets the second press prove that no dialog appears. Only one
        // activity follows, and it is not WebActivity, so the dialog and the web page each appear
        // once.
        ShadowDialog.reset();
        activity.findViewById(R.id.btnGenerate).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(WebActivity.class.getName().equals(shadowOf(activity).getNextStartedActivity().getComponent().getClassName()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedLinkFileLeavesNoLinks() throws Exception {
        // Points the link URL at a file the stub server does not serve. After a fixed 300 ms wait,
        // both link fields must still be empty as setUp left them.
        Utils.URL_FEATURE_BACKUP_APP = server.url() + "info/missing.txt";
        start();
        Thread.sleep(300);
        assertEquals("", Utils.backupLink);
        assertEquals("", Utils.webLink);
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity activity = start();
        // The first back press only shows the exit_click_again toast; the second finishes the
        // activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.exit_click_again), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
