/*
 * Drives the main prompt screen of the image generator. It restores saved prompts and switches
 * from SharedPreferences, lets the user pick a style card from a horizontal list and tick keyword
 * boxes, and on Generate cleans, translates and assembles the positive and negative prompts, saves
 * them in the "picker" preferences and launches ViewActivity. onCreate wires things in a fixed
 * order: the billing client first, so onResume can use it, then Firebase App Check, the UI,
 * consent, bottom navigation and one background fetch. Subscription state found through the
 * billing client is written to the shared Utils.isPremium flag, which onResume and the generate
 * paths read. Many rules compare a stored counter under Utils.SPAdmobFullCount against thresholds
 * such as Utils.IS_FAN, IS_LOVER and IS_MANIA.
 */
package com.pelvenor.sdbeautypicker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.pelvenor.sdbeautypicker.gallery.GalleryActivity;
import com.pelvenor.sdbeautypicker.subs.SubscriptionActivity;
import com.pelvenor.sdbeautypicker.translate.TranslateUtils;
import com.pelvenor.sdbeautypicker.view.DrawingActivity;
import com.pelvenor.sdbeautypicker.view.OnlineActivity;
import com.pelvenor.sdbeautypicker.view.RecyclerViewAdapter;
import com.pelvenor.sdbeautypicker.view.SdApiHelper;
import com.pelvenor.sdbeautypicker.view.SdApiResponseListener;
import com.pelvenor.sdbeautypicker.view.SettingsActivity;
import com.pelvenor.sdbeautypicker.view.ViewActivity;
import com.pelvenor.sdbeautypicker.view.WebActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.chromium.net.CronetEngine;
import org.chromium.net.UrlRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements SdApiResponseListener, so the SdApiHelper created in saveTranslation reports
 * back to onSdApiResponse and onSdApiFailure on this activity.
 */
public class MainActivity extends AppCompatActivity implements SdApiResponseListener {
    /**
     * Static switch read by initConsent. While it is true, the consent form is requested unless
     * the locale's country is excluded by Utils.isExcludedCountry.
     */
    static boolean bConsent = true;
    public static String timeToGenerate = "-1";
    public static boolean bAdmobFull = true;
    /**
     * onSdApiResponse searches for this substring inside each "title" fragment of a response to
     * decide which fragment becomes MAIN_KEYWORD.
     */
    public static final String REQUEST_NSFWART = "chilloutmix";
    /**
     * Last body handed to onSdApiResponse. It is static, so it outlives this activity instance and
     * is overwritten by every response, whatever the request type.
     */
    static String mResponseBody = "";
    /**
     * Taken from the matching title with quotes stripped and cut at the first space. It stays null
     * until a matching response arrives.
     */
    static String MAIN_KEYWORD;
    SdApiHelper sdApiHelper;
    private ConsentInformation consentInformation;
    /**
     * Used both as the preferences file name and as the boolean key inside it. initUI reads it
     * with default false and toggleHelp with default true, so a never-written flag means "hidden"
     * at start but "first use" in toggleHelp.
     */
    static final String SPHelp = "DisplayHelp";
    /**
     * Holds the keyword dialog built by onClickCheckBoxDialog. It is replaced on every open, and
     * the dismiss and clear listeners read it through this field.
     */
    Dialog dialog;
    ImageFilterView deleteNegative;
    EditText etPrompt;
    EditText etNegativePrompt;
    /**
     * The "picker" preferences, assigned in initUI. Every prompt save goes through this field, so
     * any method that writes prompts depends on initUI having run during onCreate.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Created on the first back press so that the confirming second press can cancel it.
     */
    private Toast mToastToShow;

