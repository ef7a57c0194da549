package com.pelvenor.sdbeautypicker.view;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;
import com.pelvenor.sdbeautypicker.dto.SdParam;
import com.pelvenor.sdbeautypicker.dto.Sketch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request to the Stable Diffusion server, built from the extras (cnMode, prompt,
 * negativePrompt) and, for a mode other than "txt", from mBitmap and inpaintBitmap, then shows the
 * picture it answers with and lets the user keep its seed or save it.
 */
public class ViewActivity extends AppCompatActivity implements SdApiResponseListener {
    /** The picture to work from and the layer painted over it, handed on by DrawingActivity. */
    public static Bitmap mBitmap;
    public static Bitmap inpaintBitmap;
    public static boolean isCallingAPI = false;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
    private Bitmap resultBitmap;
    private TextView loadingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_sd_image);
        loadingText = findViewById(R.id.loadingText);
        showHeart();

        String cnMode = getIntent().getStringExtra("cnMode");
        String prompt = getIntent().getStringExtra("prompt");
        String negativePrompt = getIntent().getStringExtra("negativePrompt");
        SdApiHelper sdApiHelper = new SdApiHelper(this, this);
        SdParam sdParam = sdApiHelper.getSdCnParm(cnMode);
        Sketch sketch = new Sketch(prompt, negativePrompt == null ? "" : negativePrompt, mBitmap, inpaintBitmap);
        JSONObject request;
        String url;
        if ("txt".equals(cnMode) || sdParam.type.equals("txt2img")) {
            String ratio = getSharedPreferences(Utils.SPRatio, MODE_PRIVATE).getString(Utils.SPRatio, "portrait");
            request = sdApiHelper.getControlnetTxt2imgJSON(sdParam, sketch, ratio);
            url = "/sdapi/v1/txt2img";
        } else {
            request = sdApiHelper.getControlnetImg2imgJSON(sdParam, sketch, Utils.getAspectRatio(mBitmap));
            url = "/sdapi/v1/img2img";
        }
        if (Utils.DBG) Log.d("sdbeautypicker", "ViewActivity: " + cnMode + " " + url);
        isCallingAPI = true;
        loadingText.setText(R.string.loading);
        sdApiHelper.sendPostRequest(cnMode, url, request);
    }

    @Override
    public void onSdApiResponse(String requestType, String responseBody) {
        isCallingAPI = false;
        try {
            JSONObject response = new JSONObject(responseBody);
            Bitmap bitmap = Utils.base64String2Bitmap(response.getJSONArray("images").getString(0));
            if (bitmap == null) {
                onSdApiFailure(requestType, "The answer holds no picture.");
                return;
            }
            Utils.mSeedTemp = new JSONObject(response.getString("info")).optLong("seed", -1);
            showPicture(bitmap);
        } catch (JSONException e) {
            onSdApiFailure(requestType, "The answer holds no picture: " + e.getMessage());
        }
    }

    private void showPicture(Bitmap bitmap) {
        resultBitmap = bitmap;
        mBitmap = bitmap;
        inpaintBitmap = null;
        ImageView image = findViewById(R.id.sd_image);
        image.setImageBitmap(bitmap);
        if (getSharedPreferences("privacy", MODE_PRIVATE).getBoolean("privacy", false)) {
            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.width = bitmap.getWidth() / 4;
            params.height = bitmap.getHeight() / 4;
            image.setLayoutParams(params);
        }
        loadingText.setVisibility(View.GONE);
        SharedPreferences count = getSharedPreferences(Utils.SPAdmobFullCount, MODE_PRIVATE);
        count.edit().putInt(Utils.SPAdmobFullCount, count.getInt(Utils.SPAdmobFullCount, 0) + 1).apply();
    }

    @Override
    public void onSdApiFailure(String requestType, String message) {
        isCallingAPI = false;
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(message);
    }

    /** Keeps the seed of the picture shown for the next requests, or lets the server choose again. */
    public void onHeart(View view) {
        Utils.mSeed = Utils.mSeed == -1 ? Utils.mSeedTemp : -1;
        showHeart();
    }

    private void showHeart() {
        ImageButton heart = findViewById(R.id.buttonHeart);
        heart.setImageResource(Utils.mSeed == -1 ? R.drawable.ic_heart : R.drawable.ic_heart_full);
    }

    public void onSave(View view) {
        Utils.saveBitmapToExternalStorage(this, resultBitmap, "picker_" + dateFormat.format(new Date()) + ".jpg");
    }

    public void onBack(View view) {
        finish();
    }
}
