package com.fenterio.baoerji;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web page screen: shows the page named by the "URL" extra; links open in the same view.
 */
public class BrowserActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        findViewById(R.id.iv_back).setOnClickListener(this);
        WebView webview = (WebView) findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(getIntent().getStringExtra("URL"));
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
