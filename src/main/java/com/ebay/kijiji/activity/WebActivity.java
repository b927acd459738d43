package com.ebay.kijiji.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ebay.kijiji.R;

/**
 * Shows the page of the "url" extra under a toolbar titled with the "title" extra; with
 * "finishButton" set, a Done button under the page closes the screen.
 */
public class WebActivity extends EBayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setStyle(Style.HAS_TOOLBAR);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));

        View finishButton = findViewById(R.id.web_finish_button);
        if (getIntent().getBooleanExtra("finishButton", false)) {
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
