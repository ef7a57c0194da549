/*
 * Builds JSON request bodies for a remote image-generation server's txt2img, img2img/inpaint and
 * upscaling endpoints, and sends them asynchronously with OkHttp, handing results to a listener on
 * the UI thread. getSdCnParm turns a mode name into an SdParam, taken from stored preferences or a
 * built-in JSON preset, and fills in defaults. getControlnetTxt2imgJSON and
 * getControlnetImg2imgJSON then combine that SdParam with a Sketch's bitmaps and prompts into a
 * body that callers pass to sendPostRequest. Most tunables come from the "picker" preferences and
 * several single-key preference files. The target server is chosen from the static Utils.P_PROMPT
 * each time a request is sent.
 */
package com.pelvenor.sdbeautypicker.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;
import com.pelvenor.sdbeautypicker.dto.CnParam;
import com.pelvenor.sdbeautypicker.dto.SdParam;
import com.pelvenor.sdbeautypicker.dto.Sketch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The anonymous OkHttp callback reads the activity and listener fields only when it runs. Swapping
 * them through the setters therefore also redirects responses to requests that are already in
 * flight.
 */
public class SdApiHelper {
    /**
     * Opened once in the constructor from the "picker" file. It supplies the server address,
     * prompt prefix and postfix, sampler, ControlNet model names and size defaults used
     * throughout.
     */
    private final SharedPreferences sharedPreferences;
    private Activity activity;
    private SdApiResponseListener listener;

    public SdApiHelper(Activity activity, SdApiResponseListener listener) {
        this.activity = activity;
        this.listener = listener;
        sharedPreferences = this.activity.getSharedPreferences("picker", Activity.MODE_PRIVATE);
    }

    /**
     * This default instance is only used until the first send, because every sendRequest call
     * replaces it with a client built for that call's timeouts.
     */
    OkHttpClient client = new OkHttpClient();

