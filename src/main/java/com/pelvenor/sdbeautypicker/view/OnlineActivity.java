/*
 * Lets the user pick one of ten online galleries and browse it as a grid. Each button opens
 * gallery 1 through 10: its handler hides every button, fills the shared GridView with an
 * ImageAdapter for that gallery, and sets a click listener that starts FullImageActivity. That
 * listener passes the tapped position and the same gallery number as extras. At creation, a
 * counter stored in SharedPreferences together with the premium flag decides whether buttons 2 to
 * 10 are shown. Non-premium users get a banner ad. onCreate also starts a background thread that
 * calls Utils.requestNumber. request() fetches a URL's text, logs it and sets
 * Utils.numberOfPictures.
 */
package com.pelvenor.sdbeautypicker.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class OnlineActivity extends AppCompatActivity {

    /**
     * Buttons loadButton through loadButton10 open galleries 1 through 10, in that order.
     */
    ImageButton loadButton;
    ImageButton loadButton2;
    ImageButton loadButton3;
    ImageButton loadButton4;
    ImageButton loadButton5;
    ImageButton loadButton6;
    ImageButton loadButton7;
    ImageButton loadButton8;
    ImageButton loadButton9;
    ImageButton loadButton10;
    /**
     * All ten gallery handlers share this grid; each replaces both its adapter and its item click
     * listener.
     */
    GridView gridview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online);

        // All ten IDs must exist in activity_online, because the gate below and
        // setLoadButtonVisible call setVisibility on each one without a null check.
        loadButton = findViewById(R.id.btnLoadPictures);
        loadButton2 = findViewById(R.id.btnLoadPictures2);
        loadButton3 = findViewById(R.id.btnLoadPictures3);
        loadButton4 = findViewById(R.id.btnLoadPictures4);
        loadButton5 = findViewById(R.id.btnLoadPictures5);
        loadButton6 = findViewById(R.id.btnLoadPictures6);
        loadButton7 = findViewById(R.id.btnLoadPictures7);
        loadButton8 = findViewById(R.id.btnLoadPictures8);
        loadButton9 = findViewById(R.id.btnLoadPictures9);
        loadButton10 = findViewById(R.id.btnLoadPictures10);

        // The preferences file and the key are both Utils.SPAdmobFullCount, and a missing value
        // reads as 0.
        SharedPreferences sp = getSharedPreferences(Utils.SPAdmobFullCount, MODE_PRIVATE);
        int fullCount = sp.getInt(Utils.SPAdmobFullCount, 0);
        // Until the stored count reaches Utils.IS_FAN (50), a non-premium user sees only the first
        // gallery button. Premium users skip this gate.
        if(fullCount < Utils.IS_FAN && !Utils.isPremium) {
            loadButton2.setVisibility(View.GONE);
            loadButton3.setVisibility(View.GONE);
            loadButton4.setVisibility(View.GONE);
            loadButton5.setVisibility(View.GONE);
            loadButton6.setVisibility(View.GONE);
            loadButton7.setVisibility(View.GONE);
            loadButton8.setVisibility(View.GONE);
            loadButton9.setVisibility(View.GONE);
            loadButton10.setVisibility(View.GONE);
            // Logs the stored count that caused the gate, only when Utils.DBG is set.
            if(Utils.DBG) Log.d("sdbeautypicker", "Hide gallery buttons because sp = " + fullCount);
        }

        gridview = findViewById(R.id.grid);
        // Same premium check as FullImageActivity; the ad view is left unloaded for premium users.
        if (!Utils.isPremium) {
            initAdmobViewOnline();
        }

        // The request runs on its own thread because Android rejects network calls on the main
        // thread. onCreate does not wait for it, so the grid can be built before it finishes.
        new Thread(() -> {
            Utils.requestNumber(Utils.URL_GALLERY_NUMBER);
        }).start();
    }

    /**
     * Reads the whole response body line by line into jsonString; readLine drops line breaks, so a
     * body of "a" and "b" on two lines becomes "ab". Any failure is logged and swallowed, and
     * Utils.numberOfPictures is set to 99 whether or not the fetch succeeded.
     */
    public void request(String urlAddress) {
        URL url;
        HttpURLConnection connection;
        BufferedReader reader;
        String line;
        StringBuilder jsonString = new StringBuilder();

        try {
            url = new URL(urlAddress);
            connection = (HttpURLConnection) url.openConnection();
            // openConnection does not connect yet, so request headers can still be set here.
            connection.setRequestProperty( "User-Agent", Utils.USER_AGENT);

            if (connection != null) {
                // Only the time to connect is bounded, at 10000 ms; reading the body uses the
                // connection's default read timeout.
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                // getInputStream sends the request; an HTTP error status makes it throw, which
                // lands in the catch below with jsonString still empty.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    jsonString.append(line);
                }
                // The reader is closed before disconnect so the stream is released first.
                reader.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            if(Utils.DBG) Log.d("sdbeautypicker", "got exception: " + e);
        }
        try {
            // The response is not parsed; the picture count is fixed
            Utils.numberOfPictures = 99;
        } catch (Exception e) {
            if(Utils.DBG) Log.d("sdbeautypicker", "got exception: " + e);
        }
        // Logs the body even when it is empty because the request failed.
        if(Utils.DBG) Log.d("sdbeautypicker", "request: "+ jsonString);
    }

    /**
     * Delegates to onBackPressed, so any back handling the activity has also applies to this
     * button.
     */
    public void onBackOnline(View view) {
        onBackPressed();
    }

    /**
     * Gallery 1. The number given to the adapter and the "number" extra must stay equal, because
     * FullImageActivity rebuilds the adapter from that extra. For example, tapping the third cell
     * sends id 2 and number 1.
     */
    public void onLoadPictures(View view) {
        setLoadButtonVisible(false);
        gridview.setAdapter(new ImageAdapter(this, 1));
        // position is the zero-based index of the tapped grid cell, and it becomes the "id" extra.
        gridview.setOnItemClickListener((parent, v, position, id) -> {
            if(Utils.DBG) Log.d("sdbeautypicker", "onItemClick: " + position);
            Intent resultFull = new Intent(OnlineActivity.this, FullImageActivity.class);
            resultFull.putExtra("id", position);
            resultFull.putExtra("number", 1);
            startActivity(resultFull);
        });
    }

    /**
     * Gallery 2; the value 2 appears both in the adapter and in the extra, and both must change
     * together.
     */
    public void onLoadPictures2(View view) {
        setLoadButtonVisible(false);
        gridview.setAdapter(new ImageAdapter(this, 2));
        gridview.setOnItemClickListener((parent, v, position, id) -> {
            if(Utils.DBG) Log.d("sdbeautypicker", "onItemClick: " + position);
            Intent resultFull = new Intent(OnlineActivity.this, FullImageActivity.class);
            resultFull.putExtra("id", position);
            resultFull.putExtra("number", 2);
            startActivity(resultFull);
        });
    }

    /**
     * Gallery 3, following the same pattern as onLoadPictures.
     */
    public void onLoadPictures3(View view) {
        setLoadButtonVisible(false);
        gridview.setAdapter(new ImageAdapter(this, 3));
        gridview.setOnItemClickListener((parent, v, position, id) -> {
            if(Utils.DBG) Log.d("sdbeautypicker", "onItemClick: " + position);
            Intent resultFull = new Intent(OnlineActivity.this, FullImageActivity.class);
            resultFull.putExtra("id", position);
            resultFull.putExtra("number", 3);
            startActivity(resultFull);
        });
    }

    /**
     * Gallery 4; tapping the first cell sends id 0 and number 4.
     */
    public void onLoadPictures4(View view) {
        setLoadButtonVisible(false);
        gridview.setAdapter(new ImageAdapter(this, 4));
        gridview.setOnItemClickListener((parent, v, position, id) -> {
            if(Utils.DBG) Log.d("sdbeautypicker", "onItemClick: " + position);
            Intent resultFull = new Intent(OnlineActivity.this, FullImageActivity.class);
            resultFull.putExtra("id", position);
            resultFull.putExtra("number", 4);
            startActivity(resultFull);
        });
    }

    /**
     * Gallery 5, following the same pattern as onLoadPictures.
     */
    public void onLoadPictures5(View view) {
        setLoadButtonVisible(false);
        gridview.setAdapter(new ImageAdapter(this, 5));
        gridview.setOnItemClickListener((parent, v, position, id) -> {
            if(Utils.DBG) Log.d("sdbeautypicker", "onItemClick: " + position);
            Intent resultFull = new Intent(OnlineActivity.this, FullImageActivity.class);
            resultFull.putExtra("id", position);
            resultFull.putExtra("number", 5);
            startActivity(resultFull);
        });
    }

    /**
     * Gallery 6, following the same pattern as onLoadPictures.
     */
    public void onLoadPictures6(View view) {
        setLoadButtonVisible(false);
        gridview.setAdapter(new ImageAdapter(this, 6));
        gridview.setOnItemClickListener((parent, v, position, id) -> {
            if(Utils.DBG) Log.d("sdbeautypicker", "onItemClick: " + position);
            Intent resultFull = new Intent(OnlineActivity.this, FullImageActivity.class);
            resultFull.putExtra("id", position);
            resultFull.putExtra("number", 6);
            startActivity(resultFull);
        });
    }

    /**
     * Gallery 7, following the same pattern as onLoadPictures.
     */
    public void onLoadPictures7(View view) {
        setLoadButtonVisible(false);
        gridview.setAdapter(new ImageAdapter(this, 7));
        gridview.setOnItemClickListener((parent, v, position, id) -> {
            if(Utils.DBG) Log.d("sdbeautypicker", "onItemClick: " + position);
            Intent resultFull = new Intent(OnlineActivity.this, FullImageActivity.class);
            resultFull.putExtra("id", position);
            resultFull.putExtra("number", 7);
            startActivity(resultFull);
        });
    }

    /**
     * Gallery 8, following the same pattern as onLoadPictures.
     */
    public void onLoadPictures8(View view) {
        setLoadButtonVisible(false);
        gridview.setAdapter(new ImageAdapter(this, 8));
        gridview.setOnItemClickListener((parent, v, position, id) -> {
            if(Utils.DBG) Log.d("sdbeautypicker", "onItemClick: " + position);
            Intent resultFull = new Intent(OnlineActivity.this, FullImageActivity.class);
            resultFull.putExtra("id", position);
            resultFull.putExtra("number", 8);
            startActivity(resultFull);
        });
    }

    /**
     * Gallery 9, following the same pattern as onLoadPictures.
     */
    public void onLoadPictures9(View view) {
        setLoadButtonVisible(false);
        gridview.setAdapter(new ImageAdapter(this, 9));
        gridview.setOnItemClickListener((parent, v, position, id) -> {
            if(Utils.DBG) Log.d("sdbeautypicker", "onItemClick: " + position);
            Intent resultFull = new Intent(OnlineActivity.this, FullImageActivity.class);
            resultFull.putExtra("id", position);
            resultFull.putExtra("number", 9);
            startActivity(resultFull);
        });
    }

    /**
     * Gallery 10, the last button; its adapter and extra both use 10.
     */
    public void onLoadPictures10(View view) {
        setLoadButtonVisible(false);
        gridview.setAdapter(new ImageAdapter(this, 10));
        gridview.setOnItemClickListener((parent, v, position, id) -> {
            if(Utils.DBG) Log.d("sdbeautypicker", "onItemClick: " + position);
            Intent resultFull = new Intent(OnlineActivity.this, FullImageActivity.class);
            resultFull.putExtra("id", position);
            resultFull.putExtra("number", 10);
            startActivity(resultFull);
        });
    }

    /**
     * Applies one visibility to all ten buttons. GONE removes them from the layout, and passing
     * true would show all ten, ignoring the gate applied in onCreate.
     */
    void setLoadButtonVisible(boolean visible) {
        int v = visible ? View.VISIBLE : View.GONE;
        loadButton.setVisibility(v);
        loadButton2.setVisibility(v);
        loadButton3.setVisibility(v);
        loadButton4.setVisibility(v);
        loadButton5.setVisibility(v);
        loadButton6.setVisibility(v);
        loadButton7.setVisibility(v);
        loadButton8.setVisibility(v);
        loadButton9.setVisibility(v);
        loadButton10.setVisibility(v);
    }
    /**
     * Same setup as in FullImageActivity but for adView2; initialization is not awaited before
     * loadAd.
     */
    void initAdmobViewOnline() {
        MobileAds.initialize(this, initializationStatus -> {
        });
        AdView adView = findViewById(R.id.adView2);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        adView.loadAd(adRequest1);

        // The callbacks only log under Utils.DBG and do not affect the grid or the buttons.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                if(Utils.DBG) Log.d("sdbeautypicker", "initAdmobViewOnline() onAdLoaded");
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if(Utils.DBG) Log.d("sdbeautypicker", "initAdmobViewOnline() onAdFailedToLoad"+adError);
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdOpened() {
                if(Utils.DBG) Log.d("sdbeautypicker", "initAdmobViewOnline() onAdOpened");
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClicked() {
                if(Utils.DBG) Log.d("sdbeautypicker", "initAdmobViewOnline() onAdClicked");
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                if(Utils.DBG) Log.d("sdbeautypicker", "initAdmobViewOnline() onAdClosed");
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });
    }
}
