/*
 * Shows a policy page in a WebView: a "USER_PRIVACY" extra beginning with "User" loads the bundled
 * user.html asset, and any other value loads a remote page. Links then open inside the same
 * WebView, and the back control closes the screen.
 */
package com.mimero.smartvus3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.mimero.smartvus.cn.R;

public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_view);

        WebView webview_privacy = findViewById(R.id.privacy_web);
        // The client set after loading below replaces this one, so that later client decides link
        // handling.
        webview_privacy.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        Intent intent = getIntent();
        String privacy_file_name = intent.getStringExtra("USER_PRIVACY");

        String url = "file:///android_asset/user.html";
        // Callers must supply the extra, and the prefix test is case-sensitive.
        if(!privacy_file_name.startsWith("User")) {
            url = "https://www.vendor.example/privacy.html";
        }

        webview_privacy.loadUrl(url);
        WebSettings webSettings = webview_privacy.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webview_privacy.setDrawingCacheEnabled(true);

        webview_privacy.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps navigation inside this WebView.
                view.loadUrl(url);//使用当前webview 处理跳转
                return true;
            }
        });

        findViewById(R.id.privacy_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