    /**
     * Built in initBillingIAP during onCreate. onResume and onDestroy dereference it without a
     * null check, so they rely on onCreate having assigned it first.
     */
    private BillingClient billingClient;
    /**
     * Double press to exit. A press more than 2500 ms after the previous one only records the
     * time, hides help and shows a toast. A press within that window hides help and lets the
     * activity close. Example: a first press at t=10000 stores 10000; a press at t=11200 is at
     * most 12500 and exits, while a press at t=13000 starts the cycle again.
     */
    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() > mBackPressed + 2500) {
            mBackPressed = System.currentTimeMillis();
            mToastToShow = Toast.makeText(this, getText(R.string.exit_click_again), Toast.LENGTH_LONG);
            toggleHelp(false);
            mToastToShow.show();
            return;
        }
        if (System.currentTimeMillis() <= mBackPressed + 2500) {
            toggleHelp(false);
            super.onBackPressed();
            // Because mBackPressed starts at 0 and the current time is far beyond 2500 ms, the
            // very first press always takes the branch above, so the toast exists by the time this
            // line runs.
            mToastToShow.cancel();
        }
    }

    /**
     * Parallel lists filled only through addGetImage. Index i in both lists describes the same
     * style card, and the adapter receives these same list objects.
     */
    private final ArrayList<String> mNames = new ArrayList<>();
    private final ArrayList<Integer> mImageUrls = new ArrayList<>();
      /**
       * Results of the latest permission checks. The gallery tab handler re-checks them before
       * every use, so the values from onCreate only matter until the first tap.
       */
      int readPermission = -1;
      int writePermission = -1;

    /**
     * Time of the last back press in milliseconds; 0 means no press yet.
     */
    private long mBackPressed =0;

    /**
     * Closes the billing connection only when the client reports it is ready. A connection still
     * being set up is left alone.
     */
    @Override
    protected void onDestroy() {
        if (billingClient.isReady()) {
            if (Utils.DBG) Log.d("sdbeautypicker", "[Main] onDestroy BillingClient endConnection");
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    /**
     * Runs each time the activity returns to the foreground, so the negative-prompt switch,
     * purchase acknowledgement and the premium label are refreshed without recreating the
     * activity.
     */
    @Override
    protected void onResume() {
        if (Utils.DBG) Log.d("sdbeautypicker", "[MainActivity] onResume: ");
        // The same switch is read in initUI. Reading it again here lets a change made while this
        // activity was in the background show up on return.
        SharedPreferences prefs = getSharedPreferences(Utils.SPNegative, MODE_PRIVATE);
        boolean negative = prefs.getBoolean(Utils.SPNegative, false);
        EditText etNegatives = findViewById(R.id.etNegativePrompt);
        ImageFilterView trashNegative = findViewById(R.id.trashNegative);
        if (negative){
            etNegatives.setVisibility(View.VISIBLE);
            trashNegative.setVisibility(View.VISIBLE);
        }else {
            etNegatives.setVisibility(View.GONE);
            trashNegative.setVisibility(View.GONE);
        }

        // This runs only when the client is already connected. Subscriptions in the PURCHASED
        // state that are not yet acknowledged are acknowledged through verifySubPurchase, which is
        // what query_purchase later requires before granting premium.
        if (billingClient.isReady()) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                    (billingResult,
                     list) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : list) {

                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    if (!purchase.isAcknowledged()) {
                                        verifySubPurchase(purchase);
                                    }
                                }
                            }
                        }
                    });
            // This starts a fresh connection, and its callback re-derives Utils.isPremium from the
            // acknowledged subscriptions.
            query_purchase();
        }

        Button buttonGenerate = findViewById(R.id.btnGenerate);
        // The check for "Pro" in the current label keeps repeated resumes from appending the
        // suffix more than once. A label L becomes "L Pro" on the first premium resume and then
        // stays that way.
        if (Utils.isPremium){
            if (!String.valueOf(buttonGenerate.getText()).contains("Pro")){
                buttonGenerate.setText(String.format("%s Pro",buttonGenerate.getText()));
            buttonGenerate.setBackground(ContextCompat.getDrawable(this, R.drawable.roundbuttonred));}
        }else{
            // Only the text is reset here. The plain background is restored by query_purchase when
            // it finds no subscription.
            buttonGenerate.setText(getString(R.string.generate));
        }
        super.onResume();

    }

    /**
     * Registered as field initializers, so registration happens before the activity is started,
     * which the Activity Result API requires. Both callbacks ignore the returned result.
     */
    ActivityResultLauncher<Intent> sdViewerActivityResultLauncher
            = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult -> {
    });
    ActivityResultLauncher<Intent> drawingActivityResultLauncher
            = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult -> {
    });

    /**
     * Called before super.onCreate, so the mode is already in effect when the layout is inflated.
     * Only the light mode is forced; when the stored flag is true, which is also the default, the
     * current night-mode setting is left as it is.
     */
    private void initDarkMode() {
        SharedPreferences pref = getSharedPreferences(Utils.SPDark, MODE_PRIVATE);
        boolean darkMode = pref.getBoolean(Utils.SPDark, true);
        if (!darkMode) {
            // Light default.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initDarkMode();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Turns debug output off for this run. Every Log call here checks Utils.DBG, and so do the
        // debug failure dialog and the forced display of the online tab.
        Utils.DBG = false;

        // Billing comes first because query_purchase and later resumes set Utils.isPremium and
        // restyle the generate button that initUI prepares.
        initBillingIAP();
        initVersionManage();

        initPlayIntegrity();

        // Assigned before initUI and before any request helper can read Utils.SECURE_DOMAIN.
        Utils.SECURE_DOMAIN = "https://service.example/";
        initUI();

        readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Consent runs after initUI. It also stores the locale's country in Utils.nara, which
        // saveTranslation later sends.
        initConsent();

        // Bottom navigation setup also fills childLimits through childLimitAdd. Both generate
        // handlers depend on that set, and since onCreate completes before any click, the set is
        // full by the time a generate click arrives.
        initBottomNavigation();

        // Starts a background fetch and does not wait for it. Generate clicks treat empty
        // Utils.backupLink and Utils.webLink values as "nothing to show".
        initDisplayBackupApp();
    }

    /**
     * Builds a Cronet engine and a single-thread executor and fires one request to
     * Utils.URL_FEATURE_BACKUP_APP. Its callbacks go to a new HttpPicker running on that executor
     * rather than on the UI thread.
     */
    private void initDisplayBackupApp(){
        CronetEngine.Builder myBuilder = new CronetEngine.Builder(this);
        CronetEngine cronetEngine = myBuilder.build();
        Executor executor = Executors.newSingleThreadExecutor();
        UrlRequest.Builder requestBuilder = cronetEngine.newUrlRequestBuilder(Utils.URL_FEATURE_BACKUP_APP, new HttpPicker(),
                executor);

        UrlRequest request = requestBuilder.build();
        request.start();
    }


    /**
     * Makes the online tab visible once the counter under Utils.SPAdmobFullCount exceeds 15, or
     * whenever debug is on. Example: a counter of 16 shows the tab, while 15 does not.
     */
    private void initBottomNavigation() {
        BottomNavigationView navView = findViewById(R.id.bottom_navigation);
        navView.setOnItemSelectedListener(new ItemSelectedListener());

        SharedPreferences adCountSP = getSharedPreferences(Utils.SPAdmobFullCount, Context.MODE_PRIVATE);
        int adCountValue = adCountSP.getInt(Utils.SPAdmobFullCount, 0);
        if (Utils.DBG) Log.d("sdbeautypicker", "onCreate: [ADMOB] adCountValue = " + adCountValue);
        if (adCountValue > 15 || Utils.DBG) {
            MenuItem cmn = navView.getMenu().findItem(R.id.tab_online);
            cmn.setVisible(true);
        }
        // Fills a HashSet, so a repeated call would add nothing new.
        childLimitAdd();
    }

    /**
     * Routes each bottom-tab tap either to another activity or to the help toggle.
     */
    private class ItemSelectedListener implements NavigationBarView.OnItemSelectedListener {
        /**
         * Returns true for every item, including ids not listed here, so any tapped tab is shown
         * as selected.
         */
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.tab_gallery) {
                // Below API 33 the gallery needs both legacy storage permissions. From API 33 on,
                // only READ_MEDIA_IMAGES is checked.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    readPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    writePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

                    if (readPermission != PackageManager.PERMISSION_GRANTED ||
                            writePermission != PackageManager.PERMISSION_GRANTED) {

                        // Request code 1000 has no result handler in this class. After granting
                        // the permissions, the user must tap the gallery tab again to open it, and
                        // the toast tells them where to allow the permissions otherwise.
                        MainActivity.this.requestPermissions(new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                1000);
                        Toast.makeText(MainActivity.this, "Settings -> Apps -> AI Beauty -> Permissions -> Allow permissions. (Files & Media)", Toast.LENGTH_SHORT).show();

                    }else{
                        MainActivity.this.startActivity(new Intent(MainActivity.this, GalleryActivity.class));
                    }
                } else {
                    readPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_MEDIA_IMAGES);
                    if (Utils.DBG) Log.d("sdbeautypicker", "onNavigationItemSelected: T = " + (readPermission));
                    // Only PERMISSION_DENIED triggers a request. Any other result opens the
                    // gallery straight away.
                    if (readPermission == PackageManager.PERMISSION_DENIED) {
                        MainActivity.this.requestPermissions(new String[]
                                        {Manifest.permission.READ_MEDIA_IMAGES},
                                1000);
                        Toast.makeText(MainActivity.this, "Settings -> Apps -> AI Beauty -> Permissions -> Allow permissions.", Toast.LENGTH_SHORT).show();
                    } else {
                        MainActivity.this.startActivity(new Intent(MainActivity.this, GalleryActivity.class));
                    }
                }
            } else if (itemId == R.id.tab_online) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, OnlineActivity.class));
            } else if (itemId == R.id.tab_settings) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                if (Utils.DBG) Log.d("sdbeautypicker", "onNavigationItemSelected: settings");

            } else if (itemId == R.id.tab_billing) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, SubscriptionActivity.class));
            } else if (itemId == R.id.tab_help) {

                // Passing true flips the help block rather than forcing it on; see toggleHelp.
                MainActivity.this.toggleHelp(true);
                if (Utils.DBG) Log.d("sdbeautypicker", "onNavigationItemSelected: help");
            }
            return true;
        }
    }

    /**
     * One-shot flags, together with the one below. They make the backup-link dialog and
     * WebActivity appear at most once per activity instance, on the first generate click after the
     * matching link is non-empty.
     */
    boolean bLinkDisplayed = false;
    boolean bWebDisplayed = false;
    /**
     * Stores the default locale's ISO3 country code in Utils.nara and asks for consent unless that
     * country is excluded. A locale with no country gives an empty code, which is passed to
     * Utils.isExcludedCountry unchanged.
     */
    private void initConsent() {

        Utils.nara = Locale.getDefault().getISO3Country();

        if (bConsent && !Utils.isExcludedCountry(Utils.nara)) {
            if (Utils.DBG) Log.d("sdbeautypicker", "onCreate: run consentform");
            requestConsentForm();
        }
    }

    /**
     * The order matters here. sharedPreferences and both EditText fields must be assigned before
     * the saved prompts are restored, and before the click handlers and translatePrompt use them.
     */
    private void initUI() {
        // On devices before O, the hint asks for English input. This matches onClickGenerate,
        // which only translates above N_MR1, that is from O on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            etPrompt = findViewById(R.id.etPrompt);
            etPrompt.setHint(getText(R.string.input_english));
        }

        sharedPreferences = getSharedPreferences("picker", MODE_PRIVATE);

        etPrompt = findViewById(R.id.etPrompt);
        etNegativePrompt = findViewById(R.id.etNegativePrompt);

        deleteNegative = findViewById(R.id.trashNegative);
        // Fills the style lists and then builds the RecyclerView from them.
        getImages();

        // [help]
        SharedPreferences help = getSharedPreferences(SPHelp, MODE_PRIVATE);
        // The help text is shown at start only when the flag is stored as true. toggleHelp stores
        // false the first time it runs, so this normally shows once.
        boolean displayHelp = help.getBoolean(SPHelp, false);
        if (displayHelp) {
            TextView textView = findViewById(R.id.info);
            TextView textView2 = findViewById(R.id.info2);
            TextView textView3 = findViewById(R.id.info3);
            textView.setVisibility(View.VISIBLE);
            textView2.setVisibility(View.VISIBLE);
            textView3.setVisibility(View.VISIBLE);

            SharedPreferences adCountSP = getSharedPreferences(Utils.SPAdmobFullCount, MODE_PRIVATE);
            int adCountValue = adCountSP.getInt(Utils.SPAdmobFullCount, 0);

            // While the counter is below Utils.IS_LOVER, the three app and video buttons stay
            // hidden even though the help text is shown.
            if (adCountValue < Utils.IS_LOVER) {
                ImageButton appAnimeMain = findViewById(R.id.appAnimeMain);
                ImageButton appDrawMain = findViewById(R.id.appDrawMain);
                ImageButton videoWatchMain = findViewById(R.id.videoWatchMain);

                appAnimeMain.setVisibility(View.GONE);
                appDrawMain.setVisibility(View.GONE);
                videoWatchMain.setVisibility(View.GONE);
                if (Utils.DBG) Log.d("sdbeautypicker", "[Main] Hide watch video because sp = " + adCountValue);

            }
        }

        SharedPreferences negativePrefs = getSharedPreferences(Utils.SPNegative, MODE_PRIVATE);
        boolean negative = negativePrefs.getBoolean(Utils.SPNegative, false);
        if (negative){
            etNegativePrompt.setVisibility(View.VISIBLE);
            deleteNegative.setVisibility(View.VISIBLE);
        }else {
            etNegativePrompt.setVisibility(View.GONE);
            deleteNegative.setVisibility(View.GONE);
        }

        // Restores the prompts that onClickGenerate saved. The negative text is restored only
        // together with a non-empty positive prompt, so a saved negative text with an empty
        // positive one is not put back.
        SharedPreferences prefs = getSharedPreferences("picker", MODE_PRIVATE);
        String savePrompt = prefs.getString("originalPrompt", "");
        String savePromptNegative = prefs.getString("originalNegativePrompt", "");
        if (!savePrompt.isEmpty()){
            EditText originalPrompts = findViewById(R.id.etPrompt);
            EditText originalNegatives = findViewById(R.id.etNegativePrompt);

            originalPrompts.setText(savePrompt);
            originalNegatives.setText(savePromptNegative);

            if (Utils.DBG) Log.d("sdbeautypicker", "onCreate: saved prompt = " + savePrompt);
        }


        Button btnSelectTxt = findViewById(R.id.btnSelectWord);

        // The label shows how many of the 51 keyword boxes are ticked, for example "<select_word>
        // : 3" when three are ticked. The count comes from preferences, not from views.
        btnSelectTxt.setText(String.format("%s : " + countCheckedBox(),getString(R.string.select_word)));

    }

    /**
     * Installs the Play Integrity App Check provider only when FirebaseApp.initializeApp returns
     * an app. It returns null when no Firebase options can be loaded, and App Check is then
     * skipped without error.
     */
    private void initPlayIntegrity() {
        FirebaseApp firebaseApp = FirebaseApp.initializeApp(/*context=*/ this);
        if (firebaseApp != null) {
            FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
            firebaseAppCheck.installAppCheckProviderFactory(
                    PlayIntegrityAppCheckProviderFactory.getInstance());
        }
    }

    /**
     * Reads the stored version string, defaulting to "1.43", only for a debug log line.
     */
    private void initVersionManage() {
        SharedPreferences pref = getSharedPreferences(Utils.SPVersion, MODE_PRIVATE);
        String ver = pref.getString(Utils.SPVersion, "1.43");
        if (Utils.DBG) Log.d("sdbeautypicker", "onCreate: version is meet.1.56," + ver);
    }

    /**
     * enablePendingPurchases is called before build, as the billing library requires.
     * query_purchase then starts the connection right away.
     */
    private void initBillingIAP() {
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        query_purchase();

    }

    /**
     * Purchase updates are only logged here. Acknowledgement and the premium flag are handled by
     * onResume and query_purchase instead.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {
        if (Utils.DBG) Log.d("sdbeautypicker", "onPurchasesUpdated 1 from MainActivity " + billingResult);
        if (Utils.DBG && list != null)
            Log.d("sdbeautypicker", "onPurchasesUpdated 2 from MainActivity " + list);

    };

    /**
     * Translates only the tail of the prompt that starts at the index returned by
     * TranslateUtils.notEnglish, swaps that tail for its translation, and translates the whole
     * negative prompt. Empty, already-English or over-500-character input shows a toast and leaves
     * both fields unchanged. Utils.translateTextToEnglish is called synchronously on the calling
     * thread, and its ExecutionException or InterruptedException becomes a failure toast that also
     * leaves the fields unchanged.
     */
    public void translatePrompt(String text) {
        // Assigned from resources before any translation call reads Utils.TRANSLATE_API.
        Utils.TRANSLATE_API = getString(R.string.translateapi);

        if (text.isEmpty()) {
            Toast.makeText(this, getText(R.string.emptyPrompt), Toast.LENGTH_SHORT).show();
            return;
        }

        if (TranslateUtils.isEnglish(text)) {
            Toast.makeText(this, getText(R.string.already_english), Toast.LENGTH_SHORT).show();
            return;
        }

        if (text.length() > 500) {
            Toast.makeText(this, R.string.translate_failed_too_many_letters, Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: if notEnglish returns 6 for a 10-character prompt, characters 6 to 9 are
        // translated and the first six stay as typed.
        int notEngWord = TranslateUtils.notEnglish(text);
        String notEngLetter = text.substring(notEngWord);
        String textNegative = etNegativePrompt.getText().toString();

        try {
            // String.replace swaps every occurrence of the tail text, so the same text appearing
            // earlier in the prompt is translated too.
            String replacedText = text.replace(notEngLetter, Utils.translateTextToEnglish(notEngLetter));
            String translatedNegative = Utils.translateTextToEnglish(textNegative);

            // The record is posted before the fields change, with the translated prompt and the
            // untranslated tail.
            saveTranslation(replacedText, notEngLetter);

            etPrompt.setText(replacedText);
            etNegativePrompt.setText(translatedNegative);

        } catch (ExecutionException | InterruptedException e) {
            Toast.makeText(this, getText(R.string.failed_translate), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a JSON body with the translated prompt, the locale country, the untranslated text and
     * a "styl" field. That field joins Utils.mStyle with root, VPN and device details. The body is
     * posted as request type "translate" to "/translate/save", and the reply arrives in
     * onSdApiResponse or onSdApiFailure because this activity is passed as the listener. A
     * JSONException is rethrown as an unchecked exception.
     */
    public void saveTranslation(String replacedText, String notEngLetter) {
        JSONObject postDataParams = new JSONObject();

        try {

            postDataParams.put("prom", replacedText);
            postDataParams.put("nara", Utils.nara);
            postDataParams.put("tran", notEngLetter);
            postDataParams.put("styl", Utils.mStyle + ", isRooted = " + Utils.isDeviceRooted(getApplicationContext()) + " isVpnConnected = " + Utils.isVpnConnected(getApplicationContext())+ " deviceInfo = " + Utils.getDeviceInfo());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // A new helper is created on each call and replaces the previous one in sdApiHelper.
        sdApiHelper = new SdApiHelper(MainActivity.this,this);
          sdApiHelper.sendPostRequest("translate", "/translate/save",postDataParams);
    }

    /**
     * Tries the Play Store app first. If starting it throws, for example with
     * ActivityNotFoundException when the store is not installed, the same link is opened without a
     * package, so any handler such as a browser can take it.
     */
    public void onAnimeApp(View view) {
        try {
            Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
            googlePlayIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pelvenor.sdanim"));
            googlePlayIntent.setPackage("com.android.vending");
            startActivity(googlePlayIntent);
        } catch (Exception e) {
            Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
            googlePlayIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pelvenor.sdanim"));
            startActivity(googlePlayIntent);

        }
    }


    /**
     * Same two-step launch as onAnimeApp, for a different store listing.
     */
    public void onDrawApp(View view) {
        try {
            Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
            googlePlayIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pelvenor.stablepicker"));
            googlePlayIntent.setPackage("com.android.vending");
            startActivity(googlePlayIntent);
        } catch (Exception e) {
            Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
            googlePlayIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pelvenor.stablepicker"));
            startActivity(googlePlayIntent);

        }
    }

    /**
     * Opens a channel link with whatever app handles ACTION_VIEW for it. There is no fallback if
     * no app does.
     */
    public void onVideoApp(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtube.com/@example-channel")));
    }


    /**
     * Clears both the field and its saved copy, so initUI will not restore the old negative text
     * on the next launch.
     */
    public void onDeleteNegative(View view) {
        etNegativePrompt.setText("");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("originalNegativePrompt", "");
        editor.apply();
    }


    /**
     * toggleHelp(false) always takes its hide branch, so this button only closes the help block.
     */
    public void onClickGuide(View view) {
        toggleHelp(false);
    }

    /**
     * Alternate path to DrawingActivity. It strips child-restricted phrases, builds a prompt from
     * Utils.P_PROMPT plus the text, stores the negative under "negativePrompt" and launches
     * DrawingActivity with sketchId -2 and a fixed bitmap path. Unlike onClickGenerate, it shows
     * no warning dialog, does not translate, and does not add keyword-box words.
     */
    public void onClickGenerateImg(View view) {
        EditText etPrompt = findViewById(R.id.etPrompt);

        String tar = String.valueOf(etPrompt.getText());
        StringBuilder contain = new StringBuilder();
        // Each phrase in childLimits is removed wherever it occurs in the text, and the cleaned
        // text is written back to the field before the prompt is built.
        for (String s : childLimits) {
            if (tar.contains(s)) {
                tar = tar.replace(s, "");

                contain.append(s).append(",");
            }
        }
        etPrompt.setText(tar);

        String pPrompt;
        // The default suffix is ", beautiful female". The five style prompts checked below replace
        // it with a single trailing comma. Example: with P_PROMPT equal to PROMPT_ANIM_NEW and the
        // text "cat", the result is PROMPT_ANIM_NEW + "cat,".
        pPrompt = Utils.P_PROMPT
                + etPrompt.getText().toString() + ", beautiful female";

        if (Utils.P_PROMPT.equals(Utils.PROMPT_ANIM_NEW)) {
            pPrompt = Utils.P_PROMPT
                    + etPrompt.getText().toString() + ",";
        }

        if (Utils.P_PROMPT.equals(Utils.PROMPT_ANIM_OLD)) {
            pPrompt = Utils.P_PROMPT
                    + etPrompt.getText().toString() + ",";
        }

        if (Utils.P_PROMPT.equals(Utils.PROMPT_YAMATO_PIECE)) {
            pPrompt = Utils.P_PROMPT
                    + etPrompt.getText().toString() + ",";
        }

        if (Utils.P_PROMPT.equals(Utils.PROMPT_NAMI_PIECE)) {
            pPrompt = Utils.P_PROMPT
                    + etPrompt.getText().toString() + ",";
        }

        if (Utils.P_PROMPT.equals(Utils.PROMPT_ORI_PIECE)) {
            pPrompt = Utils.P_PROMPT
                    + etPrompt.getText().toString() + ",";
        }

        String nPrompt;

        EditText etNegativePrompt = findViewById(R.id.etNegativePrompt);
        nPrompt = Utils.N_PROMPT
                + etNegativePrompt.getText().toString();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("negativePrompt", nPrompt);
        editor.apply();

        if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: PPrompt = " + pPrompt);
        if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: NPrompt = " + nPrompt);


        Intent intent = new Intent(this, DrawingActivity.class);
        // These values go only to DrawingActivity. onClickGenerate uses sketchId -3 for its
        // ViewActivity launch.
        int sketchId = -2;
        String filePath = "/storage/emulated/0/Pictures/beautyPicker/picker_230716090021.jpg";

        intent.putExtra("sketchId", sketchId);
        intent.putExtra("bitmapPath", filePath);
        intent.putExtra("prompt", pPrompt);
        drawingActivityResultLauncher.launch(intent);

    }

    /**
     * Opens ViewActivity for a given sketch id and mode. sdViewerActivityResultLauncher discards
     * the result.
     */
    public void gotoViewActivity(int sketchId, String cnMode) {
        Intent intent = new Intent(this, ViewActivity.class);
        intent.putExtra("sketchId", sketchId);
        intent.putExtra("cnMode", cnMode);
        sdViewerActivityResultLauncher.launch(intent);
    }

    /**
     * Counts ticked keyword boxes by reading preferences rather than views, so it works while the
     * dialog is closed. Keys are "checkbox_" plus the resource id, so saved states follow the ids,
     * not the labels.
     */
    public int countCheckedBox(){

        // This must not exceed checkboxIds.length; a larger value would index past the end of the
        // array.
        int countMax = 51;
        int[] checkboxIds = {
                R.id.checkbox1, R.id.checkbox2, R.id.checkbox3, R.id.checkbox4,
                R.id.checkbox5, R.id.checkbox6, R.id.checkbox7, R.id.checkbox8,
                R.id.checkbox9, R.id.checkbox10, R.id.checkbox11, R.id.checkbox12,
                R.id.checkbox13, R.id.checkbox14, R.id.checkbox15, R.id.checkbox16,
                R.id.checkbox17, R.id.checkbox18, R.id.checkbox19, R.id.checkbox20,
                R.id.checkbox21, R.id.checkbox22, R.id.checkbox23, R.id.checkbox24,
                R.id.checkbox25, R.id.checkbox26, R.id.checkbox27, R.id.checkbox28,
                R.id.checkbox29, R.id.checkbox30, R.id.checkbox31, R.id.checkbox32,
                R.id.checkbox33, R.id.checkbox34, R.id.checkbox35, R.id.checkbox36,
                R.id.checkbox37, R.id.checkbox38, R.id.checkbox39, R.id.checkbox40,
                R.id.checkbox41, R.id.checkbox42, R.id.checkbox43, R.id.checkbox44,
                R.id.checkbox45, R.id.checkbox46, R.id.checkbox47, R.id.checkbox48,
                R.id.checkbox49, R.id.checkbox50, R.id.checkbox51
        };
        int count = 0;
        SharedPreferences sharedPrefs = getSharedPreferences(Utils.SPCheckbox, MODE_PRIVATE);
        for (int i = 0; i < countMax; i++) {
            boolean isChecked = sharedPrefs.getBoolean("checkbox_" + checkboxIds[i], false);
            if (isChecked) {
                count++;
            }
        }
        return count;

    }

    /**
     * Builds the keyword dialog. Each box loads and saves its own state under "checkbox_"+id, the
     * seek bar stores the age offset, the clear button resets every box and the age, and
     * dismissing the dialog refreshes the count on the main screen's button.
     */
    public void onClickCheckBoxDialog(View view){
        dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_layout);

        int[] checkboxIds = {
                R.id.checkbox1, R.id.checkbox2, R.id.checkbox3, R.id.checkbox4,
                R.id.checkbox5, R.id.checkbox6, R.id.checkbox7, R.id.checkbox8,
                R.id.checkbox9, R.id.checkbox10,
                R.id.checkbox11, R.id.checkbox12,R.id.checkbox13, R.id.checkbox14, R.id.checkbox15, R.id.checkbox16,
                R.id.checkbox17, R.id.checkbox18, R.id.checkbox19, R.id.checkbox20,
                R.id.checkbox21, R.id.checkbox22, R.id.checkbox23, R.id.checkbox24,
                R.id.checkbox25, R.id.checkbox26, R.id.checkbox27, R.id.checkbox28,
                R.id.checkbox29, R.id.checkbox30, R.id.checkbox31, R.id.checkbox32,
                R.id.checkbox33, R.id.checkbox34, R.id.checkbox35, R.id.checkbox36,
                R.id.checkbox37, R.id.checkbox38, R.id.checkbox39, R.id.checkbox40,
                R.id.checkbox41, R.id.checkbox42, R.id.checkbox43, R.id.checkbox44,
                R.id.checkbox45, R.id.checkbox46, R.id.checkbox47, R.id.checkbox48,
                R.id.checkbox49, R.id.checkbox50, R.id.checkbox51
        };

        SharedPreferences sharedPrefs = getSharedPreferences(Utils.SPCheckbox, MODE_PRIVATE);

        for (int i = 0; i < checkboxIds.length; i++) {
            int checkboxId = checkboxIds[i];
            CheckBox checkbox = dialog.findViewById(checkboxId);

            // The initial state is set before the listener is attached, so loading saved states
            // does not write them back.
            boolean isChecked = sharedPrefs.getBoolean("checkbox_" + checkboxId, false);
            checkbox.setChecked(isChecked);

            checkbox.setOnCheckedChangeListener((buttonView, isChecked1) -> {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("checkbox_" + checkboxId, isChecked1);
                editor.apply();

            });
        }
        TextView ageValueText = dialog.findViewById(R.id.ageValue);
        SeekBar ageSeekBar = dialog.findViewById(R.id.ageSeekBar);

        SharedPreferences currentAge = getSharedPreferences(Utils.SPAge, MODE_PRIVATE);
        // The stored value is an offset from 20. Progress 5 shows age 25, and the default 0 shows
        // 20.
        int age = currentAge.getInt(Utils.SPAge, 0);
        ageSeekBar.setProgress(age);
        ageValueText.setText(getString(R.string.age) + (age + 20));

        SharedPreferences adCountSP = getSharedPreferences(Utils.SPAdmobFullCount, MODE_PRIVATE);
        int adCount = adCountSP.getInt(Utils.SPAdmobFullCount, 0);
        // Below IS_FAN and without premium, checkbox6 is locked: forced on, disabled and grayed.
        // Its listener is already attached, so setChecked(true) writes true whenever the box was
        // off, and the later read with default true therefore yields true.
        if (adCount < Utils.IS_FAN && !Utils.isPremium) {
            CheckBox checkbox6 = dialog.findViewById(R.id.checkbox6);
            checkbox6.setChecked(true);
            checkbox6.setEnabled(false);

            checkbox6.setBackgroundColor(Color.GRAY);
            checkbox6.setChecked(sharedPrefs.getBoolean("checkbox_"+R.id.checkbox6, true));

           }

        Button closeDialogButton = dialog.findViewById(R.id.closeDialogButton);
        // The dismiss listener also runs when the dialog closes by back press or an outside tap,
        // so the count on the main button is refreshed however the dialog closes.
        closeDialogButton.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(dialog -> {
            Button btnSelectTxt = findViewById(R.id.btnSelectWord);
            btnSelectTxt.setText(String.format("%s : " + countCheckedBox(),getString(R.string.select_word)));
        });

        ImageButton clearCheckboxDialogButton = dialog.findViewById(R.id.uncheckDialogButton);
        clearCheckboxDialogButton.setOnClickListener(v -> {
            // Includes checkbox6 even while it is locked, because a disabled box can still be
            // changed programmatically.
            for (int checkboxId : checkboxIds) {
                CheckBox checkBox = dialog.findViewById(checkboxId);
                checkBox.setChecked(false);
                // Save the state of the checkbox in shared preferences
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("checkbox_" + checkboxId, false);
                editor.apply();

            }
            // When the progress was not already 0, this fires onProgressChanged, which stores 0
            // and shows age 20.
            ageSeekBar.setProgress(0);

            Toast.makeText(this,R.string.uncheck_all_boxes, Toast.LENGTH_SHORT).show();
        });
        ageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Saves on every change, including while dragging, so the last position is kept even
            // if the dialog is closed abruptly.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                ageValueText.setText(getString(R.string.age) + (progress + 20));

                SharedPreferences.Editor editor = currentAge.edit();
                editor.putInt(Utils.SPAge, progress);
                editor.apply();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        dialog.show();
    }

    /**
     * Appends to both parallel lists together so their indexes stay aligned.
     */
    private void addGetImage(int id, String sdType){
        mImageUrls.add(id);
        mNames.add(sdType);
    }
    /**
     * List order defines adapter positions. initRecyclerView scrolls to a saved index from
     * Utils.SPStyle, so inserting or reordering entries shifts which style a saved index points
     * at.
     */
    private void getImages() {
        if (Utils.DBG) Log.d("sdbeautypicker", "initImageBitmaps: preparing bitmaps.");
        addGetImage( R.drawable.sd_real, "Alita");
        addGetImage( R.drawable.sd_aria, "Aria");
        addGetImage( R.drawable.sd_racing, "Racing");
        addGetImage( R.drawable.sd_japan,"Sakura");

        addGetImage( R.drawable.sd_asian, "Carina");
        // European
        addGetImage( R.drawable.sd_european, "Sasha");
        // American
        addGetImage( R.drawable.sd_american, "Layla");
        // African
        addGetImage( R.drawable.sd_negro, "Naomi");
        // Filipino
        addGetImage( R.drawable.sd_filipino, "Nadia");
        // Mongol
        addGetImage( R.drawable.sd_mongol, "Tuya");
        // Indian
        addGetImage( R.drawable.sd_indian, "Sita");
        // China
        addGetImage( R.drawable.sd_china, "Mei");
        // Brazil
        addGetImage( R.drawable.sd_brazil, "Camila");
        // Russia
        addGetImage( R.drawable.sd_russia, "Nina");
        addGetImage( R.drawable.sd_future, "Future");
        addGetImage( R.drawable.sd_princess, "Princess");
        addGetImage( R.drawable.sd_bar, "Bar");
        addGetImage( R.drawable.sd_wait, "Waitress");

        addGetImage( R.drawable.sd_wonder, "Hero");


        addGetImage( R.drawable.sd_blank, "Blank");
        addGetImage(R.drawable.sd_anim,"AnimeNew");
        addGetImage(R.drawable.sd_anim2,"AnimeOld");
        addGetImage(R.drawable.sd_airplane,"AirPlane");
        addGetImage(R.drawable.sd_elf,"Elf");

        addGetImage(R.drawable.sd_beach, "Beach");
        addGetImage(R.drawable.sd_suit,"David");
        addGetImage(R.drawable.sd_men,"Richard");
        addGetImage(R.drawable.sd_volley,"Volley");


        addGetImage(R.drawable.sd_yamato,"Yam");
        addGetImage(R.drawable.sd_nami,"nam");
        addGetImage(R.drawable.sd_ori,"ori");
        addGetImage(R.drawable.sd_vampire,"Vampire");
        addGetImage(R.drawable.sd_barbie,"Doll");
        addGetImage(R.drawable.sd_santa,"Santa");

        addGetImage(R.drawable.sd_office, "Office");
        addGetImage(R.drawable.sd_bride, "Bride");
        addGetImage(R.drawable.sd_military, "Military");
        addGetImage(R.drawable.sd_harley, "Quinn");
        addGetImage(R.drawable.sd_nurse, "Nurse");
        addGetImage(R.drawable.sd_school, "School");

        addGetImage(R.drawable.sd_widow, "Hero2");
        addGetImage(R.drawable.sd_angel, "Angel");
        addGetImage(R.drawable.sd_emily, "Emily");
        addGetImage(R.drawable.sd_hazel, "Hazel");
        addGetImage(R.drawable.sd_ava, "Ava");

        // Called only after both lists are full, so the adapter is created with every entry.
        initRecyclerView();

    }

    /**
     * The default saved position is 2, the third card. Negative values skip scrolling.
     */
    private void initRecyclerView() {
        if (Utils.DBG) Log.d("sdbeautypicker", "initRecyclerView: init recyclerview");
        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(MainActivity.this, mNames, mImageUrls);
        recyclerView.setAdapter(adapter);
        SharedPreferences prefs = getSharedPreferences(Utils.SPStyle, MODE_PRIVATE);
        int position = prefs.getInt(Utils.SPStyle, 2);
        if(position >= 0) {
            layoutManager.scrollToPosition(position);
        }


    }

    // Check user consent
    void requestConsentForm() {
        // Set tag for under age of consent. Here false means users are not under age
        // of consent.
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this)
                .build();
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        // Kept in a field because the form callback reads canRequestAds after the asynchronous
        // update finishes. The flow is: request a consent info update, then load and show a form
        // if one is required, then allow ads when permitted.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAndShowError -> {
                                // A form error is only logged. canRequestAds is still checked
                                // afterwards, so consent given in an earlier session still allows
                                // ads.
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    if (Utils.DBG)
                                        Log.w("sdbeautypicker", String.format("%s: %s",
                                                loadAndShowError.getErrorCode(),
                                                loadAndShowError.getMessage()));
                                }
                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdk();
                                    if (Utils.DBG)
                                        Log.d("sdbeautypicker", "requestConsentForm: canRequestAds");
                                }

                            }
                    );
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    if (Utils.DBG) Log.w("sdbeautypicker", String.format("%s: %s",requestConsentError.getErrorCode(),
                                requestConsentError.getMessage()));
                });

        // Consent obtained in the previous session can be used to request ads
        // while the new consent information is being checked.
        if (consentInformation.canRequestAds()) {
        // This can run both here and in the callback above. That is harmless, because
        // initializeMobileAdsSdk only sets a flag.
        initializeMobileAdsSdk();
            if (Utils.DBG) Log.d("sdbeautypicker", "requestConsentForm: canRequestAds");
        }

    }

    /**
     * Set to true once ads may be requested. getAndSet(true) leaves it true however many times it
     * is called.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private void initializeMobileAdsSdk() {
        isMobileAdsInitializeCalled.getAndSet(true);
    }

    /**
     * Main generate flow. It shows the backup dialog and web page once each, resets ViewActivity's
     * static state, strips child-restricted phrases with a warning, and checks connectivity. It
     * then normalises and possibly translates the prompt and saves the raw prompts. Finally it
     * builds the final positive prompt from P_PROMPT, the weighted user text and the ticked words,
     * and the negative prompt from N_PROMPT plus tier-dependent terms, saves both and launches
     * ViewActivity. The only early return is for a missing network, after the dialogs and
     * stripping have already run.
     */
    public void onClickGenerate(View v) {
        if (!Utils.backupLink.isEmpty() && !bLinkDisplayed){
            bLinkDisplayed = true;
            customLinkDialog();
        }

        if (!Utils.webLink.isEmpty() && !bWebDisplayed){
            bWebDisplayed = true;
            startActivity(new Intent(this, WebActivity.class));
        }


        // Static fields shared with ViewActivity are reset before each new generation.
        ViewActivity.mBitmap = null;
        ViewActivity.inpaintBitmap = null;
        ViewActivity.isCallingAPI = false;

        EditText originalPrompt = findViewById(R.id.etPrompt);
        String txt = String.valueOf(originalPrompt.getText());
        StringBuilder contain = new StringBuilder();
        for (String s : childLimits) {
            if (txt.contains(s)) {
                txt = txt.replace(s, "");
                contain.append(s).append(",");
            }
        }
        originalPrompt.setText(txt);
        // The warning appears only when at least one phrase was removed, and generation continues
        // after it.
        if (!TextUtils.isEmpty(contain)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.words_children_restrict)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {

                    });
            builder.create().show();
        }

        toggleHelp(false);

        // internet check
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null only when no network is active. A connected network
        // without real access passes this check.
        if (networkInfo == null) {
            Toast.makeText(this, getText(R.string.the_internet_error), Toast.LENGTH_LONG).show();
            if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: internet error. Just return.");
            return;
        }
        if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: internet is good " + networkInfo);

        // original text
        if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: pre-prompt original    = " + txt);

        // replace special text to 2byte
        String textTwoByte = TranslateUtils.twoByteReplacePrompt(txt);
        if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: pre-prompt TextTwoByte = " + textTwoByte);


        // Emoji
        String textEmoji = TranslateUtils.removeEmojisAndSelectors(textTwoByte);
        if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: pre-prompt TextEmoji   = " + textEmoji);

        // Each stage takes the previous stage's output: two-byte replacement, then emoji removal,
        // then caching, then trimming.
        String textCache = TranslateUtils.cachePrompt(textEmoji);

        if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: pre-prompt TextCache   = " + textCache);

        String textTrim  = TranslateUtils.trimPrompt(textCache);
        if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: pre-prompt TextTrim    = " + textTrim);

        // The field receives textCache, not the trimmed text. textTrim is used only for the
        // English check and for translation.
        originalPrompt.setText(textCache);
        // From O on, a non-English prompt is translated synchronously and translatePrompt rewrites
        // both fields. On older versions, the user is only asked to type English and the prompt
        // goes on untranslated.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {

            if (!TranslateUtils.isEnglish(textTrim)) {
                Toast.makeText(this, getText(R.string.begin_translate), Toast.LENGTH_SHORT).show();
                translatePrompt(textTrim);
            }
        } else {
            if (!TranslateUtils.isEnglish(textTrim)) {
                Toast.makeText(this, getText(R.string.input_english), Toast.LENGTH_SHORT).show();
            }
        }

        // Saves what the fields hold now, after stripping and any translation, so initUI can
        // restore it on the next launch.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("originalPrompt",etPrompt.getText().toString());
        editor.putString("originalNegativePrompt",etNegativePrompt.getText().toString());

        editor.apply();

        // p = p + checked boxes
        String[] listString = {
                "Skirts", "Long Pants", "Short Pants",
                "Swimwear", "Suit", "Shirts", "Jeans",
                "YogaPants", "SportsBra","Beach",
                "Street","Room","Smile",
                "Angry","Surprised","Standing","Sit down",
                "Face","Leather","Dress",
                "OffShoulder","elegant","lovely",
                "seductive","sensual","tempting",
                "slender","Cheerful","fat",
                "Haughty","Big Eye","Glamorous",
                "Buxom","ear ring","idol",
                "long hair","ponytail hair","lolita",
                "beauty legs","high heel","stocking",
                "big hip","MZ generation","High nose",
                "tank top","bralette","corset",
                "knit","under boob","pajama","Big mouth"
        };

        // listString[i] is the word added for checkboxIds[i]. Both arrays hold 51 entries and must
        // keep the same order and length.
        int[] checkboxIds = {
                R.id.checkbox1, R.id.checkbox2, R.id.checkbox3, R.id.checkbox4,
                R.id.checkbox5, R.id.checkbox6, R.id.checkbox7, R.id.checkbox8,
                R.id.checkbox9, R.id.checkbox10,
                R.id.checkbox11, R.id.checkbox12,R.id.checkbox13, R.id.checkbox14, R.id.checkbox15, R.id.checkbox16,
                R.id.checkbox17, R.id.checkbox18, R.id.checkbox19, R.id.checkbox20,
                R.id.checkbox21, R.id.checkbox22, R.id.checkbox23, R.id.checkbox24,
                R.id.checkbox25, R.id.checkbox26, R.id.checkbox27, R.id.checkbox28,
                R.id.checkbox29, R.id.checkbox30, R.id.checkbox31, R.id.checkbox32,
                R.id.checkbox33, R.id.checkbox34, R.id.checkbox35, R.id.checkbox36,
                R.id.checkbox37, R.id.checkbox38, R.id.checkbox39, R.id.checkbox40,
                R.id.checkbox41, R.id.checkbox42, R.id.checkbox43, R.id.checkbox44,
                R.id.checkbox45, R.id.checkbox46, R.id.checkbox47, R.id.checkbox48,
                R.id.checkbox49, R.id.checkbox50, R.id.checkbox51
        };

        // Example: with boxes 1 and 13 ticked, this builds "Skirts,Smile,".
        StringBuilder checkedString = new StringBuilder("");
        SharedPreferences sharedPrefs = getSharedPreferences(Utils.SPCheckbox, MODE_PRIVATE);

        for (int i = 0; i < checkboxIds.length; i++) {
            boolean isChecked = sharedPrefs.getBoolean("checkbox_" + checkboxIds[i], false);
            if (isChecked) {
                checkedString.append(listString[i]).append(",");
            }
        }

        SharedPreferences savedAge = getSharedPreferences(Utils.SPAge, MODE_PRIVATE);
        int age = savedAge.getInt(Utils.SPAge, 20);

        String p;
        p = etPrompt.getText().toString();


        // When the cfg switch is on, the user text is wrapped in parentheses whose depth grows
        // with the stored counter, and Utils.level gets a matching label. Example: a counter of
        // 600 is above 500 but not above 750, so "cat" becomes "(((cat)))" and the level is
        // "Lv.3". A counter of 100 or less adds nothing and leaves Utils.level unchanged.
        SharedPreferences cfg =getSharedPreferences(Utils.SPCfgScale, MODE_PRIVATE);
        boolean isCfg = cfg.getBoolean(Utils.SPCfgScale,false);
        if (isCfg){

        int level = getSharedPreferences(Utils.SPAdmobFullCount,MODE_PRIVATE).getInt(Utils.SPAdmobFullCount, 0);


        if (level > 50000){
            p = "(((((((" + p + ")))))))";
            Utils.level = "Lv.14";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }else if (level > 20000){
            p = "((((((" + p + "))))))";
            Utils.level = "Lv.13";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }else if (level > 15000){
            p = "((((((" + p + "))))))";
            Utils.level = "Lv.12";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }else if (level > 10000){
            p = "(((((" + p + ")))))";
            Utils.level = "Lv.11";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }else if (level > 7500){
            p = "(((((" + p + ")))))";
            Utils.level = "Lv.10";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }else if (level > 5000){
            p = "((((" + p + "))))";
            Utils.level = "Lv.9";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }else if (level > 3000){
            p = "((((" + p + "))))";
            Utils.level = "Lv.8";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }else if (level > 2000){
            p = "((((" + p + "))))";
            Utils.level = "Lv.7";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }else if (level > 1500){
            p = "(((" + p + ")))";
            Utils.level = "Lv.6";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }else if (level > 1000){
            p = "(((" + p + ")))";
            Utils.level = "Lv.5";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }
        else if (level > 750){
            p = "(((" + p + ")))";
            Utils.level = "Lv.4";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }
        else if (level > 500){
            p = "(((" + p + ")))";
            Utils.level = "Lv.3";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }else if (level > 250){
            p = "((" + p + "))";
            Utils.level = "Lv.2";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }else if (level > 100){
            p = "(" + p + ")";
            Utils.level = "Lv.1";
            if (Utils.DBG) Log.d("sdbeautypicker", "cfg scale switch is true. add brace. p = " + p);
        }

            // Premium replaces the label with "Pro" but keeps the parenthesis depth chosen above.
            if (Utils.isPremium){
                Utils.level = "Pro";
            }
    }

        String n = Utils.N_PROMPT
                + etNegativePrompt.getText().toString();

        // Words stripped from the user text for non-premium users at or above IS_FAN. Removal is
        // plain substring replacement, so a word is also cut from inside longer words; for
        // example, "ass" turns "glass" into "gl".
        String[] nsfw = new String[]
                {"nsfw", "sexy","sex", "nude", "naked",
                        "pussy", "penis", "anus",
                        "breast", "nipples", "nipple",
                        "semen",
                        "no panties",
                        "nudity", "butthole", "up-skirt",
                        "seduce", "genitals","porn","ass"};

        SharedPreferences admobFullCount = getSharedPreferences(Utils.SPAdmobFullCount, MODE_PRIVATE);

        int countSP = admobFullCount.getInt(Utils.SPAdmobFullCount, 0);
        // The two non-premium conditions are mutually exclusive, so exactly one of these blocks
        // runs for a non-premium user and neither runs for premium. Below IS_FAN the text is kept
        // and weighted exclusion terms are added to the negative prompt.
        if (countSP < Utils.IS_FAN && !Utils.isPremium) {
            if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: BEGINNER org = " + p);
            n = n + " (nsfw:1.3), genitals, nude:2.0";
            if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: tar = " + p);

        }
        if (countSP >= Utils.IS_FAN && !Utils.isPremium) {
            if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: FAN org = " + p);
            for (int r = 0; r < nsfw.length; r++) {
                p = p.replace(nsfw[r], "");

            }
            n = n + " nsfw, genitals, nude";
            if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: tar = " + p);


        }

        // Above IS_LOVER, with or without premium, the exact sequence "naked, porn, nsfw" is
        // removed from the negative prompt. It must match character for character, so the shorter
        // terms appended above are never affected.
        if (countSP > Utils.IS_LOVER) {
            n = n.replace("naked, porn, nsfw","");

            if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: CRAZY. Remove seduce words." + countSP);
        }

        // Joins P_PROMPT, the processed text and the ticked words with commas. Example: P_PROMPT
        // "X", text "cat" and ticked "Smile," give "X,cat,Smile,". Styles other than the five
        // listed below also get " beautiful female" at the end.
        String finalTar = Utils.P_PROMPT
                + "," + p
                + ","
                + checkedString;
        if (!Utils.P_PROMPT.equals(Utils.PROMPT_ANIM_NEW)){
            if (!Utils.P_PROMPT.equals(Utils.PROMPT_ANIM_OLD)){
                if (!Utils.P_PROMPT.equals(Utils.PROMPT_YAMATO_PIECE)){
                    if (!Utils.P_PROMPT.equals(Utils.PROMPT_NAMI_PIECE)){
                        if (!Utils.P_PROMPT.equals(Utils.PROMPT_ORI_PIECE)) {
                            finalTar = Utils.P_PROMPT
                                    + "," + p
                                    + "," + checkedString
                                    + " beautiful female";
                        }}}}}

        // Android Studio Emulator
        if (Build.PRODUCT.contains("x86") && Build.PRODUCT.contains("sdk")) {
            if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: " + Build.PRODUCT);
            // Appended after all other assembly, so these terms end up in both the saved and the
            // launched prompt. Other devices get nothing extra.
            finalTar = finalTar + ", long pants, shirts, dressed up, long pants, long shirts, long pants, shirt";
        }else {
            if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: " + Build.PRODUCT);

        }

        int intAdCount = admobFullCount.getInt(Utils.SPAdmobFullCount, 0);

        // Clothing-style phrases are stripped above IS_MANIA, or for premium users above IS_FAN.
        // Longer phrases are listed first, so "tight style shirts" is removed whole instead of
        // leaving "tight " behind after "style shirts" goes.
        if (intAdCount > Utils.IS_MANIA || (Utils.isPremium && intAdCount > Utils.IS_FAN)){
            finalTar = finalTar
                    .replace("tight style shirts","")
                    .replace("tight style skirt","")
                    .replace("idol style skirt","")
                    .replace("style shirts","")
                    .replace("style skirt","")
                    .replace("(pants)","")
                    .replace("(skirt)","")
                    .replace("(shirts)","");

            if (Utils.DBG) Log.d("sdbeautypicker", "This is really mania. Remove innocence words:"  + finalTar);
        }

        // Reuses the editor from above. The earlier apply already saved the raw prompts; this one
        // adds the assembled prompts.
        editor.putString("txt2imgPrompt", finalTar);
        editor.putString("negativePrompt", n);
        editor.apply();

        if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: PPrompt = " + finalTar);
        if (Utils.DBG) Log.d("sdbeautypicker", "onClickGenerate: NPrompt = " + n);

        Intent intent = new Intent(this, ViewActivity.class);
        // sketchId -3 with cnMode "txt". The prompt travels in the intent as well as in
        // preferences.
        int sketchId = -3;
        String cnMode = "txt";
        intent.putExtra("sketchId", sketchId);
        intent.putExtra("cnMode", cnMode);
        intent.putExtra("prompt", finalTar);
        // Launched through drawingActivityResultLauncher even though the target is ViewActivity;
        // both launchers discard results.
        drawingActivityResultLauncher.launch(intent);

    }

    /**
     * Failures show a dialog only when debug is on, and never for "setSDModel1"; otherwise they
     * are silent. The second setMessage replaces the request-type text, so the dialog shows only
     * the message.
     */
    @Override
    public void onSdApiFailure(String requestType, String message) {
        if (Utils.DBG) {
            if(!"setSDModel1".equals(requestType)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Request Type: " + requestType)
                        .setTitle("Call Stable Diffusion API failed.")
                        .setMessage(message)
                        .setPositiveButton("OK", (dialogInterface, i) -> {
                        });
                builder.create().show();
            }
        }
    }

    /**
     * Splits the body on commas and then each "title" fragment on colons. If the part after the
     * first colon contains REQUEST_NSFWART, it becomes MAIN_KEYWORD. Example: the fragment
     * "\"title\":\"chilloutmix.safetensors [x]\"" gives "chilloutmix.safetensors" after the quotes
     * are removed and the text is cut at the space.
     */
    @Override
    public void onSdApiResponse(String requestType, String responseBody) {
        mResponseBody = responseBody;
        if (Utils.DBG) Log.d("sdbeautypicker", "onSdApiResponse: main" + requestType + "body = " + responseBody);
        for (String s : mResponseBody.split(",")) {
            if (s.contains("title")) {
                if (s.split(":")[1].contains(REQUEST_NSFWART)) {
                    MAIN_KEYWORD = s.split(":")[1].replace("\"", "");

                    if (MAIN_KEYWORD.contains(" ")) {
                        // keep only the part before the first space
                        int position = MAIN_KEYWORD.indexOf(' ');
                        MAIN_KEYWORD = MAIN_KEYWORD.substring(0, position);
                    }
                    if (Utils.DBG) Log.d("sdbeautypicker", "split = " + MAIN_KEYWORD);
                }
            }
        }
    }




    /**
     * Clears both the field and its saved copy, so the prompt is not restored on the next launch.
     */
    public void onDeletePrompt(View view) {
        etPrompt.setText("");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("originalPrompt","");
        editor.apply();
    }

    /**
     * No-op handler with the DialogInterface.OnClickListener signature, usable as a method
     * reference for dialog buttons that should only close the dialog.
     */
    private static void ignoreDialogClick(DialogInterface d, int which) {
    }




    /**
     * Null entries are skipped, so a view missing from the current layout does not throw here.
     */
    private void setVisibilityForViews(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);

            }

        }

    }

    /**
     * The first time it runs with the stored flag true, which is the default, it stores false and
     * hides the help and promo views. With armed true it flips the help block, showing it if the
     * info view is gone and hiding it otherwise; with false it always hides it. The version label
     * and guide line follow the help text. The final counter check hides the promo buttons below
     * IS_LOVER, whichever branch ran.
     */
    void toggleHelp(Boolean armed) {

        TextView textView = findViewById(R.id.info);
        TextView textView2 = findViewById(R.id.info2);
        TextView textView3 = findViewById(R.id.info3);


        // The version text is fixed here rather than read from the package.
        String versionName = "1.56";
        TextView textViewVersion = findViewById(R.id.versionName);
        textViewVersion.setText(String.format("Version %s", versionName));
        View viewGuide = findViewById(R.id.guideLine);


        ImageButton appAnimeMain = findViewById(R.id.appAnimeMain);
        ImageButton appDrawMain = findViewById(R.id.appDrawMain);
        ImageButton videoWatchMain = findViewById(R.id.videoWatchMain);

        SharedPreferences sharedPreferences = getSharedPreferences(SPHelp, Context.MODE_PRIVATE);
        boolean displayHelp = sharedPreferences.getBoolean(SPHelp, true);
        if (displayHelp) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(SPHelp, false);
            editor.apply();

            setVisibilityForViews(View.GONE, textView, textView2, textView3, appAnimeMain, appDrawMain, videoWatchMain);

        }
        if (armed) {
            // The info view's current visibility decides which way the toggle goes.
            if (textView.getVisibility() == View.GONE) {

                setVisibilityForViews(View.VISIBLE, textView, textView2, textView3, viewGuide, textViewVersion);
                SharedPreferences adCountSP = getSharedPreferences(Utils.SPAdmobFullCount,MODE_PRIVATE);
                int adCountValue = adCountSP.getInt(Utils.SPAdmobFullCount, 0);

                // Above 15 the promo buttons are shown, but the check at the end hides them again
                // while the counter is under IS_LOVER.
                if (adCountValue > 15) {
                    setVisibilityForViews(View.VISIBLE, appAnimeMain, appDrawMain, videoWatchMain);
                }

            }
            else {
                setVisibilityForViews(View.GONE, textView, textView2, textView3, viewGuide, appAnimeMain, appDrawMain, videoWatchMain, textViewVersion);
            }
        } else {
            setVisibilityForViews(View.GONE, textView, textView2, textView3, viewGuide, appAnimeMain, appDrawMain, videoWatchMain, textViewVersion);


        }
        SharedPreferences adCountSP = getSharedPreferences(Utils.SPAdmobFullCount, MODE_PRIVATE);
        int adCountValue = adCountSP.getInt(Utils.SPAdmobFullCount, 0);
        if(adCountValue < Utils.IS_LOVER) {
            appAnimeMain.setVisibility(View.GONE);
            appDrawMain.setVisibility(View.GONE);
            videoWatchMain.setVisibility(View.GONE);
            if (Utils.DBG) Log.d("sdbeautypicker", "[Main2] Hide watch video because sp = " + adCountValue);
        }
    }

    /**
     * Phrases removed from prompts by both generate handlers, filled once per onCreate by
     * childLimitAdd. Matching is case-sensitive substring matching on the prompt text.
     */
    Set<String> childLimits = new HashSet<>();

    private void childLimitAdd() {
        // For ages 1 to 16 it adds five spellings each. Example: i=7 adds ",7 year old", ",7 years
        // old", " 7 years old", ",7yo" and " 7yo".
        int start = 1;
        int end = 16;

        for (int i = start; i <= end; i++) {
            String limit1 = "," + i + " year old";
            String limit2 = "," + i + " years old";
            String limit3 = " " + i + " years old";
            String limit4 = "," + i + "yo";
            String limit5 = " " + i + "yo";
            childLimits.add(limit1);
            childLimits.add(limit2);
            childLimits.add(limit3);
            childLimits.add(limit4);
            childLimits.add(limit5);
        }

        // Word forms are added only with the comma prefix, for example ",three year old".
        String[] ageArray = {"a", "two", "three", "four", "five", "six", "seven","eight","nine","ten","eleven","twelve","thirteen","fourteen","fifteen","sixteen"};

        for (String age : ageArray) {
            String limit = "," + age + " year old";
            childLimits.add(limit);
        }

        // Each word is added as written, in lower case and in upper case. The set absorbs
        // duplicate forms, so "child" yields "child" and "CHILD".
        String[] childWords = {"junior", "childish", "child","children","little kid","little boy","little body","little girl"};
        for (String s : childWords) {
            childLimits.add(s);
            childLimits.add(s.toLowerCase());
            childLimits.add(s.toUpperCase());
        }
    }

    /**
     * "Yes" dismisses the dialog and finishes the activity; "No" only dismisses it.
     */
    public void customExitDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_exit_dialog);

        TextView yesTextView = dialog.findViewById(R.id.textViewYes);
        TextView noTextView = dialog.findViewById(R.id.textViewNo);

        noTextView.setOnClickListener(view -> dialog.dismiss());
        yesTextView.setOnClickListener(view -> {
            dialog.dismiss();
            finish();
        });
        dialog.show();
    }
    /**
     * "Yes" opens Utils.backupLink in the Play Store app. If that app is not installed, the
     * package is cleared and the link is started again for any handler.
     */
    public void customLinkDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_link_dialog);

        TextView yesTextView = dialog.findViewById(R.id.textViewYes);
        TextView noTextView = dialog.findViewById(R.id.textViewNo);

        noTextView.setOnClickListener(view -> dialog.dismiss());
        yesTextView.setOnClickListener(view -> {
            dialog.dismiss();

            Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
            googlePlayIntent.setData(Uri.parse(Utils.backupLink));
            googlePlayIntent.setPackage("com.android.vending");
            try {
                startActivity(googlePlayIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(googlePlayIntent.setPackage(null));
            }

        });
        dialog.show();
    }


    /**
     * Starts a billing connection. On success, a one-off executor thread asks for subscriptions.
     * Any acknowledged subscription sets Utils.isPremium true and marks the button, while an empty
     * list sets it false and restores the plain button. Present but unacknowledged purchases leave
     * the flag unchanged. The thread then sleeps a second and posts a UI-thread step that only
     * logs.
     */
    private void query_purchase() {
        if (Utils.DBG) Log.d("sdbeautypicker", "[Main] query_purchase +");

        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        if (Utils.DBG)
                            Log.d("sdbeautypicker", "[Main] onBillingServiceDisconnected:  from MainActivity");
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // Any setup result other than OK does nothing here, so Utils.isPremium
                        // keeps its previous value.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The BillingClient is ready. You can query purchases here.

                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(() -> {

                                try {
                                    billingClient.queryPurchasesAsync(
                                            QueryPurchasesParams.newBuilder()
                                                    .setProductType(BillingClient.ProductType.SUBS)
                                                    .build(),
                                            (queryPurchaseResult,
                                             list) -> {
                            if (Utils.DBG) Log.d("sdbeautypicker", "[Main] onBillingSetupFinished");

                            if (!list.isEmpty()) {
                                for (Purchase purchase : list) {
                                    if (purchase != null && purchase.isAcknowledged()) {
                                            verifySubPurchase(purchase);
                                            Utils.isPremium = true;
                                            if (Utils.DBG) Log.d("sdbeautypicker", "onBillingSetupFinished - [Main] isPremium is true");
                                            if (Utils.DBG) Log.d("sdbeautypicker", "onBillingSetupFinished: list = " + list);
                                            Button buttonGenerate = findViewById(R.id.btnGenerate);
                                            buttonGenerate.setText(String.format("%s Pro",getString(R.string.generate)));
                                            buttonGenerate.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.roundbuttonred));

                                    }else {if (Utils.DBG) Log.d("sdbeautypicker", "onBillingSetupFinished - [Main] isPremium is false?");}
                                }
                            } else {
                                Utils.isPremium = false;
                                if (Utils.DBG) Log.d("sdbeautypicker", "[Main] There's no purchased list.No premium");
                                Button buttonGenerate = findViewById(R.id.btnGenerate);
                                buttonGenerate.setText(getString(R.string.generate));
                                buttonGenerate.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.roundbutton));
                            }
                        });

                    } catch (Exception e) {
                        // A failure while issuing the query is treated the same as having no
                        // subscription.
                        Utils.isPremium = false;
                        if (Utils.DBG) Log.d("sdbeautypicker", "[Main] There's no purchased list.No premium");
                        Button buttonGenerate = findViewById(R.id.btnGenerate);
                        buttonGenerate.setText(getString(R.string.generate));
                        buttonGenerate.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.roundbutton));
                    }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                if (Utils.DBG) Log.d("sdbeautypicker", "onBillingSetupFinished: e = " + e);
            }
        runOnUiThread (() -> {
            if(Utils.isPremium) {
                if (Utils.DBG) Log.d("sdbeautypicker", "[Main] onBillingSetupFinished isPremium true");
            }
            else {
                if (Utils.DBG) Log.d("sdbeautypicker", "[Main] onBillingSetupFinished isPremium false");
            }

        });
    });
    // shutdown lets the single queued task finish and then ends the thread, so every call to this
    // method gets its own short-lived executor.
    executor.shutdown();
}
                    }
            });
        if (Utils.DBG) Log.d("sdbeautypicker", "[Main] query_purchase -");
    }

    /**
     * Sends an acknowledge request for the purchase token. The outcome is only logged, so callers
     * never learn whether it succeeded. query_purchase grants premium only for acknowledged
     * purchases, so a successful acknowledgement here takes effect at its next run.
     */
    void verifySubPurchase(Purchase purchases) {


        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchases.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {

                if (Utils.DBG)
                    Log.d("sdbeautypicker", "verifySubPurchase " + purchases.getOrderId());
            }
        });
        if (Utils.DBG)
            Log.d("sdbeautypicker", "Purchase Token: " + purchases.getPurchaseToken());

        if (Utils.DBG)
            Log.d("sdbeautypicker", "Purchase Time: " + purchases.getPurchaseTime());

        if (Utils.DBG)
            Log.d("sdbeautypicker", "Purchase OrderID: " + purchases.getOrderId());
    }

}