    /**
     * The url argument is a path that sendRequest appends to the base URL it picks itself. The
     * timeouts fall back to 10 s connect and 120 s read through the five-argument overload.
     */
    public void sendGetRequest(String type, String url) {
        sendRequest(type, sharedPreferences.getString("sdServerAddress", ""), url, null, "GET");
    }
    /**
     * POST with the default 10 s / 120 s timeouts. body must be non-null, because sendRequest
     * serializes it with toString().
     */
    public void sendPostRequest(String type, String url, JSONObject body) {
        sendRequest(type, sharedPreferences.getString("sdServerAddress", ""), url, body, "POST");
    }
    /**
     * Lets callers give longer connect and read timeouts, in seconds, for requests that take
     * longer than the 120 s default read timeout.
     */
    public void sendPostRequest(String type, String url, JSONObject body, long connectTimeout, long readTimeout) {
        sendRequest(type, sharedPreferences.getString("sdServerAddress", ""), url, body, "POST", connectTimeout, readTimeout);
    }
    /**
     * Fixes the timeouts at 10 seconds to connect and 120 seconds to read.
     */
    public void sendRequest(String type, String address, String url, JSONObject body, String method) {
        sendRequest(type, address, url, body, method, 10, 120);
    }
    /**
     * Returns at once after enqueuing. The listener later gets onSdApiResponse or onSdApiFailure
     * on the UI thread, with the same type string the caller passed, so callers can match
     * concurrent replies to their requests.
     */
    public void sendRequest(String type, String address, String url, JSONObject body, String method, long connectTimeout, long readTimeout) {
        // In OkHttp, timeouts belong to the client, so a fresh client is built for each call.
        // Overwriting the field does not affect calls already running on an earlier client.
        client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build();
        // The server is chosen by the currently selected prompt style
        Utils.baseServerUrl = Utils.SECURE_DOMAIN+"chil";
        // These are separate ifs, not else-ifs. Each match overwrites the value, and if no group
        // matches, the default suffix assigned just above stays.
        if(Utils.P_PROMPT.equals(Utils.PROMPT_ANIM_NEW)) {
            Utils.baseServerUrl = Utils.SECURE_DOMAIN+"anim";
        }
        if(Utils.P_PROMPT.equals(Utils.PROMPT_ANIM_OLD)) {
            Utils.baseServerUrl = Utils.SECURE_DOMAIN+"animold";
        }
        // Every prompt style in this group is sent to the same "real" server path.
        if(Utils.P_PROMPT.equals(Utils.PROMPT_ALITA_REAL) ||
                Utils.P_PROMPT.equals(Utils.PROMPT_ARIA_DREAM) ||
                Utils.P_PROMPT.equals(Utils.PROMPT_RACING_REAL)||
                Utils.P_PROMPT.equals(Utils.PROMPT_NURSE_REAL)||
                Utils.P_PROMPT.equals(Utils.PROMPT_DAVID_REAL)||
                Utils.P_PROMPT.equals(Utils.PROMPT_OFFICE_REAL)||
                Utils.P_PROMPT.equals(Utils.PROMPT_BRIDE_REAL)||
                Utils.P_PROMPT.equals(Utils.PROMPT_HARLEY_REAL)||
                Utils.P_PROMPT.equals(Utils.PROMPT_SCHOOL_REAL)||
                Utils.P_PROMPT.equals(Utils.PROMPT_WIDOW_REAL)) {
            Utils.baseServerUrl = Utils.SECURE_DOMAIN+"real";
        }
        if(Utils.P_PROMPT.equals(Utils.PROMPT_XX_BEACH) ||
                Utils.P_PROMPT.equals(Utils.PROMPT_RICHARD_BEACH) ||
                Utils.P_PROMPT.equals(Utils.PROMPT_VOLLEY_BEACH) ||
                Utils.P_PROMPT.equals(Utils.PROMPT_BARBIE_BEACH)||
                Utils.P_PROMPT.equals(Utils.PROMPT_SANTA_BEACH)||
                Utils.P_PROMPT.equals(Utils.PROMPT_MILITARY_BEACH)) {
            Utils.baseServerUrl = Utils.SECURE_DOMAIN+"beach";
        }
        if(Utils.P_PROMPT.equals(Utils.PROMPT_YAMATO_PIECE)||
                Utils.P_PROMPT.equals(Utils.PROMPT_NAMI_PIECE) ||
                Utils.P_PROMPT.equals(Utils.PROMPT_ORI_PIECE)) {
            Utils.baseServerUrl = Utils.SECURE_DOMAIN+"piece";
        }
        if (Utils.P_PROMPT.equals(Utils.PROMPT_EMILY_PICX) ||
                Utils.P_PROMPT.equals(Utils.PROMPT_HAZEL_PICX) ||
                Utils.P_PROMPT.equals(Utils.PROMPT_AVA_PICX)) {
            Utils.baseServerUrl = Utils.SECURE_DOMAIN + "picx";
        }

        // Copied into a local so that the request URL and the debug output use the value picked
        // here, even if another send later changes the shared static.
        String baseServerUrl = Utils.baseServerUrl;
        if (Utils.DBG) {
            // Debug builds only. The chosen server is written into the loading text view, if the
            // current layout has one.
            TextView serverUrl = activity.findViewById(R.id.loadingText);
            if (serverUrl != null) {
                serverUrl.setText(baseServerUrl);
            }
        }

        Request request;
        if ("GET".equals(method)) {

            // The full URL is the base plus url with nothing inserted between them, so url must
            // carry its own leading separator.
            Request.Builder builder = new Request.Builder()
                    .addHeader("User-Agent", Utils.USER_AGENT)
                    .url(baseServerUrl + url);
            // Add the Basic Auth header
            String authToken = Utils.getBasicAuth();
            // Both the GET and POST branches send the same Authorization value from
            // Utils.getBasicAuth.
            builder.addHeader("Authorization", authToken);
            builder.get();
            request = builder.build();
            if (Utils.DBG) {
                Log.d("sdbeautypicker", "sendRequest: GET " + type + " body = " + builder + " url = " + baseServerUrl);
            }
            if (Utils.DBG) {
                Toast.makeText(activity.getApplicationContext(), baseServerUrl, Toast.LENGTH_SHORT).show();
            }
        } else {
            // POST target is normally base plus url. Any path containing "translate" is sent to a
            // fixed separate host instead, whatever prompt style is selected.
            String filename = baseServerUrl+url;
            if(url.contains("translate")) {
                filename = "https://translate.example:8875"+url;
            }
            Request.Builder builder;
            // Premium users send a different fixed User-Agent. Everyone else sends
            // Utils.USER_AGENT, as GET requests always do.
            if(Utils.isPremium) {
                builder = new Request.Builder()
                        .addHeader("User-Agent", "picker1.56beautyP")
                        .url(filename);
            }
            else {
                builder = new Request.Builder()
                        .addHeader("User-Agent", Utils.USER_AGENT)
                        .url(filename);
            }
            String authToken = Utils.getBasicAuth();
            builder.addHeader("Authorization", authToken);

            final MediaType JSON = MediaType.get("application/json; charset=utf-8");
            // body.toString() runs before anything is enqueued, so a null body throws
            // NullPointerException here and no callback is ever made.
            builder.post(RequestBody.create(body.toString(), JSON));
            request = builder.build();

            if (Utils.DBG) {
                Log.d("sdbeautypicker", "sendRequest: NOT GET " + body + "," + filename);
            }
        }

        // OkHttp runs these callbacks on its own background threads. Each listener call is posted
        // to the UI thread with runOnUiThread, because listeners may touch views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers connection errors, timeouts and cancellation. The message passed to the
                // listener can be null when the exception carries none.
                e.printStackTrace();
                activity.runOnUiThread(() -> {
                    listener.onSdApiFailure(type, e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (Utils.DBG) {
                        Log.d("sdbeautypicker", "onResponse: delay " + Utils.delay);
                    }
                    // Every response is held for Utils.delay milliseconds on the callback thread
                    // before it is handled. An interrupt ends the callback with a RuntimeException
                    // before any listener call.
                    Thread.sleep(Utils.delay);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                // try-with-resources closes the body on every path out of the block, including the
                // early return for error codes.
                try (ResponseBody responseBody = response.body()) {
                    // isSuccessful covers codes 200 to 299. Any other code is reported as text;
                    // for example, a 401 gives "Response Code: 401".
                    if (!response.isSuccessful()) {
                        activity.runOnUiThread(() -> {
                            listener.onSdApiFailure(type, "Response Code: " + response.code());
                        });
                        return;
                    }

                    Headers responseHeaders = response.headers();
                    // Dumps every response header, one log line each, in debug builds.
                    for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                        if (Utils.DBG) {
                            Log.d("sdbeautypicker", responseHeaders.name(i) + ": " + responseHeaders.value(i));
                        }
                    }
                    // The body must be read here, on the background thread and inside the try. The
                    // lambda runs later on the UI thread, after the body has already been closed.
                    String str = responseBody.string();
                    activity.runOnUiThread(() -> {
                        listener.onSdApiResponse(type, str);
                    });
                } catch (IOException e) {
                    // Reached when reading the body fails partway. It is reported through the same
                    // failure callback as a network error.
                    e.printStackTrace();
                    activity.runOnUiThread(() -> {
                        listener.onSdApiFailure(type, e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Picks an upscale factor so the longer side reaches canvasDim (default 2560), capped at 4.
     * For example, 1024x768 gives 2560/1024 = 2.5, and 640x480 gives 4.0. A 3000-pixel side gives
     * about 0.85, which is a downscale.
     */
    public JSONObject getExtraSingleImageJSON(Bitmap bitmap) {
        int maxResolution;
        try {
            // The preference is stored as a string. Any parse failure, such as a non-numeric
            // entry, falls back to 2560.
            maxResolution = Integer.parseInt(sharedPreferences.getString("canvasDim", "2560"));
        } catch (Exception e) {
            maxResolution = 2560;
        }
        // The cast makes this floating-point division. A zero-sized bitmap yields Infinity, which
        // Math.min turns into 4.
        double restoreResize = Math.min(4, (double) maxResolution / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        return getExtraSingleImageJSON(bitmap, restoreResize);
    }

    /**
     * Fixed body for the upscaling request. Face restoration is on at 0.8 visibility while the
     * codeformer fields are zeroed, one upscaler comes from sdUpscaler, and the second is "None"
     * with zero visibility. The image is encoded through Utils.jpg2Base64String.
     */
    public JSONObject getExtraSingleImageJSON(Bitmap bitmap, double upscalingResize) {
        JSONObject json = new JSONObject();
        try {
            json.put("resize_mode", 0);
            json.put("gfpgan_visibility", 0.8);
            json.put("codeformer_visibility", 0);
            json.put("codeformer_weight", 0);
            json.put("upscaling_resize", upscalingResize);
            json.put("upscaler_1", sharedPreferences.getString("sdUpscaler", "R-ESRGAN General 4xV3"));
            json.put("upscaler_2", "None");
            json.put("extras_upscaler_2_visibility", 0);
            json.put("upscale_first", true);
            json.put("image", Utils.jpg2Base64String(bitmap));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * "txt", "txtSDXL", "refinerSDXL" and "custom1" to "custom8" read user-editable JSON from
     * preferences, and the other names use fixed presets. Any unmatched name keeps the plain
     * txt2img JSON set first. type must be non-null, because it is compared with equals.
     */
    public SdParam getSdCnParm(String type) {
        String json = "{\"type\":\"txt2img\"}";
        Gson gson = new Gson();
        if (type.equals("txt")) {
            json = sharedPreferences.getString("modeTxt2img", "{\"type\":\"txt2img\"}");
        }
        else if (type.equals("txtSDXL")) {
            json = sharedPreferences.getString("modeSDXL", "{\"type\":\"txt2img\", \"sdSize\":1024}");
        } else if (type.equals("refinerSDXL")) {
            json = sharedPreferences.getString("modeRefiner", "{\"type\":\"img2img\",\"baseImage\":\"background\",\"denoise\":0.2, \"sdSize\":1024}");
        }
        else if (type.equals("custom1")) {
            json = sharedPreferences.getString("modeCustom1", "{\"type\":\"txt2img\"}");
        }else if (type.equals("custom2")) {
            json = sharedPreferences.getString("modeCustom2", "{\"type\":\"txt2img\"}");
        }else if (type.equals("custom3")) {
            json = sharedPreferences.getString("modeCustom3", "{\"type\":\"txt2img\"}");
        }else if (type.equals("custom4")) {
            json = sharedPreferences.getString("modeCustom4", "{\"type\":\"txt2img\"}");
        }else if (type.equals("custom5")) {
            json = sharedPreferences.getString("modeCustom5", "{\"type\":\"txt2img\"}");
        }else if (type.equals("custom6")) {
            json = sharedPreferences.getString("modeCustom6", "{\"type\":\"txt2img\"}");
        }else if (type.equals("custom7")) {
            json = sharedPreferences.getString("modeCustom7", "{\"type\":\"txt2img\"}");
        }else if (type.equals("custom8")) {
            json = sharedPreferences.getString("modeCustom8", "{\"type\":\"txt2img\"}");
        }
        else if (type.equals("scribble")) {
            json = "{\"baseImage\":\"sketch\", \"cn\":[{\"cnInputImage\":\"sketch\", \"cnModelKey\":\"cnScribbleModel\", \"cnModule\":\"none\", \"cnWeight\":0.7}], \"denoise\":0.8, \"type\":\"img2img\"}";
        }
        else if (type.equals("depth")) {
            json = "{\"baseImage\":\"sketch\", \"cn\":[{\"cnInputImage\":\"sketch\", \"cnModelKey\":\"cnDepthModel\", \"cnModule\":\"depth_leres\", \"cnWeight\":1.0}], \"denoise\":0.8, \"type\":\"img2img\"}";
        }
        else if (type.equals("pose")) {
            json = "{\"baseImage\":\"sketch\", \"cn\":[{\"cnInputImage\":\"sketch\", \"cnModelKey\":\"cnPoseModel\", \"cnModule\":\"openpose_full\", \"cnWeight\":1.0}], \"denoise\":0.8, \"type\":\"img2img\"}";
        }
        else if (type.equals("txtCanny")) {
            json = "{\"cn\":[{\"cnInputImage\":\"sketch\", \"cnModelKey\":\"cnCannyModel\", \"cnModule\":\"canny\", \"cnWeight\":1.0}], \"type\":\"txt2img\"}";
        }
        else if (type.equals("txtScribble")) {
            json = "{\"cn\":[{\"cnInputImage\":\"sketch\", \"cnModelKey\":\"cnScribbleModel\", \"cnModule\":\"scribble_hed\", \"cnWeight\":0.7}], \"type\":\"txt2img\"}";
        }
        else if (type.equals("txtDepth")) {
            json = "{\"cn\":[{\"cnInputImage\":\"sketch\", \"cnModelKey\":\"cnDepthModel\", \"cnModule\":\"depth_leres\", \"cnWeight\":1.0}], \"type\":\"txt2img\"}";
        }
        else if (type.equals("txtPose")) {
            json = "{\"cn\":[{\"cnInputImage\":\"sketch\", \"cnModelKey\":\"cnPoseModel\", \"cnModule\":\"openpose_full\", \"cnWeight\":1.0}], \"type\":\"txt2img\"}";
        }
        else if (type.startsWith("outpaintH") || type.startsWith("outpaintV")) {
            json = "{\"baseImage\":\"background\", \"denoise\":1.0, \"inpaintFill\":2, \"type\":\"inpaint\", \"cfgScale\":10.0}";
        }
        else if (type.equals("mergeReference")) {
            json = "{\"baseImage\":\"background\", \"denoise\":0.75, \"inpaintFill\":1, \"type\":\"inpaint\"}";
        }
        else if (type.equals("inpaintNoise")) {
            json = "{\"baseImage\":\"background\", \"denoise\":1.0, \"inpaintFill\":2, \"type\":\"inpaint\"}";
        }
        else if (type.equals("inpaintColor")) {
            json = "{\"baseImage\":\"sketch\", \"denoise\":0.8, \"inpaintFill\":1, \"type\":\"inpaint\"}";
        }
        else if (type.equals("inpaintPartial")) {
            json = "{\"baseImage\":\"background\", \"denoise\":1.0, \"inpaintFill\":2, \"inpaintPartial\":1, \"type\":\"inpaint\"}";
        }
        // The JSON is parsed into a generic tree first so its shape can be normalized before it is
        // bound to SdParam. Malformed stored JSON throws JsonSyntaxException from Gson.
        JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
        // Move flat ControlNet keys into a single-entry "cn" array
        if (jsonObject.get("cnInputImage") != null && jsonObject.get("cn") == null) {
            // Only the seven listed keys move, and all other keys stay at the top level. For
            // example, {"type":"txt2img","cnInputImage":"sketch","cnWeight":0.5} becomes
            // {"type":"txt2img","cn":[{"cnInputImage":"sketch","cnWeight":0.5}]}.
            JsonObject jsonObject1 = new JsonObject();
            String[] listKey = {
                    "cnInputImage", "cnModelKey", "cnModule", "cnControlMode", "cnWeight", "cnModuleParamA", "cnModuleParamB"
            };
            for (String key : listKey) {
                if (jsonObject.get(key) != null) {
                    jsonObject1.add(key, jsonObject.get(key));
                    jsonObject.remove(key);
                }
            }
            JsonArray jsonArray = new JsonArray();
            jsonArray.add(jsonObject1);
            jsonObject.add("cn", jsonArray);
            // Re-serialized so that the second fromJson binds the normalized shape. When nothing
            // moved, json is still the original string.
            json = gson.toJson(jsonObject);
        }
        // The checks below treat 0 and null as unset. A value explicitly written as 0 in the JSON
        // is therefore replaced by the default too.
        SdParam sdParam = gson.fromJson(json, SdParam.class);
        // Any inpaint type gets v1Inpaint whatever the mode name. Otherwise txtSDXL gets sdxlBase,
        // refinerSDXL gets sdxlRefiner, and everything else gets v1Model. This needs "type" in the
        // JSON; every preset sets it, but a stored custom mode must as well.
        if (sdParam.model == null) {
            sdParam.model = sdParam.type.equals("inpaint")
                    ? "v1Inpaint"
                    : ("txtSDXL".equals(type)
                    ? "sdxlBase"
                    : ("refinerSDXL".equals(type)
                    ? "sdxlRefiner"
                    : "v1Model"));
        }
        // getControlnetImg2imgJSON chooses its size logic from inpaintPartial alone, so the flag
        // is cleared for non-inpaint types to keep that branch for inpainting.
        if (!sdParam.type.equals("inpaint")) {
            sdParam.inpaintPartial = 0;
        }
        // Falls back to the integer preference sdImageSize, defaulting to 512. getRectInpaint and
        // the partial-inpaint sizing later use this value.
        if (sdParam.sdSize == 0) {
            sdParam.sdSize = sharedPreferences.getInt("sdImageSize", 512);
        }
        // The outpaint preset's 10.0 survives this check. Every other mode reads defaultCfgScale,
        // and a non-numeric value falls back to 7.0.
        if (sdParam.cfgScale == 0) {
            try {
                sdParam.cfgScale = Double.parseDouble(sharedPreferences.getString("defaultCfgScale", "7.0"));
            } catch (Exception e) {
                sdParam.cfgScale = 7.0;
            }
        }
        // Steps default from the string preference defaultSteps. A non-numeric value falls back to
        // 25.
        if (sdParam.steps == 0) {
            try {
                sdParam.steps = Integer.parseInt(sharedPreferences.getString("defaultSteps", "25"));
            } catch (Exception e) {
                sdParam.steps = 25;
            }
        }
        // Threshold defaults are keyed on substrings of the module name and apply only when A is
        // still 0. Order matters: "tile_colorfix+sharp" is tested before "tile_colorfix", which is
        // its substring. cnModule must be non-null for every unit.
        if (sdParam.cn != null) {
            for (CnParam cnParam : sdParam.cn) {
                if (cnParam.cnModuleParamA == 0) {
                    if (cnParam.cnModule.contains("reference")) {
                        cnParam.cnModuleParamA = 0.5;
                    }
                    else if (cnParam.cnModule.contains("tile_resample")) {
                        cnParam.cnModuleParamA = 1;
                    }
                    else if (cnParam.cnModule.contains("tile_colorfix+sharp")){
                        cnParam.cnModuleParamA = 8;
                        cnParam.cnModuleParamB = 1;
                    }
                    else if (cnParam.cnModule.contains("tile_colorfix")) {
                        cnParam.cnModuleParamA = 8;
                    }
                    else if (cnParam.cnModule.contains("mlsd")) {
                        cnParam.cnModuleParamA = 8;
                        cnParam.cnModuleParamB = 1;
                    }
                }
            }
        }
        return sdParam;
    }

    /**
     * Steps, cfg scale and size come from the quality, cfg and ratio preference files, not from
     * sdParam. sdParam contributes only its ControlNet units.
     */
    public JSONObject getControlnetTxt2imgJSON(SdParam sdParam, Sketch sketch, String displaySize) {
        JSONObject json = new JSONObject();
        try {

            // The prompt is prefix, a space, the sketch prompt, ", " and postfix. With both
            // preferences empty, "cat" becomes " cat, ".
            json.put("prompt", sharedPreferences.getString("promptPrefix", "") + " " + sketch.getPrompt() + ", " + sharedPreferences.getString("promptPostfix", ""));
            // A stored seed other than -1 is reused. Otherwise -1 is sent explicitly.
            if(Utils.mSeed != -1) {
                json.put("seed", Utils.mSeed);
                if(Utils.DBG) {
                    Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: seed = " + Utils.mSeed);
                }
            }
            else {
                json.put("seed", -1);
                if(Utils.DBG) {
                    Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: seed error -1");
                }
            }
            json.put("batch_size", 1);
            json.put("n_iter", 1);

            SharedPreferences spQuality = activity.getSharedPreferences(Utils.SPQuality,Activity.MODE_PRIVATE);
            // Each of these settings lives in its own preference file under a key equal to the
            // file name. Quality defaults to "medium".
            String szQuality = spQuality.getString(Utils.SPQuality,"medium");
            // Premium always gets 30 steps. Others get 20 for "low", 25 for "high", 26 for "super"
            // and 23 for any other value.
            if(szQuality.equals("high")) {
                if(Utils.isPremium) {
                    json.put("steps", 30);
                }
                else {
                    json.put("steps", 25);
                }
                if(Utils.DBG) {
                    Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: high");
                }
            }
            else if(szQuality.equals("low")) {
                if(Utils.isPremium) {
                    json.put("steps", 30);
                }
                else {
                    json.put("steps", 20);
                }
                if(Utils.DBG) {
                    Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: low");
                }
            }
            else if(szQuality.equals("super")) {
                if(Utils.isPremium) {
                    json.put("steps", 30);
                }
                else {
                    json.put("steps", 26);
                }
                if(Utils.DBG) {
                    Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: low");
                }
            }
            else {
                if(Utils.isPremium) {
                    json.put("steps", 30);
                }
                else {
                    json.put("steps", 23);
                }

                if(Utils.DBG) {
                    Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: medium and super");
                }
            }

            // Only two cfg values exist: 11 when the flag is set, and 7 otherwise, including when
            // it was never saved.
            SharedPreferences spCfg = activity.getSharedPreferences(Utils.SPCfgScale,Activity.MODE_PRIVATE);
            boolean bHighCfg = spCfg.getBoolean(Utils.SPCfgScale,false);
            if (bHighCfg) {
                json.put("cfg_scale", 11);
                if(Utils.DBG) {
                    Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: cfg_scale 11");
                }
            } else {
                json.put("cfg_scale", 7);
                if(Utils.DBG) {
                    Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: cfg_scale 7");
                }
            }

            SharedPreferences spRatios = activity.getSharedPreferences(Utils.SPRatio,Activity.MODE_PRIVATE);
            String szRatio = spRatios.getString(Utils.SPRatio,"portrait");

            // Copies of the stored choice. The block below can override them for sizing, but the
            // step count chosen above stays tied to the stored quality.
            boolean bIsSuperMode = szQuality.equals("super");
            boolean bIsLowMode = szQuality.equals("low");
            boolean bIsHighMode = szQuality.equals("high");

            // Super mode is only for premium users or after enough full-screen ads
            int admobCount = activity.getSharedPreferences(Utils.SPAdmobFullCount,Activity.MODE_PRIVATE).getInt(Utils.SPAdmobFullCount,0);
            // A non-premium user with fewer than Utils.IS_MANIA recorded full-screen ads always
            // gets the high-mode sizes. This applies even when "low" or "medium" was chosen,
            // because bIsHighMode is tested before bIsLowMode below.
            if (admobCount < Utils.IS_MANIA && !Utils.isPremium) {
                if(Utils.DBG) {
                    Log.d("sdbeautypicker", "This is not mania. Uncheck super mode.");
                }

                bIsSuperMode = false;
                bIsHighMode = true;
            }

            // Every branch below overwrites these values, so the square default only shows if a
            // branch is added without setting them.
            int width = Utils.RATIO_SQUARE;
            int height = Utils.RATIO_SQUARE;
            // Super mode alone also sends sampler_index "euler", alongside the sampler_name set
            // later. Landscape swaps the portrait WIDTH and HEIGHT constants.
            if(bIsSuperMode) {
                if(Utils.DBG) {
                    Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: SPSuper " + bIsSuperMode);
                }
                json.put("sampler_index", "euler");

                if (szRatio.equals("landscape")) {
                    if(Utils.isPremium) {
                        width = Utils.RATIO_HEIGHT_PREMIUM;
                        height = Utils.RATIO_WIDTH_PREMIUM;
                    }
                    else {
                        width = Utils.RATIO_HEIGHT_SUPER;
                        height = Utils.RATIO_WIDTH_SUPER;
                    }
                    if(Utils.DBG) {
                        Log.d("sdbeautypicker", "*= landscape super " + width + "," + height);
                    }
                } else if (szRatio.equals("square")) {
                    if(Utils.isPremium) {
                        width = Utils.RATIO_SQUARE_PREMIUM;
                        height = Utils.RATIO_SQUARE_PREMIUM;
                    }
                    else {
                        width = Utils.RATIO_SQUARE_SUPER;
                        height = Utils.RATIO_SQUARE_SUPER;
                    }
                    if(Utils.DBG) {
                        Log.d("sdbeautypicker", "*= square super " + width + "," + height);
                    }
                } else {
                    if(Utils.isPremium) {
                        width = Utils.RATIO_WIDTH_PREMIUM;
                        height = Utils.RATIO_HEIGHT_PREMIUM;
                    }
                    else {
                        width = Utils.RATIO_WIDTH_SUPER;
                        height = Utils.RATIO_HEIGHT_SUPER;
                    }
                    if(Utils.DBG) {
                        Log.d("sdbeautypicker", "*= portrait super " + width + "," + height);
                    }
                }
            }
            else {
                // The numbers written in these log strings are fixed text. The sizes actually sent
                // are the Utils RATIO_*_HIGH constants.
                if(bIsHighMode) {
                    if(Utils.DBG) {
                        Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: High " + bIsHighMode);
                    }
                    if (szRatio.equals("landscape")) {
                        width = Utils.RATIO_HEIGHT_HIGH;
                        height = Utils.RATIO_WIDTH_HIGH;
                        if(Utils.DBG) {
                            Log.d("sdbeautypicker", "*= landscape high 700,412");
                        }
                    } else if (szRatio.equals("square")) {
                        width = Utils.RATIO_SQUARE_HIGH;
                        height = Utils.RATIO_SQUARE_HIGH;
                        if(Utils.DBG) {
                            Log.d("sdbeautypicker", "*= square high 512,512");
                        }
                    } else {
                        width = Utils.RATIO_WIDTH_HIGH;
                        height = Utils.RATIO_HEIGHT_HIGH;
                        if(Utils.DBG) {
                            Log.d("sdbeautypicker", "*= portrait low 412,700");
                        }
                    }
                }
                else if(bIsLowMode) {
                    if(Utils.DBG) {
                        Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: Low " + bIsLowMode);
                    }

                    if (szRatio.equals("landscape")) {
                        width = Utils.RATIO_HEIGHT_LOW;
                        height = Utils.RATIO_WIDTH_LOW;
                        if(Utils.DBG) {
                            Log.d("sdbeautypicker", "*= landscape low 500,300");
                        }
                    } else if (szRatio.equals("square")) {
                        width = Utils.RATIO_SQUARE_LOW;
                        height = Utils.RATIO_SQUARE_LOW;
                        if(Utils.DBG) {
                            Log.d("sdbeautypicker", "*= square low 350,350");
                        }
                    } else {
                        width = Utils.RATIO_WIDTH_LOW;
                        height = Utils.RATIO_HEIGHT_LOW;
                        if(Utils.DBG) {
                            Log.d("sdbeautypicker", "*= portrait low 300,500");
                        }
                    }
                }
                else {
                    // "medium", or any unrecognized quality, uses the base RATIO_ constants.
                    // Landscape again swaps width and height.
                    if (szRatio.equals("landscape")) {
                        width = Utils.RATIO_HEIGHT;
                        height = Utils.RATIO_WIDTH;
                        if(Utils.DBG) {
                            Log.d("sdbeautypicker", "*= landscape 700,412");
                        }
                    } else if (szRatio.equals("square")) {
                        width = Utils.RATIO_SQUARE;
                        height = Utils.RATIO_SQUARE;
                        if(Utils.DBG) {
                            Log.d("sdbeautypicker", "*= square 512,512");
                        }
                    } else {
                        width = Utils.RATIO_WIDTH;
                        height = Utils.RATIO_HEIGHT;
                        if(Utils.DBG) {
                            Log.d("sdbeautypicker", "*= portrait 412,700");
                        }
                    }
                }
            }

            // Sent as integers. Unlike the partial-inpaint path in img2img, these sizes are not
            // rounded to a multiple of 64.
            json.put("width", width);
            json.put("height", height);

            // Face restoration is turned off for the five listed prompt styles and on for all
            // others. The img2img builder repeats the same rule.
            if (Utils.P_PROMPT.equals(Utils.PROMPT_ANIM_NEW)
                    || Utils.P_PROMPT.equals(Utils.PROMPT_ANIM_OLD)
                    || Utils.P_PROMPT.equals(Utils.PROMPT_NAMI_PIECE)
                    || Utils.P_PROMPT.equals(Utils.PROMPT_YAMATO_PIECE)
                    || Utils.P_PROMPT.equals(Utils.PROMPT_ORI_PIECE)) {
                json.put("restore_faces", false);
            } else {
                json.put("restore_faces", true);
            }

            json.put("tiling", false);
            json.put("do_not_save_samples", false);
            json.put("do_not_save_grid", false);
            // The stored negative prompt and the sketch's negative prompt are joined with ", ",
            // even when the stored one is empty.
            json.put("negative_prompt", sharedPreferences.getString("negativePrompt", "") + ", " + sketch.getNegPrompt());
            json.put("sampler_name", sharedPreferences.getString("sdSampler", "DPM++ 2M Karras"));
            json.put("save_images", true);

            if(Utils.DBG) {
                Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: NPrompt = " + sharedPreferences.getString("negativePrompt", ""));
            }

            // Each CnParam becomes one unit in alwayson_scripts.controlnet.args. Units without an
            // input image are skipped, so an empty args array can still be sent.
            if (sdParam.cn != null) {
                JSONObject alwaysonScripts = new JSONObject();
                JSONObject controlnet = new JSONObject();
                JSONArray args = new JSONArray();
                for (CnParam cnParam : sdParam.cn) {
                    if (cnParam.cnInputImage == null) {
                        continue;
                    }
                    JSONObject jsonCn = new JSONObject();
                    Bitmap bitmap;
                    // "sketch" maps to the preview bitmap and "reference" to the reference bitmap.
                    // Any other value, including "background", uses the background.
                    if (cnParam.cnInputImage.equals("sketch")) {
                        bitmap = sketch.getImgPreview();
                    }
                    else if (cnParam.cnInputImage.equals("reference")) {
                        bitmap = sketch.getImgReference();
                    }
                    else {
                        bitmap = sketch.getImgBackground();
                    }
                    jsonCn.put("input_image", Utils.jpg2Base64String(bitmap));
                    jsonCn.put("module", cnParam.cnModule);
                    // The model name is looked up in preferences under cnModelKey. When the key is
                    // missing or holds "None", the "model" field is left out entirely.
                    if (!"None".equals(sharedPreferences.getString(cnParam.cnModelKey, "None"))) {
                        jsonCn.put("model", sharedPreferences.getString(cnParam.cnModelKey, "None"));
                    }
                    jsonCn.put("weight", cnParam.cnWeight);
                    // The remaining unit settings are fixed. threshold_a and threshold_b carry the
                    // per-module defaults that getSdCnParm filled in.
                    jsonCn.put("resize_mode", "Inner Fit (Scale to Fit)");
                    jsonCn.put("lowvram", false);
                    jsonCn.put("pixel_perfect", true);
                    jsonCn.put("threshold_a", cnParam.cnModuleParamA);
                    jsonCn.put("threshold_b", cnParam.cnModuleParamB);

                    jsonCn.put("guidance", 1);
                    jsonCn.put("guidance_start", 0);
                    jsonCn.put("guidance_end", 1);
                    jsonCn.put("control_mode", cnParam.cnControlMode);

                    args.put(jsonCn);
                }
                controlnet.put("args", args);
                alwaysonScripts.put("controlnet", controlnet);
                json.put("alwayson_scripts", alwaysonScripts);
            }
        } catch (JSONException e) {
            // JSONObject.put throws only for non-finite doubles or null keys. Whatever was added
            // before that point is still returned.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * img2img and inpaint body. With partial inpainting, both the init image and the mask are
     * cropped to sketch.getRectInpaint(sdSize), so the server only regenerates that region.
     */
    public JSONObject getControlnetImg2imgJSON(SdParam sdParam, Sketch sketch, String displaySize) {
        JSONObject json = new JSONObject();
        boolean bInpaint = sdParam.type.equals("inpaint");
        try {
            Bitmap imgInit;
            RectF rectPartial;
            JSONArray initImages = new JSONArray();
            // baseImage must be non-null, and every img2img or inpaint preset sets it. "sketch"
            // composites the paint layer over the background, "bg_ref" uses the
            // background-plus-reference bitmap, and anything else uses the plain background.
            if (bInpaint && sdParam.inpaintPartial == 1) {
                Bitmap bitmapBackground = sketch.getImgBackground();
                if (sdParam.baseImage.equals("sketch")) {
                    // Both layers are drawn into a destination rect the size of the background, so
                    // the paint layer is stretched to match it before cropping.
                    bitmapBackground = Bitmap.createBitmap(sketch.getImgBackground().getWidth(), sketch.getImgBackground().getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmapBackground);
                    canvas.drawBitmap(sketch.getImgBackground(), null, new RectF(0, 0, bitmapBackground.getWidth(), bitmapBackground.getHeight()), null);
                    canvas.drawBitmap(sketch.getImgPaint(), null, new RectF(0, 0, bitmapBackground.getWidth(), bitmapBackground.getHeight()), null);
                }
                else if (sdParam.baseImage.equals("bg_ref")) {
                    bitmapBackground = sketch.getImgBgRef();
                }
                rectPartial = sketch.getRectInpaint(sdParam.sdSize);
                imgInit = Utils.extractBitmap(bitmapBackground, rectPartial);
            }
            else {
                // Outside partial mode, "sketch" uses the preview bitmap as it is rather than
                // rebuilding the composite.
                if (sdParam.baseImage.equals("sketch")) {
                    imgInit = sketch.getImgPreview();
                }
                else if (sdParam.baseImage.equals("bg_ref")) {
                    imgInit = sketch.getImgBgRef();
                }
                else {
                    imgInit = sketch.getImgBackground();
                }
            }
            initImages.put(Utils.jpg2Base64String(imgInit));
            json.put("init_images", initImages);
            json.put("resize_mode", 1);
            if (bInpaint) {
                // The mask is built from the paint layer and stored on the sketch, so later calls
                // reuse it instead of rebuilding it.
                if (sketch.getImgInpaintMask() == null) {
                    sketch.setImgInpaintMask(Sketch.getInpaintMaskFromPaint(sketch));
                }
                Bitmap imgInpaintMask = sketch.getImgInpaintMask();
                // The mask is scaled to the background's size first, with filtering off, so the
                // same rect crops exactly the pixels that match the cropped init image.
                if (sdParam.inpaintPartial == 1) {
                    Bitmap mask = Bitmap.createScaledBitmap(sketch.getImgInpaintMask(), sketch.getImgBackground().getWidth(), sketch.getImgBackground().getHeight(), false);
                    imgInpaintMask = Utils.extractBitmap(mask, sketch.getRectInpaint(sdParam.sdSize));
                }
                // The mask is encoded through Utils.png2Base64String, while images use the JPEG
                // helper. inpainting_fill comes from the preset, which sets 1 or 2.
                json.put("mask", Utils.png2Base64String(imgInpaintMask));
                json.put("mask_blur", 10);
                json.put("inpainting_fill", sdParam.inpaintFill);
                json.put("inpaint_full_res", false);
                json.put("inpaint_full_res_padding", 32);
                json.put("initial_noise_multiplier", 1);
            }

            json.put("prompt", sharedPreferences.getString("promptPrefix", "") + " " + sketch.getPrompt() + ", " + sharedPreferences.getString("promptPostfix", ""));
            // Always random here, unlike txt2img, which reuses Utils.mSeed.
            json.put("seed", -1);
            json.put("batch_size", 1);
            json.put("n_iter", 1);
            // Example: sdSize 512 and a 1001x601 rect give 512/1000×600 = 307.2, then 307.2/64 =
            // 4.8, which rounds to 5, so height = 320. The side is stored as a double, so it is
            // sent as 320.0.
            if (sdParam.inpaintPartial == 1) {
                // Longer side gets sdSize, the other side keeps the aspect ratio rounded to a multiple of 64
                rectPartial = sketch.getRectInpaint(sdParam.sdSize);
                if (rectPartial.width() >= rectPartial.height()) {
                    json.put("width", sdParam.sdSize);
                    json.put("height", (double) (Math.round(sdParam.sdSize / (rectPartial.width() - 1.0F) * (rectPartial.height() - 1.0F) / 64.0) * 64L));
                }
                else {
                    json.put("height", sdParam.sdSize);
                    json.put("width", (double) (Math.round(sdParam.sdSize / (rectPartial.height() - 1.0F) * (rectPartial.width() - 1.0F) / 64.0) * 64L));
                }
            }
            else {
                // Only "super" and "low" change the size triple. "high" and "medium" keep the base
                // RATIO_ constants, and premium status is not checked here.
                SharedPreferences spQuality = activity.getSharedPreferences(Utils.SPQuality,Activity.MODE_PRIVATE);
                String szQuality = spQuality.getString(Utils.SPQuality,"medium");
                boolean bIsSuperMode = szQuality.equals("super");
                boolean bIsLowMode = szQuality.equals("low");

                int width = Utils.RATIO_WIDTH;
                int height = Utils.RATIO_HEIGHT;
                int square = Utils.RATIO_SQUARE;

                if(bIsSuperMode) {
                    if(Utils.DBG) {
                        Log.d("sdbeautypicker", "onCreate: SPSuper " + bIsSuperMode);
                    }
                    width = Utils.RATIO_WIDTH_SUPER;
                    height = Utils.RATIO_HEIGHT_SUPER;
                    square = Utils.RATIO_SQUARE_SUPER;
                }
                if(bIsLowMode) {
                    if(Utils.DBG) {
                        Log.d("sdbeautypicker", "onCreate: SPLow " + bIsLowMode);
                    }

                    width = Utils.RATIO_WIDTH_LOW;
                    height = Utils.RATIO_HEIGHT_LOW;
                    square = Utils.RATIO_SQUARE_LOW;
                }

                // Each of the three blocks below writes both sides, and the last write wins.
                // Landscape ends as (height, width), square as (square, square), and anything else
                // as (width, height). A stored sdImageSize overrides every case with a square of
                // that size.
                if (displaySize.equals("portrait")) {
                    json.put("width", sharedPreferences.getInt("sdImageSize", width));
                    json.put("height", sharedPreferences.getInt("sdImageSize", height));

                    if(Utils.DBG) {
                        Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: portrait");
                    }
                } else {
                    json.put("width", sharedPreferences.getInt("sdImageSize", width));
                    json.put("height", sharedPreferences.getInt("sdImageSize", height));

                    if(Utils.DBG) {
                        Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: others");
                    }
                }

                if (displaySize.equals("landscape")) {
                    json.put("width", sharedPreferences.getInt("sdImageSize", height));
                    json.put("height", sharedPreferences.getInt("sdImageSize", width));
                    if(Utils.DBG) {
                        Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: landscape");
                    }
                } else {
                    json.put("width", sharedPreferences.getInt("sdImageSize", width));
                    json.put("height", sharedPreferences.getInt("sdImageSize", height));
                    if(Utils.DBG) {
                        Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: others");
                    }
                }

                if (displaySize.equals("square")) {
                    json.put("width", sharedPreferences.getInt("sdImageSize", square));
                    json.put("height", sharedPreferences.getInt("sdImageSize", square));
                    if(Utils.DBG) {
                        Log.d("sdbeautypicker", "getControlnetTxt2imgJSON: square");
                    }
                }

            }

            if (Utils.P_PROMPT.equals(Utils.PROMPT_ANIM_NEW)
                    || Utils.P_PROMPT.equals(Utils.PROMPT_ANIM_OLD)
                    || Utils.P_PROMPT.equals(Utils.PROMPT_NAMI_PIECE)
                    || Utils.P_PROMPT.equals(Utils.PROMPT_YAMATO_PIECE)
                    || Utils.P_PROMPT.equals(Utils.PROMPT_ORI_PIECE)) {
                json.put("restore_faces", false);
            } else {
                json.put("restore_faces", true);
            }

            json.put("tiling", false);
            json.put("do_not_save_samples", false);
            json.put("do_not_save_grid", false);
            json.put("negative_prompt", sharedPreferences.getString("negativePrompt", "") + ", " + sketch.getNegPrompt());
            // Unlike txt2img, steps, denoise and cfg all come from sdParam, meaning its presets or
            // preference defaults.
            json.put("steps", sdParam.steps);
            json.put("sampler_name", sharedPreferences.getString("sdSampler", "Euler a"));
            json.put("save_images", true);
            json.put("denoising_strength", sdParam.denoise);
            json.put("cfg_scale", sdParam.cfgScale);
            if (sdParam.cn != null) {
                JSONObject alwaysonScripts = new JSONObject();
                JSONObject controlnet = new JSONObject();
                JSONArray args = new JSONArray();
                for (CnParam cnParam : sdParam.cn) {
                    if (cnParam.cnInputImage == null) {
                        continue;
                    }
                    JSONObject jsonCn = new JSONObject();
                    Bitmap bitmap;
                    // A "reference" unit always gets the full reference image, even in partial
                    // mode. Other units are cropped like the init image, so they line up with the
                    // region being regenerated.
                    if (cnParam.cnInputImage.equals("reference")) {
                        bitmap = sketch.getImgReference();
                    }
                    else if (bInpaint && sdParam.inpaintPartial == 1) {
                        Bitmap bitmapBackground = sketch.getImgBackground();
                        if (cnParam.cnInputImage.equals("sketch")) {
                            bitmapBackground = Bitmap.createBitmap(sketch.getImgBackground().getWidth(), sketch.getImgBackground().getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmapBackground);
                            canvas.drawBitmap(sketch.getImgBackground(), null, new RectF(0, 0, bitmapBackground.getWidth(), bitmapBackground.getHeight()), null);
                            canvas.drawBitmap(sketch.getImgPaint(), null, new RectF(0, 0, bitmapBackground.getWidth(), bitmapBackground.getHeight()), null);
                        }
                        bitmap = Utils.extractBitmap(bitmapBackground, sketch.getRectInpaint(sdParam.sdSize));
                    }
                    else {
                        // Outside partial inpainting, "sketch" maps to the preview and every other
                        // value maps to the background.
                        bitmap = cnParam.cnInputImage.equals("sketch")? sketch.getImgPreview() : sketch.getImgBackground();
                    }
                    jsonCn.put("input_image", Utils.jpg2Base64String(bitmap));
                    jsonCn.put("module", cnParam.cnModule);
                    if (!"None".equals(sharedPreferences.getString(cnParam.cnModelKey, "None"))) {
                        jsonCn.put("model", sharedPreferences.getString(cnParam.cnModelKey, "None"));
                    }
                    jsonCn.put("weight", cnParam.cnWeight);
                    jsonCn.put("resize_mode", "Inner Fit (Scale to Fit)");
                    jsonCn.put("lowvram", false);
                    jsonCn.put("pixel_perfect", true);
                    jsonCn.put("threshold_a", cnParam.cnModuleParamA);
                    jsonCn.put("threshold_b", cnParam.cnModuleParamB);
                    jsonCn.put("guidance", 1);
                    jsonCn.put("guidance_start", 0);
                    jsonCn.put("guidance_end", 1);
                    jsonCn.put("control_mode", cnParam.cnControlMode);
                    // Only img2img units send processor_res, fixed at 512.
                    jsonCn.put("processor_res", 512);
                    args.put(jsonCn);
                }
                controlnet.put("args", args);
                alwaysonScripts.put("controlnet", controlnet);
                json.put("alwayson_scripts", alwaysonScripts);
            }

        } catch (JSONException e) {
            // The stack trace is printed only in debug builds, and the partly built object is
            // still returned.
            if (Utils.DBG) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Sorts entries case-insensitively by "path", then formats each "name" as "<lora:NAME:0.5>".
     * For example, [{"name":"b","path":"A/b"},{"name":"a","path":"z/a"}] gives
     * ["<lora:b:0.5>","<lora:a:0.5>"]. An empty array gives an empty list.
     */
    public List<String> getLoras(String contentLoras) {
        List<String> list = null;
        JSONArray jsonArrayLoras;
        try {
            // Input that is not a JSON array, or an entry missing "name", makes the method return
            // null.
            jsonArrayLoras = new JSONArray(contentLoras);
            List<JSONObject> listLoras = new ArrayList<>();
            for (int i = 0; i < jsonArrayLoras.length(); i++) {
                try {
                    listLoras.add(jsonArrayLoras.getJSONObject(i));
                } catch (JSONException e) {
                    // An element that is not an object escapes as a RuntimeException instead of
                    // producing the null return.
                    throw new RuntimeException(e);
                }
            }
            // optString returns "" for a missing path, so entries without a path sort first.
            listLoras.sort((o1, o2) -> o1.optString("path").compareToIgnoreCase(o2.optString("path")));

            // Wrapping the sorted list in a new array keeps the sort order for the formatting
            // loop.
            JSONArray jsonArrayLorasSorted = new JSONArray(listLoras);

            list = new ArrayList<>();
            for (int i = 0; i < jsonArrayLorasSorted.length(); i++) {
                String lora = "<lora:" + jsonArrayLorasSorted.getJSONObject(i).getString("name") + ":0.5>";  // the model name from the JSON
                list.add(lora);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    /**
     * Besides receiving callbacks, the activity is used to open the quality, cfg, ratio and
     * ad-count preference files and to find the debug text view. A replacement must therefore be a
     * live Activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pending requests deliver to the listener set at the moment their callback runs, not the one
     * set when they were sent.
     */
    public void setListener(SdApiResponseListener listener) {
        this.listener = listener;
    }
}
