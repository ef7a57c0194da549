/*
 * Translates one input string into English on a background thread using the Google Cloud
 * Translation client. It builds a key set from Utils.TRANSLATE_API, picks one key from it at
 * random, configures the client with that key, and then requests an "nmt" translation. If the
 * request throws, the input text is returned unchanged.
 */
package com.pelvenor.sdbeautypicker.translate;

import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import com.pelvenor.sdbeautypicker.Utils;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class GoogleTranslate extends AsyncTask<String, Void, String> {

    private final String API_KEY = PICKERDOTCOM;
    static final String PICKERDOTCOM = "YOUR_GOOGLE_API_KEY_1";
    static final String PICKER2COM = "YOUR_GOOGLE_API_KEY_2";
    static final String PICKER4COM = "YOUR_GOOGLE_API_KEY_3";
    static final String NAMDO = "YOUR_GOOGLE_API_KEY_4";

    @Override
    protected String doInBackground(String... inputStr) {

        // Add your API Key.

        Set<String> set = new HashSet<>();
        set.add(Utils.TRANSLATE_API);

        // Replaces this thread's StrictMode policy with one that permits everything, so the
        // network request below is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        TranslateOptions.Builder builder = TranslateOptions.newBuilder();
        String[] arrayKey = set.toArray(new String[0]);
        // The set holds only the single key added above, so nextInt(1) yields 0 and that key is
        // chosen.
        int r = new Random().nextInt(set.size());
        if (r >= arrayKey.length) {
            r = arrayKey.length - 1;
        }
        String key = arrayKey[r];
        if (Utils.DBG) Log.d("sdbeautypicker", "translate doInBackground: " + r);
        builder.setApiKey(key);

        TranslateOptions options = builder.build();
        Translate translate = options.getService();

        // Only the first argument is translated. Starting from the input means a failed request
        // returns the original text.
        String translatedText = inputStr[0];
        try{
            Translation translation =
                    translate.translate(translatedText,
                            Translate.TranslateOption.targetLanguage("en"),
                            Translate.TranslateOption.model("nmt"));
            translatedText = translation.getTranslatedText();
        }catch (Exception e) {
            // Every exception is swallowed here and is logged only when Utils.DBG is set.
            if (Utils.DBG) Log.d("sdbeautypicker", "translate exception" + e);
        }
        return translatedText;
    }


}
