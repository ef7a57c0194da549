/*
 * Static helpers and app-wide settings shared by the app's screens. Public static fields hold the
 * current generation state, and the last writer wins: setStyle writes P_PROMPT, N_PROMPT and
 * mStyle from a preset table, requestNumber overwrites numberOfPictures or numberOfAdmobSkip from
 * a server reply, and the three-argument saveBitmapToExternalStorage records savedImage. Image
 * helpers convert bitmaps to and from Base64 and copy EXIF metadata as a JSON string, which
 * getImageExif produces and saveImageExif replays. They also build white-on-black masks and padded
 * outpaint canvases, and load, crop and save pictures. isURLReachable, requestNumber and
 * translateTextToEnglish block their caller until a reply or failure, and only getScreenWidth
 * needs an instance built with a Context.
 */
package com.pelvenor.sdbeautypicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.pelvenor.sdbeautypicker.translate.GoogleTranslate;
import com.scottyab.rootbeer.RootBeer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static final String TAG = "sdbeautypicker";
    /**
     * Every Log call in this class sits inside a check of this flag, and it is not final, so
     * logging can be switched on at runtime.
     */
    public static boolean DBG = false;
    public static boolean HTTPS_SUPPORT_V2 = true;
    /**
     * Read once during static initialization to build baseServerUrl, so reassigning it later
     * leaves baseServerUrl unchanged.
     */
    public static String SECURE_DOMAIN = "https://node1.appserver.example/";
    public static final String USER_AGENT = "picker1.56beauty";
    public static final boolean RELEASE_NOTE_SHOW = false;

    public static final String SERVER_TRANSLATE_GOLD = "http://node4.appserver.example:8875";
    public static final String SECURE_DOMAIN_RED = "https://node2.appserver.example/";
    public static final String SECURE_DOMAIN_SNOW = "https://node1.appserver.example/";
    public static final String SECURE_DOMAIN_BROWN = "https://node3.appserver.example/";
    /**
     * Both gallery paths are concatenated from SECURE_DOMAIN_BROWN at class load; the low one is
     * final while the high one can be reassigned.
     */
    static final String SECURE_GALLERY_LOW = SECURE_DOMAIN_BROWN + "picture/" + "picturelow/";
    static String SECURE_GALLERY_HIGH = SECURE_DOMAIN_BROWN + "picture/" + "picture/";
    public static String URL_GALLERY = "http://node3.appserver.example/picture/";
    /**
     * requestNumber picks the counter to fill by searching the fetched URL for "number" or
     * "admob", so this URL and URL_FEATURE_ADMOB_SKIP must keep those words in their paths.
     */
    public static String URL_GALLERY_NUMBER = SECURE_DOMAIN_BROWN + "picture/" + "number.txt";
    public static String URL_GALLERY_SECURE = SECURE_DOMAIN_BROWN + "picture/";
    public static String URL_FEATURE_BACKUP_APP = "http://node3.appserver.example/" + "info/" + "aibeautylink2.txt";
    public static String URL_FEATURE_ADMOB_SKIP = SECURE_DOMAIN_BROWN + "picture/" + "admobskip.txt";
    public static String TRANSLATE_API = "";

    /**
     * These three start as empty strings rather than null; of them only savedImage is written in
     * this class, by the three-argument saveBitmapToExternalStorage after a successful write.
     */
    @Nullable
    public static String webLink = "";
    @Nullable
    public static String backupLink = "";
    @Nullable
    public static String savedImage = "";

    public static final String SPCheckbox = "CheckBoxPrefs";
    public static final String SPDark = "dark";
    static final String SPVersion = "version";
    public static final String SPAdmobFullCount = "admobFullCount";
    public static String SPAdmobReady = "admobReady";
    public static SharedPreferences spAdmobReady;
    public static final String SPStyle = "style";
    public static final String SPCfgScale = "cfgscale";
    public static final String SPRatio = "ratios";
    public static final String SPNegative = "negative";
    public static final String SPQuality = "quality";
    public static final String SPAge = "ageValue";
    static final boolean FEATURE_EXIT_DIALOG = false;

    public static final int IS_CRAZY = 300;
    public static final int IS_PSYCHO = 500;
    public static final int IS_MANIA = 100;
    public static final int IS_FAN = 50;
    public static final int IS_LOVER = 200;
    public static int delay = 1000;
    public static boolean isPremium = false;

    public static final int RATIO_SQUARE = 512;
    public static final int RATIO_WIDTH = 412;
    public static final int RATIO_HEIGHT = 700;

    /**
     * Aliases of the base sizes, not independent values: changing RATIO_SQUARE also changes
     * RATIO_SQUARE_HIGH, and likewise for width and height.
     */
    public static final int RATIO_SQUARE_HIGH = RATIO_SQUARE;
    public static final int RATIO_WIDTH_HIGH = RATIO_WIDTH;
    public static final int RATIO_HEIGHT_HIGH = RATIO_HEIGHT;
    public static final int RATIO_SQUARE_PREMIUM = 704;
    public static final int RATIO_WIDTH_PREMIUM = 604;
    public static final int RATIO_HEIGHT_PREMIUM = 904;
    public static final int RATIO_SQUARE_SUPER = 600;
    public static final int RATIO_WIDTH_SUPER = 504;
    public static final int RATIO_HEIGHT_SUPER = 796;
    public static final int RATIO_SQUARE_LOW = 350;
    public static final int RATIO_WIDTH_LOW = 300;
    public static final int RATIO_HEIGHT_LOW = 500;
    public static final boolean TEST_MODE_RED = false;

    /**
     * Positive-prompt presets kept as plain text that this class never parses; setStyle copies
     * exactly one of them into P_PROMPT for each position from 0 to 44, and each preset is used by
     * one position.
     */
    public static final String PROMPT_BARBIE_BEACH = "masterpiece, high quality, highres, Highest picture quality, <pale skin:1.6>, highlighted face, studio light, shiny skin, glowing face,((oily skin)), lightening on face, glossy skin,the lights shine brightly on face,bright skin, ((((barbie outfit)))), (doll), Perfect face, barbie style skirt, barbie style shirts,";
    public static final String PROMPT_SANTA_BEACH = "masterpiece, high quality, highres, Highest picture quality, <pale skin:1.6>,  highlighted face, studio light, shiny skin, glowing face,((oily skin)), lightening on face, glossy skin,the lights shine brightly on face,bright skin, ((((santa cloth)))), santa hat, santa style tight skirt, santa tight style shirts,";
    public static final String PROMPT_RICHARD_BEACH = "masterpiece, high quality, highres, Highest picture quality, 1man, solo, attractive stunning 22-years-old man, Asian, male, short pants,";
    public static final String PROMPT_DAVID_REAL = "masterpiece, high quality, highres, Highest picture quality, 1man, wearing suit, solo, attractive stunning 24-years-old man, European, British man,long pants,";
    public static final String PROMPT_VOLLEY_BEACH = "masterpiece, high quality, highres, Highest picture quality, wearing tight beach volleyball uniform,volleyball pose,at the sandy beach, <pale skin:1.6>, solo, contagious smile, highlighted face, volley ball, orange brown hair";

    public static final String PROMPT_XX_BEACH = "(masterpiece, high quality, highres, Highest picture quality), <pale skin:1.6>, ㅡ face with short middle, colorful micro bikini, highlighted face, studio light, shiny skin, glowing face,((oily skin)), without shadow, lightening on face, glossy skin,the lights shine brightly on face,bright skin,cleavage,background beach, lying on a white bean bag, big eyes";
    public static final String PROMPT_ORI_PIECE = "masterpiece, high quality, highres, Highest picture quality, <lora:InoueOrihime-2k:1>, inoueorihime, hair ornament, casual";
    public static final String PROMPT_YAMATO_PIECE = "<lora:yamato_v2:1>yamato, high ponytail, hair ornament, parted lips, white hair, hoop earrings,   orange eyes,  multicolored hair,  lips, thighs, solo, curled horns, horns, green hair, long hair, red horns";
    public static final String PROMPT_NAMI_PIECE = "nami , bangle, bangs, bare shoulders, belt, bikini, bikini top only, jean, bracelet, breasts, bubble, cleavage, denim, earrings, green belt, green bikini, groin, jeans,  jewelry, (large breasts, wide hip:1), log pose, shoulder tattoo, swimsuit, masterpiece, <lora:nami-26:0.8>, black eyes,joyful, smile";

    public static final String PROMPT_RACING_REAL = "pit girl, tight cutting dress, tight skirt, up-style hair, tight mini skirt, asymmetrical_hair, background racing car, background Motor racing circuit, tight shirts";
    public static final String PROMPT_NURSE_REAL = "best quality, masterpiece, ultra high res, photorealistic, idol style skirt, idol style shirts, nurse,nurse uniform <lora:nurse_v11:0.5>,Emma Watson, nurse tight style (skirt), nurse tight style shirts";
    public static final String PROMPT_SCHOOL_REAL = "best quality, masterpiece, ultra high res, photorealistic, idol style skirt, idol style shirts, School Dress, School uniform, jisoo, jennie, school style skirt, school style shirts,";
    public static final String PROMPT_WIDOW_REAL = "((black widow)), (Scarlett Johansson), black widow style skirt, black widow style shirts,ginger hair,black leather style,";
    public static final String PROMPT_BRIDE_REAL = "best quality, masterpiece, ultra high res, photorealistic, idol style skirt, idol style shirts,(bride:1.5),windblown hair,cerebral smile,wedding hall, wedding style skirt, wedding style shirts,";
    public static final String PROMPT_OFFICE_REAL = "best quality, masterpiece, ultra high res, photorealistic, idol style skirt, idol style shirts, <lora:officeuniform:0.6>, office uniform,office vest,office,cerebral smile, micro mini skirt";
    public static final String PROMPT_HARLEY_REAL = "best quality, masterpiece, ultra high res, photorealistic, idol style skirt, idol style shirts, <lora:HarleyQuinnV2:0.9>, harleyquinn, Margot Robbie, city street, crazy smile, (high detailed skin:1.2), harleyquinn tight style skirt, harleyquinn  tight style shirts,";
    public static final String PROMPT_MILITARY_BEACH = "best quality, masterpiece, ultra high res, photorealistic, idol style skirt, idol style shirts,(military uniform:1.0), cerebral smile, Margot Robbie, military tight style (pants), military tight style shirts,";
    public static final String PROMPT_EMILY_PICX = "best quality, masterpiece, ultra high res, photorealistic, dark blonde hair, easter europe, counter light, (hyperrealism, soft light, sharp), idol style skirt, tight style shirts,";
    public static final String PROMPT_HAZEL_PICX = "best quality, masterpiece, ultra high res, photorealistic, beautiful Black woman, counter light, (hyperrealism, soft light, sharp), idol style skirt, tight style shirts,";
    public static final String PROMPT_AVA_PICX = "best quality, masterpiece, ultra high res, photorealistic, asian beauty, counter light, (hyperrealism, soft light, sharp), idol style skirt, tight style shirts,";

    public static final String PROMPT_ALITA_REAL = "best quality, masterpiece, ultra high res, photorealistic, idol style skirt, idol style shirts,";
    public static final String PROMPT_ARIA_DREAM = "masterpiece, high quality, highres, Highest picture quality, shiny face,shiny hair, red lip, curly hair, bright face, studio lightening, idol style skirt, idol style shirts,";
    public static final String PROMPT_ANGEL_REAL = "best quality, masterpiece, ultra high res, photorealistic, ((angel)), (european beauty:0.8),brown eyebrows, long flowing blonde hair, ethereal gown, glowing halo, large feathered wings, serene expression, celestial background, soft lighting, white long dress, (not sexy), idol style skirt, tight style shirts,";
    public static final String PROMPT_ANIM_NEW = "anime, beauty face, solo, anime style skirt, anime style shirts,";
    public static final String PROMPT_ANIM_OLD = "anime, beautiful face,highres, solo, anime style skirt, anime style shirts,";

    static final String PROMPT_AMERICAN = "best quality, masterpiece, ultra high res, photorealistic, (american beauty:0.8), blonde hair,tight style skirt, tight style shirts,";
    static final String PROMPT_ASIAN = "best quality, masterpiece, ultra high res, photorealistic,  (korean beauty:0.8), idol style skirt, tight style shirts,";
    static final String PROMPT_BAR = "a woman with hair sticking out, She sits and laughs and winks at me, drunk, bar, a realistic gritty photo of an dirty drunk, next to a tipped over bottle of whiskey, unreal engine, artstation, detailed, digital painting, cinematic, unreal 5, daz, hyperrealistic, octane render, ((intricate details)), detailed eyes, hdr, ((intricate details, hyperdetailed)), closeup of the face, bartender style skirt, bartender style shirts,";
    static final String PROMPT_BLANK = "best quality, masterpiece, ultra high res, photorealistic,beautiful female,tight style skirt, tight style shirts,";
    static final String PROMPT_BRAZIL = "best quality, masterpiece, ultra high res, photorealistic, (brazilian beauty:0.8), brazil style skirt, brazil style shirts,";
    static final String PROMPT_CHINESE = "best quality, masterpiece, ultra high res, photorealistic, (chinese beauty:0.8), china tight style skirt, china tight style shirts,";
    static final String PROMPT_EURO = "best quality, masterpiece, ultra high res, photorealistic, (european beauty:0.8), european style skirt, european style shirts,";
    static final String PROMPT_FILIPINO = "best quality, masterpiece, ultra high res, photorealistic,  (Philippines beauty:0.8), tight style skirt, tight style shirts,";
    static final String PROMPT_AIRPLANE = "(flight attendant uniform working),Airline Stewardess, 1 girl,in airplane,stewardess style skirt, stewardess style shirts,";
    static final String PROMPT_ELF = "elf, priestess,fantasy, crystal, jewelry,necklace,flower,eyelashes,beautiful, detailed eyes,forest, shiny, graceful, medieval style skirt, medieval style shirts,";
    static final String PROMPT_FUTURE = "detailed European Pretty Young Girl Storm Rain movie Jacket coat, Futuristic sci-fi fashion, royal attire by ismail inceoglu dragan bibin hans thoma greg rutkowski " +
            "Alexandros Pyromallis Nekro Rene Margitte illustrated Perfect face, sharp chine, fine details, realistic shaded, fine-face, pretty face cyberpunk, neotokyo, " +
            "synthwave, aesthetics, futuristic, low-emission-neon, bladerunner, future style skirt, future style shirts,";
    static final String PROMPT_JAPAN = "best quality, masterpiece, ultra high res, photorealistic, (japanese beauty:0.8), smile, dressed up, face,japanese style skirt, japanese style shirts,";
    static final String PROMPT_MONGOLIAN = "best quality, masterpiece, ultra high res, photorealistic,  (mongolian beauty:0.8), mongol style skirt, mongol style shirts,";
    static final String PROMPT_NEGRO = "best quality, masterpiece, ultra high res, photorealistic, (negro beauty:0.9), idol style skirt, tight style shirts,";
    static final String PROMPT_INDIAN = "best quality, masterpiece, ultra high res, photorealistic, (indian beauty:0.8), india style skirt, india style shirts,";
    static final String PROMPT_PRINCESS = "best quality, masterpiece, ultra high res, photorealistic, cyberpunk lights, (princess beauty:0.8),queen, vintage, long elegant dress, super rich, crown, smile,elegant princess, face, ";
    static final String PROMPT_REST = "cinematic lighting,film grain, full restaurant room, RAW photo of waitress, (waitress outfit:1.2), (serving dishes:1.2), holding dish, (middle of restaurant:1.2), (many people in restaurant:1.3), happy,waitress style skirt, waitress style shirts,";
    static final String PROMPT_RUSSIA = "best quality, masterpiece, ultra high res, photorealistic, (russian beauty:0.8), russian style skirt, russian style shirts,";
    static final String PROMPT_VAMPIRE = "best quality, masterpiece, ultra high res, photorealistic, vampire,((pale skin:1.3)), (teeth like dracula),  red lipstick, (black modest long dress), dark eyeshadow,(perfect beautiful face),((vampire woman)), slender, victorian back dark alley, night time, from above, black style shirts,";
    static final String PROMPT_WONDER = "wonderwoman, Gal Gadot, best quality, masterpiece, ultra high res, photorealistic, closeup of the face,wonderwoman style skirt, wonderwoman style shirts,";
    /**
     * Current positive prompt, overwritten by setStyle; its initial text matches none of the
     * presets, so it stays in use until setStyle is first called.
     */
    public static String P_PROMPT = "ultra realistic details sharp focus detailed (korean beauty:0.8) (korean mixed), idol style skirt, tight style shirts,";
    /**
     * Current negative prompt; only some setStyle positions replace it, so its value can carry
     * over from an earlier selection.
     */
    public static String N_PROMPT = "naked, porn, nsfw, EasyNegative, BadDream, ng_deepnegative_v1_75t, bad-hands-5, (low quality:2), lowres, bad anatomy, ((monochrome)),";
    /**
     * Negative-prompt presets; setStyle copies N_PROMPT_BLANK, N_PROMPT_ANIM or N_PROMPT_FUTURE
     * into N_PROMPT for particular positions.
     */
    static String N_PROMPT_BLANK = "naked, porn, nsfw, EasyNegative, BadDream, ng_deepnegative_v1_75t, bad-hands-5, (low quality:2), lowres, bad anatomy, ((monochrome)),";
    static String N_PROMPT_REAL = "(worst quality, low quality, bad_pictures, negative_hand-neg:1.2)";
    static String N_PROMPT_ANIM = "naked, porn, nsfw, EasyNegative, BadDream, bad-hands-5, bad anatomy,worst quality, low quality, ";
    /**
     * Holds the same text as N_PROMPT's initial value.
     */
    public static String N_PROMPT_DEFAULT = "naked, porn, nsfw, EasyNegative, BadDream, ng_deepnegative_v1_75t, bad-hands-5, (low quality:2), lowres, bad anatomy, ((monochrome)),";
    static String N_PROMPT_FUTURE = "easynegative, nfixer, nartfixer, nrealfixer, CGI, 3d, doll, cartoon, anime, illustration, drawing, digital art, digital painting, sketch, lowres, text, cropped, (worst quality:2), (low quality:2), (normal quality:2), jpeg artifacts, ugly, duplicate, poorly drawn hands, poorly drawn face, deformed, blurry, logo, big hands, ugly mouth, ugly eyes, missing teeth, crooked teeth, close up, out of frame, morbid, mutilated, extra fingers, mutation, dehydration, bad anatomy, bad proportions, extra limbs, cloned face, disfigured, gross proportions, malformed limbs, missing arms, missing legs, extra arms, extra legs, fused fingers, too many fingers, long neck, (more than two arms per body:1.5), (more than two legs per body:1.5), (more than five fingers on one hand:1.5), multi arms, multi legs, ((monochrome)), ((grayscale)), skin spots, acne, skin blemishes, bad arm anatomy, bad leg anatomy, bad hand anatomy, bad finger anatomy, un-detailed skin, semi-realistic, mutated hands and fingers, fused, cloned, giantess, odd eyes, long fingers, out of view, cut off, mutated, paintings, sketches, age spots, glans, ewer fingers, (deformed iris, deformed pupils, fused lips and teeth:1.2),";

    /**
     * Label of the selected preset, written by setStyle together with P_PROMPT; it reads "EURO"
     * before any selection.
     */
    public static String mStyle = "EURO";
    public static long mSeed = -1;
    public static long mSeedTemp = -1;
    /**
     * Concatenated once at class load from SECURE_DOMAIN's initial value.
     */
    public static String baseServerUrl = SECURE_DOMAIN + "real";
    static String forceUrl = "";
    /**
     * Default gallery count, kept until requestNumber parses a numeric reply from a URL containing
     * "number".
     */
    public static int numberOfPictures = 77;
    /**
     * Stays 0 until requestNumber gets a non-empty numeric reply from a URL containing "admob".
     */
    public static int numberOfAdmobSkip = 0;
    public static String level = "Lv.0";
    public static String nara = "null";
    /**
     * Held only for getScreenWidth; the static methods take their Context or Activity as a
     * parameter instead.
     */
    private final Context _context;

    public Utils(Context context) {
        this._context = context;
    }

    /**
     * Reports whether url answers a GET with status 200 or 422. It first requires an active
     * network, then connects with the connect phase limited to 3000 ms; waiting for the response
     * uses the connection's default read timeout. Network I/O runs on the caller's thread, so this
     * must not be called on the Android main thread. Any IOException, including a malformed URL or
     * unknown host, yields false.
     */
    public static boolean isURLReachable(Context context, String url) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) // Check if a network is available
        {
            try {
                URL verifyUrl = new URL(url);
                HttpURLConnection connectUrl = (HttpURLConnection) verifyUrl.openConnection();
                connectUrl.setConnectTimeout(3000);
                connectUrl.setRequestMethod("GET");
                connectUrl.setDoInput(true);
                connectUrl.setDoOutput(false);
                // Identifies the app to the server; requestNumber sends the same User-Agent
                // header.
                connectUrl.setRequestProperty("User-Agent", Utils.USER_AGENT);
                connectUrl.connect();
                int responseCode = connectUrl.getResponseCode();
                String responseMessage = connectUrl.getResponseMessage();
                // The code and message are read before disconnecting, so they stay usable for the
                // checks and the log line below.
                connectUrl.disconnect();
                if (responseCode == HttpURLConnection.HTTP_OK) {// 200
                    if (DBG) {
                        Log.d(TAG, "isURLReachable true");
                    }
                    return true;
                } else if (responseCode == 422) {
                    return true;
                } else {
                    if (DBG) {
                        Log.d(TAG, "false, code = " + responseCode + " url = " + verifyUrl + "," + responseMessage);
                    }
                    return false;
                }
            } catch (IOException e) {
                if (DBG) {
                    Log.d(TAG, "false with exception = " + e);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Sends text to GoogleTranslate with target "en" and waits for the result, so the calling
     * thread blocks until the task finishes. There are three outcomes: an empty result falls back
     * to local character substitution; a result identical to the input is treated as untranslated
     * and has its non-ASCII runs stripped; any other result is returned as it is. Exceptions from
     * waiting on the task propagate to the caller.
     */
    public static String translateTextToEnglish(String text) throws ExecutionException, InterruptedException {
        if (DBG) {
            Log.d(TAG, "translateTextToEnglish: " + text);
        }
        // get() is called without a timeout, so a stalled task keeps this thread waiting.
        String output = new GoogleTranslate().execute(text, "en").get();

        // Fallback when the translator returns nothing: one character is deleted and two others
        // become the words " or " and " people " with spaces around them, and the rest of the text
        // is left as typed.
        if (output.isEmpty()) {
            output = text.replace("\u304A", "");
            output = output.replace("\u3084", " or ");
            output = output.replace("\u4EBA", " people ");
            return output;
        }
        // An unchanged echo means nothing was translated; for example "café latte" comes back
        // identical and removeNonEnglishWords reduces it to "caf latte".
        if (text.equals(output)) {
            if (DBG) {
                Log.d(TAG, "translateTextToEnglish: removeNonEnglishWords.");
            }
            return removeNonEnglishWords(output);
        } else {
            return output;
        }
    }

    /**
     * Deletes each run of characters outside the 7-bit ASCII range rather than whole words,
     * keeping spaces and punctuation; "naïve plan" becomes "nave plan", and text with no ASCII at
     * all becomes an empty string.
     */
    public static String removeNonEnglishWords(String text) {
        return text.replaceAll("[^\\x00-\\x7F]+", "");
    }

    /**
     * Returns the default display's width in pixels as reported by Display.getSize. If getSize
     * throws, the Point keeps its initial (0, 0), so callers receive 0 and must tolerate it.
     */
    public int getScreenWidth() {
        WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size); // deprecated, but for now
        } catch (Exception e) {
            if (DBG) {
                Log.e("diffusionPaint", "Exception caught in getScreenWidth", e);
            }
        }
        return size.x;
    }

    /**
     * Decodes DEFAULT-flag Base64 text, which may contain line breaks, back into a Bitmap. Null or
     * empty input returns null before decoding, and malformed Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static Bitmap base64String2Bitmap(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a supported image format, so callers
        // must null-check even for non-empty input.
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * JPEG at quality 90, the same setting used when saving files, so the string is lossy and
     * drops any alpha channel.
     */
    public static String jpg2Base64String(Bitmap bitmap) {
        return bitmap2Base64String(bitmap, Bitmap.CompressFormat.JPEG, 90);
    }

    /**
     * PNG is lossless and keeps transparency; the encoder ignores the quality value 100.
     */
    public static String png2Base64String(Bitmap bitmap) {
        return bitmap2Base64String(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Compresses the whole image into memory, then Base64-encodes it with the DEFAULT flag, which
     * inserts line breaks into long output. A null image yields "" rather than null, which
     * base64String2Bitmap's empty check maps back to null.
     */
    public static String bitmap2Base64String(Bitmap image, Bitmap.CompressFormat format, int quality) {
        if (image == null) {
            return "";
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(format, quality, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Collects every EXIF tag present in the file into a JSON object mapping tag name to string
     * value, for later replay with saveImageExif. Tag names come from reflection over the public
     * TAG_ constants of ExifInterface, so the tag list follows whatever constants the linked
     * ExifInterface declares. Returns null when the file cannot be read or a field cannot be
     * accessed, and "{}" when no tag has a value.
     */
    public static String getImageExif(String filePath) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            JSONObject exifData = new JSONObject();
            for (Field field : ExifInterface.class.getFields()) {
                if (field.getName().startsWith("TAG_")) {
                    // The TAG_ constants are static, so get(null) needs no instance and yields the
                    // tag name string used as the JSON key.
                    String tag = field.get(null).toString();
                    String value = exif.getAttribute(tag);
                    // The orientation is always stored as 1 whatever the file says;
                    // getBitmapFromPath already rotates pixels by this tag, so a copy saved from
                    // such a bitmap then carries no second rotation.
                    if (tag.equals(ExifInterface.TAG_ORIENTATION)) {
                        value = "1";// fix orientation
                    } else if (tag.equals(ExifInterface.TAG_USER_COMMENT)) {
                        // For a UNICODE comment getAttribute returns only the character-code
                        // marker, so the raw bytes are re-read; UTF_16 decoding of bytes without a
                        // byte-order mark reads them as big-endian.
                        if ("UNICODE".equals(value)) {
                            byte[] bytesUserComment = exif.getAttributeBytes(ExifInterface.TAG_USER_COMMENT);
                            // the 8-byte "UNICODE\0" prefix decodes to 4 UTF-16 chars
                            value = new String(bytesUserComment, StandardCharsets.UTF_16).substring(4);
                        }
                    }
                    // getAttribute gives null for tags the file lacks, and those are left out, so
                    // the JSON lists only tags the file actually has.
                    if (value != null) {
                        exifData.put(tag, value);
                    }
                }
            }
            return exifData.toString();
        } catch (IOException | JSONException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes each key and value of a JSON object, as made by getImageExif, onto the image at path.
     * Null, and strings shorter than two characters (anything smaller than "{}"), are ignored;
     * "{}" itself parses but stages nothing. Attributes are staged first and written by one
     * saveAttributes call at the end, so a JSON failure part-way means nothing is written; errors
     * are only printed.
     */
    public static void saveImageExif(String path, @Nullable String exifDataString) {
        if (exifDataString == null || exifDataString.length() < 2) return;
        try {
            JSONObject exifData = new JSONObject(exifDataString);
            ExifInterface exif = new ExifInterface(path);
            Iterator<String> keys = exifData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString converts non-string JSON values to text, so numeric values still
                // become attribute strings.
                String value = exifData.getString(key);
                exif.setAttribute(key, value);
            }
            exif.saveAttributes();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Classifies by the exact width-to-height ratio: 600x400 gives 1.5, "landscape"; 400x600 gives
     * about 0.67, "portrait"; only exactly equal sides, or a null bitmap, give "square".
     */
    public static String getAspectRatio(Bitmap bitmap) {
        double aspectRatio = bitmap == null ? 1.0 : (double) bitmap.getWidth() / bitmap.getHeight();
        String str = "square";
        if (bitmap != null && aspectRatio > 1.0) {
            str = "landscape";
        } else if (bitmap != null && aspectRatio < 1.0) {
            str = "portrait";
        }
        return str;
    }

    /**
     * Saves bitmap as a JPEG at quality 90 in the public Pictures/sdSketch folder, copies EXIF
     * from exifDataString onto the file, then asks the media scanner to index it so galleries show
     * it. Unlike the three-argument overload it gives no user feedback and leaves savedImage
     * unchanged; a file with the same name is overwritten.
     */
    public static void saveBitmapToExternalStorage(Activity activity, Bitmap bitmap, String fileName, @Nullable String exifDataString) {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File galleryDir = new File(picturesDir, "sdSketch");
        if (!galleryDir.exists()) {
            galleryDir.mkdirs();
        }
        File imageFile = new File(galleryDir, fileName);
        try {
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.flush();
            }
            // EXIF is applied only after the try-with-resources block has closed the stream,
            // because saveAttributes rewrites the JPEG and needs the complete file on disk.
            saveImageExif(imageFile.getAbsolutePath(), exifDataString);
            // With null MIME types the scanner infers the type from the file extension, so
            // fileName should carry an image extension such as .jpg.
            MediaScannerConnection.scanFile(activity, new String[]{imageFile.toString()}, null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves under Pictures/beautyPicker and reports the outcome with a toast. A null bitmap, a
     * folder that cannot be created, or an IOException each show failed_to_save_image and return.
     * Success stores the absolute path in savedImage and shows saveSucceed. This overload writes
     * no EXIF.
     */
    public static void saveBitmapToExternalStorage(Activity activity, Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            Toast.makeText(activity, activity.getText(R.string.failed_to_save_image), Toast.LENGTH_SHORT).show();
            return;
        }
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File galleryDir = new File(picturesDir, "beautyPicker");
        if (!galleryDir.exists()) {
            // mkdirs returns false when the folder cannot be created, and the write below could
            // not succeed then, so the failure toast is shown without attempting it.
            if (!galleryDir.mkdirs()) {
                Toast.makeText(activity, activity.getText(R.string.failed_to_save_image), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        File imageFile = new File(galleryDir, fileName);
        if (DBG) {
            Log.d(TAG, "saveBitmapToExternalStorage: " + fileName);
        }
        try {
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.flush();
            }
            MediaScannerConnection.scanFile(activity, new String[]{imageFile.toString()}, null, null);
            // This method sets savedImage only after the file is written and the scan requested,
            // so the stored path refers to a completed save.
            savedImage = imageFile.getAbsolutePath();
            Toast.makeText(activity, activity.getString(R.string.saveSucceed), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            if (DBG) {
                Log.d(TAG, "got exception: " + e);
            }
            Toast.makeText(activity, activity.getText(R.string.failed_to_save_image), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns a painted overlay into a mask: every pixel with non-zero alpha becomes opaque white
     * and the rest shows a black background, whatever the original colours. When recover is
     * positive, the white region grows by about recover pixels. It does this by drawing a filled
     * white circle of that radius around each painted pixel that touches an unpainted neighbour.
     * Cost is one pass over all pixels with a 3x3 neighbour check, plus one circle per edge pixel.
     */
    public static Bitmap getDilationMask(Bitmap maskBmp, int recover) {
        // Two int arrays of width*height each: a 1000x1000 mask needs about 8 MB for them on top
        // of the bitmaps.
        int[] pixels = new int[maskBmp.getWidth() * maskBmp.getHeight()];
        int[] maskPixels = new int[maskBmp.getWidth() * maskBmp.getHeight()];
        maskBmp.getPixels(pixels, 0, maskBmp.getWidth(), 0, 0, maskBmp.getWidth(), maskBmp.getHeight());
        // painted pixels become white, transparent ones stay transparent
        for (int i = 0; i < maskPixels.length; i++) {
            // -1 is 0xFFFFFFFF, opaque white, and 0 is fully transparent, so drawing this bitmap
            // over black gives pure white wherever anything was painted.
            maskPixels[i] = Color.alpha(pixels[i]) == 0 ? 0 : -1;
        }
        Bitmap bmpMask = Bitmap.createBitmap(maskPixels, maskBmp.getWidth(), maskBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap ret = Bitmap.createBitmap(maskBmp.getWidth(), maskBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ret);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        // The black fill comes first so that transparent areas of the mask end up black rather
        // than transparent in the result.
        canvas.drawRect(0, 0, ret.getWidth(), ret.getHeight(), paint);
        canvas.drawBitmap(bmpMask, 0F, 0F, null);

        // recover of 0 or below returns the hard-edged mask without growth.
        if (recover > 0) {
            Paint brush = new Paint();
            brush.setColor(Color.WHITE);
            brush.setStyle(Paint.Style.FILL);

            // grow the mask by drawing a circle on every edge pixel
            for (int i = 0; i < pixels.length; i++) {
                if (Color.alpha(pixels[i]) != 0) {
                    boolean isEdge = false;
                    // Checks the eight neighbours and stops at the first transparent one;
                    // neighbours outside the bitmap are skipped, so a painted pixel on the border
                    // is not an edge just for touching the border.
                    for (int x = -1; x <= 1 && !isEdge; x++) {
                        for (int y = -1; y <= 1 && !isEdge; y++) {
                            if (x == 0 && y == 0) {
                                continue;
                            }
                            // Recovers coordinates from the flat index: with width 10, index 23 is
                            // column 3, row 2.
                            int xx = i % maskBmp.getWidth() + x;
                            int yy = i / maskBmp.getWidth() + y;
                            if (xx < 0 || xx >= maskBmp.getWidth()) continue;
                            if (yy < 0 || yy >= maskBmp.getHeight()) continue;
                            if (Color.alpha(pixels[xx + yy * maskBmp.getWidth()]) == 0) {
                                isEdge = true;
                            }
                        }
                    }
                    if (isEdge) {
                        // The circle is centred on the edge pixel, so it spreads both outward and
                        // inward; the inward part is already white and is unaffected.
                        canvas.drawCircle(i % maskBmp.getWidth(), i / maskBmp.getWidth(), recover, brush);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Crops by truncating the rectangle's float coordinates toward zero: RectF(10.7, 5.2, 110.9,
     * 105.2) gives x 10, y 5, width 100 and height 100. The rectangle must lie inside
     * originalBitmap, otherwise Bitmap.createBitmap throws IllegalArgumentException.
     */
    public static Bitmap extractBitmap(Bitmap originalBitmap, RectF rect) {
        return Bitmap.createBitmap(originalBitmap, (int) rect.left, (int) rect.top,
                (int) rect.width(), (int) rect.height());
    }

    /**
     * True for null or when every pixel has alpha 0; colour channels are ignored, so a fully
     * transparent bitmap with non-zero RGB still counts as empty. It returns at the first visible
     * pixel, so only blank bitmaps are scanned in full.
     */
    public static boolean isEmptyBitmap(Bitmap bitmap) {
        if (bitmap == null) return true;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for (int pixel : pixels) {
            if (Color.alpha(pixel) != 0) return false;
        }
        return true;
    }

    public static String getPathFromUri(Uri uri, Activity activity) {
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            try {
                InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                String tempFileName = "temp_file_" + System.currentTimeMillis();
                File tempFile = new File(activity.getCacheDir(), tempFileName);

                FileOutputStream outputStream = new FileOutputStream(tempFile);
                // Copies in 4 KB chunks; read returns -1 at end of stream, and only bytesRead
                // bytes of the last partial chunk are written.
                byte[] buffer = new byte[4 * 1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                return tempFile.getAbsolutePath();
            } catch (IOException e) {
                if (DBG) {
                    Log.e("diffusionPaint", "Cannot get Image Path from shared content.");
                }
                return null;
            }
        } else {
            // Only the DATA column, the stored file path, is requested.
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                String imagePath;
                try {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // moveToFirst is false when the query matched no rows, which returns null
                    // after closing the cursor.
                    if (cursor.moveToFirst()) {
                        imagePath = cursor.getString(columnIndex);
                    } else {
                        cursor.close();
                        return null;
                    }
                } catch (IllegalArgumentException illegalArgumentException) {
                    cursor.close();
                    return null;
                }
                cursor.close();
                return imagePath;
            }
            return null;
        }
    }

    /**
     * Builds a larger canvas for outpainting by padding bitmap along one axis: modes starting with
     * "outpaintV" (outpaintV, outpaintVT, outpaintVB) add height, and any other mode adds width.
     * The padding is sized so the padded side becomes about 4/3 of the original and, once the
     * image is scaled to squareSize, the other side falls on a multiple of 64. With onlyStripes
     * false the result is the original image on a canvas filled with color. With onlyStripes true
     * the canvas stays transparent except for the padding bands, which are painted with color and
     * reach slightly inward.
     */
    public static Bitmap getOutpaintBmp(Bitmap bitmap, String mode, int color, boolean onlyStripes, int squareSize) {
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        int stripeSize;
        int retWidth, retHeight;
        //squareSize : e.g. 512
        if (mode.startsWith("outpaintV")) {
            // Integer arithmetic, so 300*4/3 is 400; this branch covers images whose width is at
            // most 4/3 of height. Worked with 512x512 and squareSize 512: the target height is
            // 682.67, and the scaled width 512/682.67*512 = 384 is already 6*64. The height is
            // then 512/0.75 rounded to 683; minus 512 that is 171, and half of it rounds to 86,
            // giving 512x684.
            if (bmpHeight * 4 / 3 >= bmpWidth) {
                double side = bmpWidth;
                double size = squareSize;
                stripeSize = Math.round((Math.round(size / (Math.round(side / (bmpHeight * 4.0 / 3.0) * size / 64.0) * 64.0 / side))
                        - bmpHeight) / 2.0F);
            } else {
                // Wide images scale by squareSize over width instead: 1024x512 with squareSize 512
                // gives scale 0.5, padded height 682.67*0.5 = 341.33 snapped to 5*64 = 320, back
                // to 640 at full size, so the stripe is (640 - 512)/2 = 64 and the result is
                // 1024x640.
                double scale = (double) squareSize / bmpWidth;
                double side = bmpHeight;
                stripeSize = (int) Math.round((Math.round(4.0 * side / 3.0 * scale / 64.0) * 64.0 / scale - side) / 2.0);
            }
            retWidth = bmpWidth;
            retHeight = bmpHeight + stripeSize * 2;
        } else {
            // Horizontal mirror of the two vertical branches with width and height swapped, so
            // stripeSize pads the left and right sides.
            if (bmpWidth * 4 / 3 >= bmpHeight) {
                double side = bmpHeight;
                double size = squareSize;
                stripeSize = Math.round((Math.round(size / (Math.round(side / (bmpWidth * 4.0 / 3.0) * size / 64.0) * 64.0 / side))
                        - bmpWidth) / 2.0F);
            } else {
                double scale = (double) squareSize / bmpHeight;
                double side = bmpWidth;
                stripeSize = (int) Math.round((Math.round(4.0 * side / 3.0 * scale / 64.0) * 64.0 / scale - side) / 2.0);
            }
            retWidth = bmpWidth + stripeSize * 2;
            retHeight = bmpHeight;
        }

        //create new outpaint bitmap size with padding stripes
        Bitmap ret = Bitmap.createBitmap(retWidth, retHeight, Bitmap.Config.ARGB_8888);
        // stripeSize is the padding per side; a one-sided mode still receives the full
        // 2*stripeSize, placed on one side below.
        Canvas canvas = new Canvas(ret);
        Paint paint = new Paint();
        paint.setColor(color);
        if (!onlyStripes) {
            // Offsets start at the whole padding on both axes; one of them is 0 already, since
            // only one axis was padded.
            int tmpX = retWidth - bmpWidth;
            int tmpY = retHeight - bmpHeight;
            // Placement of the original: outpaintHL puts it at the right so new space is on the
            // left, outpaintHR at the left, outpaintVT at the bottom so space is on top,
            // outpaintVB at the top, and any other mode, including plain outpaintV and outpaintH,
            // centres it; stripe 86 in outpaintV gives tmpY = 172/2 = 86.
            switch (mode) {
                case "outpaintHL":
                    tmpY = 0;
                    break;
                case "outpaintHR":
                case "outpaintVB":
                    tmpX = 0;
                    tmpY = 0;
                    break;
                case "outpaintVT":
                    tmpX = 0;
                    break;
                default:
                    tmpX = tmpX / 2;
                    tmpY = tmpY / 2;
                    break;
            }

            // The whole canvas is filled first, so every pixel outside the drawn image carries
            // color, and transparent pixels in bitmap let that color show through.
            canvas.drawRect(0, 0, ret.getWidth(), ret.getHeight(), paint);
            canvas.drawBitmap(bitmap, tmpX, tmpY, null);

        } else {
            // Each band reaches linePos = stripeSize/8 pixels into the original area so it
            // overlaps the image edge; stripe 86 gives linePos 10, so outpaintV paints rows 0 to
            // 96 and the last 96 rows. One-sided modes paint the whole 2*stripeSize padding plus
            // linePos, and an unrecognised mode paints nothing, leaving a fully transparent
            // result.
            int linePos = stripeSize / 8;//inner margin of drawing line
            switch (mode) {
                case "outpaintV":
                    canvas.drawRect(0, 0, ret.getWidth(), stripeSize + linePos, paint);
                    canvas.drawRect(0, ret.getHeight() - stripeSize - linePos,
                            ret.getWidth(), ret.getHeight(), paint);
                    break;
                case "outpaintVT":
                    canvas.drawRect(0, 0, ret.getWidth(), stripeSize * 2 + linePos, paint);
                    break;
                case "outpaintVB":
                    canvas.drawRect(0, ret.getHeight() - stripeSize * 2 - linePos,
                            ret.getWidth(), ret.getHeight(), paint);
                    break;
                case "outpaintH":
                    canvas.drawRect(0, 0, stripeSize + linePos, ret.getHeight(), paint);
                    canvas.drawRect(ret.getWidth() - stripeSize - linePos, 0,
                            ret.getWidth(), ret.getHeight(), paint);
                    break;
                case "outpaintHL":
                    canvas.drawRect(0, 0, stripeSize * 2 + linePos, ret.getHeight(), paint);
                    break;
                case "outpaintHR":
                    canvas.drawRect(ret.getWidth() - stripeSize * 2 - linePos, 0,
                            ret.getWidth(), ret.getHeight(), paint);
                    break;
            }
        }
        return ret;
    }

    // Short side length when the long side is scaled to maxSize, rounded to a multiple of 64
    public static long getShortSize(Bitmap inputBitmap, int maxSize) {
        long result;
        // Landscape or square input scales the width to maxSize: 1024x768 with 512 gives
        // 768/1024*512/64 = 6, so 384; 1000x300 gives 2.4, rounded to 2, so 128; a very thin
        // 1000x40 gives 0.32 and returns 0.
        if (inputBitmap.getWidth() >= inputBitmap.getHeight()) {
            result = Math.round((double) inputBitmap.getHeight() / inputBitmap.getWidth() * maxSize / 64);
        } else {
            result = Math.round((double) inputBitmap.getWidth() / inputBitmap.getHeight() * maxSize / 64);
        }
        // The count of 64-pixel blocks is multiplied back here, so the result is a multiple of 64,
        // including 0.
        return result * 64L;
    }

    /**
     * Loads a file and applies its EXIF rotation to the pixels so the returned bitmap is upright.
     * A null path or undecodable file returns null, and an EXIF read failure leaves orientation at
     * 0 so the image comes back unrotated. Only the 90, 180 and 270 degree tags are applied;
     * mirrored orientations fall to default and get no transform.
     */
    public static Bitmap getBitmapFromPath(String curPhotoPath) {
        if (curPhotoPath != null) {
            Bitmap resBMP = BitmapFactory.decodeFile(curPhotoPath);
            // decodeFile returns null for missing or unreadable files, so no EXIF read is
            // attempted for them.
            if (resBMP == null) {
                return null;
            }
            int orientation = 0;
            try {
                ExifInterface exif = new ExifInterface(curPhotoPath);
                // ORIENTATION_UNDEFINED is returned when the tag is absent, which reaches the
                // default branch and leaves the matrix as identity.
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
            } catch (IOException ioex) {
                if (DBG) {
                    Log.e("diffusionpaint", "IOException get from returned file.");
                }
            }

            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    break;
            }
            // createBitmap sizes the result to the transformed bounds, so width and height swap
            // for 90 and 270 degree rotations.
            return Bitmap.createBitmap(resBMP, 0, 0, resBMP.getWidth(), resBMP.getHeight(), matrix, true);
        }
        return null;
    }

    /**
     * Builds an HTTP Basic Authorization header value from the fixed credentials string. NO_WRAP
     * keeps the Base64 on one line as a header value needs, where DEFAULT would insert a line
     * break; getBytes uses the platform default charset, UTF-8 on Android.
     */
    public static String getBasicAuth() {
        // credentials
        String credentials = "USERNAME:PASSWORD";
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Exact, case-sensitive match against 18 uppercase three-letter country codes; "kor" or the
     * two-letter "KR" return false, and a null country returns false because equals is called on
     * the constant.
     */
    @SuppressWarnings("AlibabaUndefineMagicConstant")
    public static boolean isExcludedCountry(String country) {
        if (DBG) {
            Log.d(TAG, "isExcludedCountry: country " + country);
        }
        return ("KOR".equals(country))||
                ("USA".equals(country))||
                ("JPN".equals(country))||
                ("CHN".equals(country))||
                ("IND".equals(country))||
                ("CAN".equals(country))||
                ("BRA".equals(country))||
                ("AUS".equals(country))||
                ("TWN".equals(country))||
                ("IDN".equals(country))||
                ("MYS".equals(country))||
                ("THA".equals(country))||
                ("HKG".equals(country))||
                ("VNM".equals(country))||
                ("PHL".equals(country))||
                ("MEX".equals(country))||
                ("ESP".equals(country))||
                ("SGP".equals(country));
    }
    /**
     * Delegates to the RootBeer library's isRooted, which reports the combined result of its
     * heuristic checks.
     */
    public static boolean isDeviceRooted(Context context) {
        RootBeer rootBeer = new RootBeer(context);
        return rootBeer.isRooted();
    }
    /**
     * True only when the active network reports the VPN transport; no active network or missing
     * capabilities returns false. getActiveNetwork requires API level 23 or later.
     */
    public static boolean isVpnConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        return false;
    }

    /**
     * Joins Build.MANUFACTURER, MODEL and BOOTLOADER into one string that starts with a space,
     * ready to append to other text.
     */
    public static String getDeviceInfo() {
        String brand = Build.MANUFACTURER;
        String model = Build.MODEL;
        String bootLoader = Build.BOOTLOADER;
        return " Brand = " + brand + ", Model = " + model + ", Boot = " + bootLoader;
    }

    /**
     * Fetches a small text body from serverURL and stores it as an integer into numberOfPictures
     * or numberOfAdmobSkip, chosen by whether the URL contains "number" or "admob". Lines of the
     * body are joined without separators, so "12\n" becomes "12". Network and parse failures are
     * swallowed and leave both fields unchanged. It does blocking I/O with a 10-second connect
     * timeout, so it must run off the main thread.
     */
    public static void requestNumber(String serverURL) {
        StringBuilder response = new StringBuilder();
        // Create URL and send GET request
        try {
            URL url = new URL(serverURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", Utils.USER_AGENT);
            if (urlConnection != null) {
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                // getInputStream throws IOException for HTTP error statuses; that is caught below,
                // and response stays empty.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            if (DBG) {
                Log.d(TAG, "got exception: " + e);
            }
        }

        try {
            // Both checks can apply to one URL, and they share one try, so a parse failure in the
            // first skips the second. An empty body makes parseInt throw here and numberOfPictures
            // keeps its value, whereas the admob branch returns early on empty. Surrounding
            // whitespace, as in " 77", also fails parseInt.
            if (serverURL.contains("number")) {
                numberOfPictures = Integer.parseInt(String.valueOf(response));//atoi
                if (DBG) {
                    Log.d(TAG, "requestNumber: gallery number = " + numberOfPictures);
                }
            }
            if (serverURL.contains("admob")) {
                if (response.toString().isEmpty()) return;
                numberOfAdmobSkip = Integer.parseInt(String.valueOf(response));//atoi
                if (DBG) {
                    Log.d(TAG, "requestNumber: admob skip = " + numberOfAdmobSkip);
                }
            }
        } catch (Exception e) {
            if (DBG) {
                Log.d(TAG, "got exception: " + e);
            }
        }
        if (DBG) {
            Log.d(TAG, "request: " + response);
        }
    }

    /**
     * Selects preset position 0 to 44 by copying its prompt into P_PROMPT and a label into mStyle,
     * and any other value changes nothing. N_PROMPT is replaced only for positions 14, 19, 20, 21,
     * 28, 29 and 30, so other positions keep whatever negative prompt an earlier call set:
     * choosing 20 and then 5 leaves N_PROMPT_ANIM in place. Labels are not unique: 29 and 30 both
     * give "Nam", and 32 and 33 both give "Doll", so mStyle alone cannot tell those presets apart.
     */
    public static void setStyle(int position) {
        switch (position) {
            case 0:
                P_PROMPT = PROMPT_ALITA_REAL;
                mStyle = "REAL";
                break;
            case 1:
                P_PROMPT = PROMPT_ARIA_DREAM;
                mStyle = "ARIA";
                break;
            case 2:
                P_PROMPT = PROMPT_RACING_REAL;
                mStyle = "Racing";
                break;
            case 3:
                P_PROMPT = PROMPT_JAPAN;
                mStyle = "JAPAN";
                break;
            case 4:
                P_PROMPT = PROMPT_ASIAN;
                mStyle = "ASIAN";
                break;
            case 5:
                P_PROMPT = PROMPT_EURO;
                mStyle = "EURO";
                break;
            case 6:
                P_PROMPT = PROMPT_AMERICAN;
                mStyle = "AMERICAN";
                break;
            case 7:
                P_PROMPT = PROMPT_NEGRO;
                mStyle = "NEGRO";
                break;
            case 8:
                P_PROMPT = PROMPT_FILIPINO;
                mStyle = "FILIPINO";
                break;
            case 9:
                P_PROMPT = PROMPT_MONGOLIAN;
                mStyle = "MONGOLIAN";
                break;
            case 10:
                P_PROMPT = PROMPT_INDIAN;
                mStyle = "INDIAN";
                break;
            case 11:
                P_PROMPT = PROMPT_CHINESE;
                mStyle = "CHINESE";
                break;
            case 12:
                P_PROMPT = PROMPT_BRAZIL;
                mStyle = "BRAZIL";
                break;
            case 13:
                P_PROMPT = PROMPT_RUSSIA;
                mStyle = "RUSSIA";
                break;
            case 14:
                P_PROMPT = PROMPT_FUTURE;
                // One of the seven positions that also swap the negative prompt; the next
                // selection keeps N_PROMPT_FUTURE unless it is one of the others.
                N_PROMPT = N_PROMPT_FUTURE;
                mStyle = "FUTURE";
                break;
            case 15:
                P_PROMPT = PROMPT_PRINCESS;
                mStyle = "PRINCESS";
                break;
            case 16:
                P_PROMPT = PROMPT_BAR;
                mStyle = "BAR";
                break;
            case 17:
                P_PROMPT = PROMPT_REST;
                mStyle = "REST";
                break;
            case 18:
                P_PROMPT = PROMPT_WONDER;
                mStyle = "WONDER";
                break;
            case 19:
                P_PROMPT = PROMPT_BLANK;
                N_PROMPT = N_PROMPT_BLANK;
                mStyle = "BLANK";
                break;
            case 20:
                P_PROMPT = PROMPT_ANIM_NEW;
                N_PROMPT = N_PROMPT_ANIM;
                mStyle = "AnimeNew";
                break;
            case 21:
                P_PROMPT = PROMPT_ANIM_OLD;
                N_PROMPT = N_PROMPT_ANIM;
                mStyle = "AnimeOld";
                break;
            case 22:
                P_PROMPT = PROMPT_AIRPLANE;
                mStyle = "AirPlane";
                break;
            case 23:
                P_PROMPT = PROMPT_ELF;
                mStyle = "Elf";
                break;
            case 24:
                P_PROMPT = PROMPT_XX_BEACH;
                mStyle = "Beach";
                break;
            case 25:
                P_PROMPT = PROMPT_DAVID_REAL;
                mStyle = "David";
                break;
            case 26:
                P_PROMPT = PROMPT_RICHARD_BEACH;
                mStyle = "Richard";
                break;
            case 27:
                P_PROMPT = PROMPT_VOLLEY_BEACH;

                mStyle = "Volley";
                break;
            case 28:
                P_PROMPT = PROMPT_YAMATO_PIECE;
                N_PROMPT = N_PROMPT_ANIM;
                mStyle = "Yam";
                break;
            case 29:
                P_PROMPT = PROMPT_NAMI_PIECE;
                N_PROMPT = N_PROMPT_ANIM;
                mStyle = "Nam";
                break;
            case 30:
                P_PROMPT = PROMPT_ORI_PIECE;
                N_PROMPT = N_PROMPT_ANIM;
                mStyle = "Nam";
                break;
            case 31:
                P_PROMPT = PROMPT_VAMPIRE;
                mStyle = "Vampire";
                break;
            case 32:
                P_PROMPT = PROMPT_BARBIE_BEACH;
                mStyle = "Doll";
                break;
            case 33:
                P_PROMPT = PROMPT_SANTA_BEACH;
                mStyle = "Doll";
                break;
            case 34:
                P_PROMPT = PROMPT_OFFICE_REAL;
                mStyle = "Office";
                break;
            case 35:
                P_PROMPT = PROMPT_BRIDE_REAL;
                mStyle = "Bride";
                break;
            case 36:
                P_PROMPT = PROMPT_MILITARY_BEACH;
                mStyle = "Army";
                break;
            case 37:
                P_PROMPT = PROMPT_HARLEY_REAL;
                mStyle = "Quinn";
                break;
            case 38:
                P_PROMPT = PROMPT_NURSE_REAL;
                mStyle = "Nurse";
                break;
            case 39:
                P_PROMPT = PROMPT_SCHOOL_REAL;
                mStyle = "School";
                break;
            case 40:
                P_PROMPT = PROMPT_WIDOW_REAL;
                mStyle = "Hero2";
                break;
            case 41:
                P_PROMPT = PROMPT_ANGEL_REAL;
                mStyle = "Angel";
                break;
            case 42:
                P_PROMPT = PROMPT_EMILY_PICX;
                mStyle = "EMILY";
                break;
            case 43:
                P_PROMPT = PROMPT_HAZEL_PICX;
                mStyle = "HAZEL";
                break;
            case 44:
                P_PROMPT = PROMPT_AVA_PICX;
                mStyle = "AVA";
                break;
        }
    }
}
