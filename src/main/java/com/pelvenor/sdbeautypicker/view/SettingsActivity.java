/*
 * Shows the settings screen and saves each choice as soon as it is made. onCreate reads every
 * stored value, then marks the matching tile or switch. Below a counter threshold it also hides
 * the video and app buttons and the prompt-effect switch. The turn* methods both highlight a tile
 * and write its value, so they serve to restore state at start and as the core of the click
 * handlers, which add a toast. Each setting has its own SharedPreferences file, and its key equals
 * the file name. The dark-mode switch saves its flag and then relaunches the whole app.
 */
package com.pelvenor.sdbeautypicker.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Ratio store. It must be assigned in onCreate before any turn* ratio method runs, because
     * those methods write through this field without reopening it.
     */
    private SharedPreferences sharedPreferencesRatio;
    /**
     * Quality store. The same rule applies: onCreate opens it before calling turnHigh, turnLow,
     * turnSuper or turnMedium.
     */
    private SharedPreferences sharedPreferencesQuality;
    private SharedPreferences sharedPreferencesPrivacy;
    private SharedPreferences sharedPreferencesNegative;
    private SharedPreferences sharedPreferencesDark;
    private SharedPreferences sharedPreferencesCfgScale;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // For premium users only the look of the four quality tiles changes (red text, orange
        // icons); nothing here enables or disables them.
        if(Utils.isPremium) {
            TextView textViewS = findViewById(R.id.textSuper);
            ImageView imageS = findViewById(R.id.superQuality);
            textViewS.setTextColor(Color.RED);
            imageS.setImageResource(R.drawable.ic_starorange);
            TextView textViewH = findViewById(R.id.textHigh);
            ImageView imageH = findViewById(R.id.highQuality);
            textViewH.setTextColor(Color.RED);
            imageH.setImageResource(R.drawable.ic_highorange);
            TextView textViewM = findViewById(R.id.textMedium);
            ImageView imageM = findViewById(R.id.mediumQuality);
            textViewM.setTextColor(Color.RED);
            imageM.setImageResource(R.drawable.ic_mediumorange);
            TextView textViewL = findViewById(R.id.textLow);
            ImageView imageLow = findViewById(R.id.lowQuality);
            textViewL.setTextColor(Color.RED);
            imageLow.setImageResource(R.drawable.ic_loworange);
        }

        Button buttonShare = findViewById(R.id.appshare);
        buttonShare.setText(String.format("App %s", getText(R.string.app_share)));
        /* Ratios */
        sharedPreferencesRatio = getSharedPreferences(Utils.SPRatio, Context.MODE_PRIVATE);
        // Any stored value other than landscape or square, including the portrait default, reaches
        // turnPortrait. That method writes portrait back, so an unknown value is replaced the
        // first time the screen opens.
        String spr = sharedPreferencesRatio.getString(Utils.SPRatio, "portrait");
        if (Utils.DBG) Log.d("sdbeautypicker", "onCreate: ratio " + spr);

        if (spr.equals("landscape")) {
            turnLandscape();
        } else if (spr.equals("square")) {
            turnSquare();
        } else
        {
            turnPortrait();
        }


        // Get AdmobFullCount from SP
        SharedPreferences sharedPreferencesAdmobFullCount = getSharedPreferences(Utils.SPAdmobFullCount, Context.MODE_PRIVATE);
        // The counter has its own store and reads 0 when it was never written. With that default
        // the buttons stay hidden whenever Utils.IS_LOVER is positive.
        int ADMOB_FULL_COUNT = sharedPreferencesAdmobFullCount.getInt(Utils.SPAdmobFullCount, 0);

        int MAX_FULL_COUNT = Utils.IS_LOVER;
        // Example: a counter of 2 against a threshold of 3 hides the video button and both app
        // buttons. At 3 or more they keep whatever visibility the layout gives them.
        if (ADMOB_FULL_COUNT < MAX_FULL_COUNT) {
            // Set Visibility false
            ImageButton imageWatchVideo = findViewById(R.id.videoWatch);
            ImageButton imageWatchApp1 = findViewById(R.id.appAnime);
            ImageButton imageWatchApp2 = findViewById(R.id.appDraw);
            imageWatchVideo.setVisibility(View.GONE);
            imageWatchApp1.setVisibility(View.GONE);
            imageWatchApp2.setVisibility(View.GONE);
            if(Utils.DBG)
                Log.d("sdbeautypicker", "Hide watch video because sp = " + ADMOB_FULL_COUNT);
        }

        // The prompt-effect switch uses the same threshold, but premium users always see it. A
        // hidden switch is still loaded with its stored value further down.
        if (ADMOB_FULL_COUNT < MAX_FULL_COUNT && !Utils.isPremium) {
            // Set Visibility false
            TextView textViewCfgScale = findViewById(R.id.titleCfgScale);
            SwitchCompat switchCompatCfgScale = findViewById(R.id.cfgScaleSwitch);
            textViewCfgScale.setVisibility(View.GONE);
            switchCompatCfgScale.setVisibility(View.GONE);
            if(Utils.DBG)
                Log.d("sdbeautypicker", "Hide prompt effect because sp = " + ADMOB_FULL_COUNT);
        }

        TextView textViewLevel = findViewById(R.id.textLevel);
        textViewLevel.setText(Utils.level);

        /* Quality */
        sharedPreferencesQuality = getSharedPreferences(Utils.SPQuality, Context.MODE_PRIVATE);
        // Unknown quality values fall through to turnMedium, which writes medium back into the
        // store.
        String spq = sharedPreferencesQuality.getString(Utils.SPQuality, "medium");
        if (Utils.DBG) Log.d("sdbeautypicker", "onCreate: quality " + spq);
        if (spq.equals("high")) {
            turnHigh();
        } else if (spq.equals("low")) {
            turnLow();
        } else if (spq.equals("super")) {
            turnSuper();
        } else
        {
            turnMedium();
        }

        /* SW Privacy */
        sharedPreferencesPrivacy = getSharedPreferences("privacy", Context.MODE_PRIVATE);
        boolean spPrivacy = sharedPreferencesPrivacy.getBoolean("privacy", false);
        if (Utils.DBG)
            Log.d("sdbeautypicker", "onCreate: SPPrivacy " + spPrivacy);
        SwitchCompat switchCompat = findViewById(R.id.privacySwitch);
        switchCompat.setChecked(spPrivacy);


        /* SW negativePrompt */
        sharedPreferencesNegative = getSharedPreferences(Utils.SPNegative, Context.MODE_PRIVATE);
        boolean spNegative = sharedPreferencesNegative.getBoolean(Utils.SPNegative, false);
        if (Utils.DBG) Log.d("sdbeautypicker", "onCreate: SPNegative " + spNegative);
        SwitchCompat switchCompatNegative = findViewById(R.id.negativeSwitch);
        switchCompatNegative.setChecked(spNegative);

        /* SW Dark Mode */
        sharedPreferencesDark = getSharedPreferences(Utils.SPDark, Context.MODE_PRIVATE);
        // Dark mode is the only switch that defaults to on when nothing is stored. onDarkSwitch
        // reads it with the same default.
        boolean spDark = sharedPreferencesDark.getBoolean(Utils.SPDark, true);
        if (Utils.DBG)
            Log.d("sdbeautypicker", "onCreate: SPDark " + spDark);
        SwitchCompat switchCompatDark = findViewById(R.id.darkSwitch);
        switchCompatDark.setChecked(spDark);


        /* SW CfgScale */
        sharedPreferencesCfgScale = getSharedPreferences(Utils.SPCfgScale, Context.MODE_PRIVATE);
        boolean spCfgScale = sharedPreferencesCfgScale.getBoolean(Utils.SPCfgScale, false);
        if (Utils.DBG)
            Log.d("sdbeautypicker", "onCreate: SPCfgScale " + spCfgScale);
        SwitchCompat switchCompatCfgScale = findViewById(R.id.cfgScaleSwitch);
        switchCompatCfgScale.setChecked(spCfgScale);
    }

    /*  Portrait *******************************************************************************/
    public void onPortrait(View view) {
        // Saves and highlights through turnPortrait, then confirms with a toast built from two
        // localised strings.
        turnPortrait();
        Toast.makeText(this, getText(R.string.portrait) + " " + getText(R.string.selected), Toast.LENGTH_SHORT).show();
    }

    /**
     * Exactly one ratio tile ends up yellow and the other two pink. Each ratio method repaints all
     * three, so the previous highlight is cleared whichever tile was marked before.
     */
    private void turnPortrait() {
        findViewById(R.id.portrait).setBackgroundColor(getColor(R.color.yellow_500));
        findViewById(R.id.landscape).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.square).setBackgroundColor(getColor(R.color.pink_200));

        // apply() updates the in-memory value at once and writes to disk in the background, so the
        // call does not wait for the write.
        SharedPreferences.Editor editor = sharedPreferencesRatio.edit();
        editor.putString(Utils.SPRatio, "portrait");
        editor.apply();
        if (Utils.DBG) Log.d("sdbeautypicker", "onPortrait");
    }

    /*  Square *******************************************************************************/

    public void onSquare(View view) {
        // The state change comes first and the toast after, as in every tile handler.
        turnSquare();
        Toast.makeText(this, getText(R.string.square) + " " + getText(R.string.selected), Toast.LENGTH_SHORT).show();
    }

    private void turnSquare() {
        findViewById(R.id.portrait).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.landscape).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.square).setBackgroundColor(getColor(R.color.yellow_500));

        SharedPreferences.Editor editor = sharedPreferencesRatio.edit();
        editor.putString(Utils.SPRatio, "square");
        editor.apply();
        if (Utils.DBG) Log.d("sdbeautypicker", "onSquare");
    }

    /* Landscape *******************************************************************************/

    public void onLandscape(View view) {
        turnLandscape();
        Toast.makeText(this, getText(R.string.landscape) + " " + getText(R.string.selected), Toast.LENGTH_SHORT).show();
    }

    /**
     * The landscape variant of the same highlight-and-save step. The string it writes must match
     * the one compared in onCreate.
     */
    private void turnLandscape() {
        findViewById(R.id.portrait).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.landscape).setBackgroundColor(getColor(R.color.yellow_500));
        findViewById(R.id.square).setBackgroundColor(getColor(R.color.pink_200));
        SharedPreferences.Editor editor;
        editor = sharedPreferencesRatio.edit();
        editor.putString(Utils.SPRatio, "landscape");
        editor.apply();
        if (Utils.DBG) Log.d("sdbeautypicker", "onLandscape");
    }

    /* Low *******************************************************************************/
    public void onLow(View view) {
        // Click handler for the low tile. Like the other quality handlers, it delegates to its
        // turn* method and then shows a toast.
        turnLow();
        Toast.makeText(this, getText(R.string.low) + " " + getText(R.string.selected), Toast.LENGTH_SHORT).show();
    }

    /**
     * Quality tiles follow the ratio rule across four tiles: the chosen one yellow, the other
     * three pink, and its name saved under Utils.SPQuality.
     */
    private void turnLow() {
        findViewById(R.id.lowQuality).setBackgroundColor(getColor(R.color.yellow_500));
        findViewById(R.id.mediumQuality).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.highQuality).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.superQuality).setBackgroundColor(getColor(R.color.pink_200));

        SharedPreferences.Editor editor = sharedPreferencesQuality.edit();
        // The strings low, medium, high and super must match those tested in onCreate; any other
        // string would reopen as medium.
        editor.putString(Utils.SPQuality, "low");
        editor.apply();
        if (Utils.DBG) Log.d("sdbeautypicker", "onLow");
    }

    /* Medium *******************************************************************************/

    public void onMedium(View view) {
        turnMedium();
        Toast.makeText(this, getText(R.string.medium) + " " + getText(R.string.selected), Toast.LENGTH_SHORT).show();
    }

    private void turnMedium() {
        findViewById(R.id.lowQuality).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.mediumQuality).setBackgroundColor(getColor(R.color.yellow_500));
        findViewById(R.id.highQuality).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.superQuality).setBackgroundColor(getColor(R.color.pink_200));

        SharedPreferences.Editor editor = sharedPreferencesQuality.edit();
        editor.putString(Utils.SPQuality, "medium");
        editor.apply();
        if (Utils.DBG) Log.d("sdbeautypicker", "onMedium");
    }

    /* High *******************************************************************************/

    private void turnHigh() {
        // Writing high here is what onCreate later matches with equals("high").
        findViewById(R.id.lowQuality).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.mediumQuality).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.highQuality).setBackgroundColor(getColor(R.color.yellow_500));
        findViewById(R.id.superQuality).setBackgroundColor(getColor(R.color.pink_200));

        SharedPreferences.Editor editor = sharedPreferencesQuality.edit();
        editor.putString(Utils.SPQuality, "high");
        editor.apply();
        if (Utils.DBG) Log.d("sdbeautypicker", "onHigh");
    }

    public void onHigh(View view) {
        turnHigh();
        Toast.makeText(this, getText(R.string.high) + " " + getText(R.string.selected), Toast.LENGTH_SHORT).show();
    }


    /* Super *******************************************************************************/

    private void turnSuper() {
        // Super is saved the same way for every user. onCreate restores it without checking
        // premium status.
        findViewById(R.id.lowQuality).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.mediumQuality).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.highQuality).setBackgroundColor(getColor(R.color.pink_200));
        findViewById(R.id.superQuality).setBackgroundColor(getColor(R.color.yellow_500));

        SharedPreferences.Editor editor = sharedPreferencesQuality.edit();
        editor.putString(Utils.SPQuality, "super");
        editor.apply();
        if (Utils.DBG) Log.d("sdbeautypicker", "onSuper");
    }

    public void onSuper(View view) {
        turnSuper();
        Toast.makeText(this, getText(R.string.superpic) + " " + getText(R.string.selected), Toast.LENGTH_SHORT).show();
    }

    /* Back *******************************************************************************/

    public void onBack(View view) {
        // Behaves exactly like the system back action.
        onBackPressed();
    }

    public void onClickAppShare(View view) {
        // Builds a plain-text share of this app's store listing. The chooser shows a picker every
        // time instead of using a saved default app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The link is built at run time from the installed package name, so it always points at
        // the running app's listing.
        String appLink = "https://play.google.com/store/apps/details?id=" +
                getApplication().getPackageName();
        intent.putExtra(Intent.EXTRA_TEXT, appLink);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));

        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Choose application."));
    }


    // Show small or normal size generated photo
    public void onPrivacySwitch(View view) {
        // The cast requires that the handler is attached only to a SwitchCompat; any other view
        // throws ClassCastException. A CompoundButton toggles before dispatching the click, so
        // isChecked already gives the new position.
        SwitchCompat switchPrivacy = (SwitchCompat) view;
        boolean state = switchPrivacy.isChecked();

        /* Create sharedPreferences and read it */
        sharedPreferencesPrivacy = getSharedPreferences("privacy", Context.MODE_PRIVATE);
        // The value read here appears only in the debug log. The stored value comes from the
        // switch state.
        boolean spPrivacy = sharedPreferencesPrivacy.getBoolean("privacy", false);
        SharedPreferences.Editor editor = sharedPreferencesPrivacy.edit();
        if (Utils.DBG) Log.d("sdbeautypicker", "onPrivacySwitch: SPPrivacy " + spPrivacy);
        // true means a small generated photo and false a normal-sized one. Each branch writes
        // explicitly, so the stored flag always matches the switch.
        if (state) {
            Toast.makeText(this, getText(R.string.show_small_generated_photo), Toast.LENGTH_SHORT).show();
            editor.putBoolean("privacy", true);
            editor.apply();
        } else {
            Toast.makeText(this, getText(R.string.show_normal_generated_photo), Toast.LENGTH_SHORT).show();
            editor.putBoolean("privacy", false);
            editor.apply();
        }


    }

    /** Channel YouTube **/
    public void watchVideo() {
        // Opens the channel in whatever app handles the web link, such as a browser or the YouTube
        // app.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtube.com/@example-channel"));
        startActivity(browserIntent);
    }

    public void onVideoApp(View view) {
        // Button handler that only forwards to watchVideo.
        watchVideo();
    }

    public void onAnimeApp(View view) {
        // First tries the Play Store app by pinning the intent's package. If that app is missing,
        // startActivity throws ActivityNotFoundException, and the catch sends the same link
        // without a package so a browser can open it.
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pelvenor.sdanim"));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        }catch(Exception e){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pelvenor.sdanim"));
            startActivity(intent);
        }
    }

    public void onDrawApp(View view) {
        // The same store-first, then any-handler fallback as onAnimeApp, for a different listing.
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pelvenor.stablepicker"));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        }catch(Exception e){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pelvenor.stablepicker"));
            startActivity(intent);
        }
    }




    /*
    *   Show Negative Prompt section
    * */
    public void onNegativeSwitch(View view) {
        // The same pattern as onPrivacySwitch: the switch's new state is saved, and onCreate shows
        // it on the next open.
        SwitchCompat switchnegative = (SwitchCompat) view;
        boolean state = switchnegative.isChecked();

        /* Create sharedPreferences and read it */
        sharedPreferencesNegative = getSharedPreferences(Utils.SPNegative, Context.MODE_PRIVATE);
        boolean spNegative = sharedPreferencesNegative.getBoolean(Utils.SPNegative, false);
        SharedPreferences.Editor editor = sharedPreferencesNegative.edit();
        if (Utils.DBG)
            Log.d("sdbeautypicker", "onNegativeSwitch: SPNegative " + spNegative);
        if (state) {
            Toast.makeText(this, getText(R.string.show_negative_input), Toast.LENGTH_SHORT).show();
            editor.putBoolean(Utils.SPNegative, true);
            editor.apply();
        } else {
            Toast.makeText(this, getText(R.string.hide_negative_input), Toast.LENGTH_SHORT).show();
            editor.putBoolean(Utils.SPNegative, false);
            editor.apply();
        }
    }

    /*
     *   Turn on/off dark switch
     * */
    public void onDarkSwitch(View view) {
        SwitchCompat switchcompatDark = (SwitchCompat) view;
        boolean state = switchcompatDark.isChecked();

        /* Create sharedPreferences and read it */
        sharedPreferencesDark = getSharedPreferences(Utils.SPDark, Context.MODE_PRIVATE);
        boolean spDark = sharedPreferencesDark.getBoolean(Utils.SPDark, true);
        SharedPreferences.Editor editor = sharedPreferencesDark.edit();
        if (Utils.DBG)
            Log.d("sdbeautypicker", "onNegativeSwitch: SPDark " + spDark);
        // The flag is written before the restart below, so the relaunched app starts with the new
        // value.
        if (state) {
            editor.putBoolean(Utils.SPDark, true);
            editor.apply();
            Toast.makeText(this, "Restart app. Dark On.", Toast.LENGTH_SHORT).show();
        } else {
            editor.putBoolean(Utils.SPDark, false);
            editor.apply();
            Toast.makeText(this, "Restart app. Dark Off.", Toast.LENGTH_SHORT).show();
        }
        try {
            // Waits 2000 ms before relaunching. An interrupt during the wait is rethrown
            // unchecked, and the restart does not happen.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Restart the app so the theme change takes effect
        Context context = getApplication();
        PackageManager packageManager = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launcher activity. In
        // that case the flag is saved but the app does not restart.
        Intent intent = packageManager.getLaunchIntentForPackage(getApplication().getPackageName());
        if (intent != null) {
            ComponentName componentName = intent.getComponent();
            // makeRestartActivityTask clears the task and starts the launcher activity as its new
            // root. exit(0) then ends this process, so the app starts fresh and applies the theme
            // from the saved flag.
            Intent mainIntent = Intent.makeRestartActivityTask(componentName);
            context.startActivity(mainIntent);
            Runtime.getRuntime().exit(0);
        }
    }

    /*
     *   Turn on/off cfg scale
     * */
    public void onCfgScale(View view) {
        // The same pattern as the other switches: true saves the strong prompt effect and false
        // the normal one, matching the toasts.
        SwitchCompat switchcompatCfgScale = (SwitchCompat) view;
        boolean state = switchcompatCfgScale.isChecked();

        /* Create sharedPreferences and read it */
        sharedPreferencesCfgScale = getSharedPreferences(Utils.SPCfgScale, Context.MODE_PRIVATE);
        boolean spCfgScale = sharedPreferencesCfgScale.getBoolean(Utils.SPCfgScale, false);
        SharedPreferences.Editor editor = sharedPreferencesCfgScale.edit();
        if (Utils.DBG)
            Log.d("sdbeautypicker", "onCfgScale: spCfgScale " + spCfgScale);
        if (state) {
            editor.putBoolean(Utils.SPCfgScale, true);
            editor.apply();
            Toast.makeText(this, getText(R.string.prompt_effect_strong), Toast.LENGTH_SHORT).show();
        } else {
            editor.putBoolean(Utils.SPCfgScale, false);
            editor.apply();
            Toast.makeText(this, getText(R.string.prompt_effect_normal), Toast.LENGTH_SHORT).show();
        }
    }

}
