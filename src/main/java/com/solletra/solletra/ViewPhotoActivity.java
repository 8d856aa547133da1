/*
 * Shows a single image full screen, loaded with Glide from a URL that comes either directly in the
 * intent or inside a ViewPhoto extra.
 */
package com.solletra.solletra;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class ViewPhotoActivity extends SolletraActivity {

    public static String EXTRA_VIEW_PHOTO;
    public static String EXTRA_VIEW_URL;

    private ImageView mImageView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_detail);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            getSupportActionBar().setTitle("");
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        mImageView = findViewById(R.id.image);

        String url = getIntent().getStringExtra(EXTRA_VIEW_URL);
        // A direct URL extra takes precedence; the ViewPhoto extra is read only when it is absent,
        // and that extra must then be present.
        if (url == null) {
            ViewPhoto viewPhoto = getIntent().getParcelableExtra(EXTRA_VIEW_PHOTO);
            url = viewPhoto.getUrl();
        }

        RequestOptions requestOptions = new RequestOptions();
        // The logo shows until the bitmap arrives, and DiskCacheStrategy.ALL keeps both the
        // downloaded data and the decoded result on disk for later views.
        requestOptions.placeholder(R.drawable.ic_solletra_logo);
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(this)
                .setDefaultRequestOptions(requestOptions)
                .asBitmap()
                .load(url)
                .into(mImageView);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Any menu item, including Up, closes the activity.
        finish();
        return true;
    }
}
