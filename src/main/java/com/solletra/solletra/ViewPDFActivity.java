/*
 * Shows a document whose ViewPhoto arrives in the intent. The action bar title is its original
 * name, its URL is loaded in a WebView, and a non-cancelable progress dialog covers the screen
 * while the page loads.
 */
package com.solletra.solletra;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

public class ViewPDFActivity extends SolletraActivity {

    public static String EXTRA_VIEW_PHOTO;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdfview);
        // The extra is used without a null check, so the starting intent must carry a ViewPhoto
        // under EXTRA_VIEW_PHOTO.
        ViewPhoto viewPDF = getIntent().getParcelableExtra(EXTRA_VIEW_PHOTO);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            this.getSupportActionBar().setTitle(viewPDF.getOriginalName());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading Data...");
        progressDialog.setCancelable(false);

        WebView wv = findViewById(R.id.web_view);
        wv.requestFocus();
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(viewPDF.getUrl());
        wv.setWebViewClient(new WebViewClient() {
            // Loading the URL in the same view and returning true keeps followed links inside this
            // WebView instead of handing them to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Any progress below 100 shows the dialog and 100 dismisses it, so the dialog
                // stays up for the whole load.
                if (progress < 100) {
                    progressDialog.show();
                }
                if (progress == 100) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every menu item, including the Up arrow, just finishes the activity.
        finish();
        return true;
    }
}
