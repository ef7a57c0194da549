/*
 * Shows one gallery picture at full size, with an option to save it to device storage. onCreate
 * reads the "id" grid position and the "number" gallery index from the launching intent. It then
 * builds an ImageAdapter for that gallery and asks it for the picture's URL. DownloadImage fetches
 * and decodes the picture off the main thread, then puts it in the ImageView. onSaveOnline later
 * reads the bitmap back out of the ImageView, checks storage permissions for the running Android
 * version and writes a timestamped JPEG through Utils. Non-premium users also get a banner ad.
 */
package com.pelvenor.sdbeautypicker.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class FullImageActivity extends AppCompatActivity {

    /**
     * Receives the downloaded picture, and is also where onSaveOnline reads the bitmap to save.
     */
    ImageView img;
    String pictureUrl;
    /**
     * Written on the background thread by doInBackground; it is null after a failed download or
     * decode.
     */
    Bitmap bitmap;
    /**
     * Holds the bitmap most recently taken from the ImageView for saving.
     */
    Bitmap bitmapSave;

    /**
     * Produces twelve digits, from a two-digit year down to seconds, so two saves within the same
     * second get the same file name.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);
        // Utils.isPremium is read once here, so a change while this screen is open has no effect
        // on the ad.
        if (!Utils.isPremium) {
            initAdmobViewOnlineFull();
        }
        Intent i = getIntent();
        // requireNonNull throws NullPointerException if the intent has no extras; a missing "id"
        // key reads as 0.
        int position = Objects.requireNonNull(i.getExtras()).getInt("id");
        int number = i.getExtras().getInt("number");
        // The gallery number must be the same one OnlineActivity gave its own adapter, or the
        // position would pick a URL from a different list.
        ImageAdapter imageAdapter = new ImageAdapter(this, number);

        img = findViewById(R.id.image);
        pictureUrl = imageAdapter.getItem(position);
        // The network read runs in the background, and the result reaches the ImageView on the UI
        // thread in onPostExecute.
        new DownloadImage().execute(pictureUrl);
    }

    private void initAdmobViewOnlineFull() {
        // The completion callback is empty, and loadAd is called right away without waiting for
        // initialization to finish.
        MobileAds.initialize(this, initializationStatus -> {
        });
        AdView adView = findViewById(R.id.adView3);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        adView.loadAd(adRequest1);

        // Every callback only logs when Utils.DBG is set; none of them changes the screen.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                if(Utils.DBG) Log.d("sdbeautypicker", "initAdmobViewOnlineFull() onAdLoaded");
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if(Utils.DBG) Log.d("sdbeautypicker", "initAdmobViewOnlineFull() onAdFailedToLoad"+adError);
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdOpened() {
                if(Utils.DBG) Log.d("sdbeautypicker", "initAdmobViewOnlineFull() onAdOpened");
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClicked() {
                if(Utils.DBG) Log.d("sdbeautypicker", "initAdmobViewOnlineFull() onAdClicked");
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                if(Utils.DBG) Log.d("sdbeautypicker", "initAdmobViewOnlineFull() onAdClosed");
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });
    }

    /**
     * Takes one URL string and returns the decoded bitmap, or null on any failure.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {

            String imageURL = urls[0];

            // Resetting the shared field here means a failed download returns null instead of an
            // earlier bitmap.
            bitmap = null;
            try {
                // Download Image from URL
                InputStream input = new URL(imageURL).openStream();
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
                // decodeStream returns null for data it cannot decode, and that null is returned
                // as the result.
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                // Errors from a malformed URL or a network problem are only logged, and the result
                // stays null.
                if(Utils.DBG) Log.d("sdbeautypicker", "got exception: " + e);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Set the bitmap into ImageView
            img.setImageBitmap(result);
        }
    }

    /**
     * Bound from the layout; finishing returns to the activity that started this one.
     */
    public void onBackFull(View view) {
        finish();
    }

    /**
     * Bound from the layout as the save button's click handler.
     */
    public void onSaveOnline(View view) {
        ImageView buttonSave = findViewById(R.id.buttonSave);
        BitmapDrawable drawable;
        String filename;
        int permissionwrite;
        int permissionread;

        // Below API 33 (TIRAMISU) the legacy read and write storage permissions are checked; from
        // 33 on, READ_MEDIA_IMAGES is checked instead.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            permissionwrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionread = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if(Utils.DBG) Log.d("sdbeautypicker", "onNavigationItemSelected: under T OS permission = " + permissionwrite + " write " + permissionread);

            if(permissionwrite == PackageManager.PERMISSION_DENIED || permissionread == PackageManager.PERMISSION_DENIED) {
                // This tap saves nothing when a permission is missing; the user has to tap save
                // again after granting it.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
                Toast.makeText(this, "Settings -> Apps -> AI Beauty -> Permissions -> Allow permissions.", Toast.LENGTH_SHORT).show();
            } else {
                // The cast assumes the ImageView holds a BitmapDrawable; any other drawable type
                // throws ClassCastException.
                drawable = (BitmapDrawable) img.getDrawable();
                if(drawable == null) return;
                bitmapSave = drawable.getBitmap();
                filename = "picker_" + dateFormat.format(new Date()) + ".jpg";
                Utils.saveBitmapToExternalStorage(this, bitmapSave, filename);
                // Hiding the button lets the picture be saved once per visit to this screen.
                buttonSave.setVisibility(View.GONE);
            }
        } else {
            permissionread = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
            if(Utils.DBG) Log.d("sdbeautypicker", "onNavigationItemSelected: Over T OS permission = " + permissionread);

            if (permissionread == PackageManager.PERMISSION_DENIED) {
                // Both requests share code 1000, and nothing is saved on this tap.
                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 1000);
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
                Toast.makeText(this, "Settings -> Apps -> AI Beauty -> Permissions -> Allow permissions.", Toast.LENGTH_SHORT).show();
            } else {
                drawable = (BitmapDrawable) img.getDrawable();
                if(drawable == null) return;
                bitmapSave = drawable.getBitmap();
                filename = "picker_" + dateFormat.format(new Date()) + ".jpg";
                // A drawable can still hold no bitmap, so this check stops the save with a toast
                // and leaves the button visible for another try.
                if(bitmapSave == null) {
                    Toast.makeText(this, getText(R.string.failed_to_save_image), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Utils.saveBitmapToExternalStorage(this, bitmapSave, filename);
                    buttonSave.setVisibility(View.GONE);
                }
            }
        }
    }
}
