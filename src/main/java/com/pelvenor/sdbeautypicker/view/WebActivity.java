/*
 * Shows the page at Utils.URL_FEATURE_BACKUP_APP inside an in-app WebView with JavaScript enabled.
 */
package com.pelvenor.sdbeautypicker.view;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;

public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView web = findViewById(R.id.MyWebView);
        // Without a WebViewClient, link navigation would be handed to an external browser.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(Utils.URL_FEATURE_BACKUP_APP);
        web.getSettings().setJavaScriptEnabled(true);
    }

    public void onBackOnline(View view) {
        onBackPressed();
    }
}
