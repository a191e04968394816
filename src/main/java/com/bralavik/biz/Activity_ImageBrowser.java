/*
 * Full-screen image viewer that shows the image named by the path and url intent extras and closes
 * on any tap on the content area.
 */
package com.bralavik.biz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.leancloud.LeancloudPhotoUtils;
import com.bralavik.biz.utils.ActivityBase;

public class Activity_ImageBrowser extends ActivityBase {

    public static final String PATH = "path";
    public static final String URL = "url";
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_browser);
        Init();
        imageView = (ImageView) findViewById(R.id.imageView);
        findViewById(R.id.relContent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });
        Intent intent = getIntent();
        String path = intent.getStringExtra(PATH);
        String url = intent.getStringExtra(URL);
        // A missing or empty path extra is passed as null so the image comes from the url alone;
        // otherwise both values go to the cache-then-network loader.
        if (TextUtils.isEmpty(path)){
            LeancloudPhotoUtils.displayImageCacheElseNetwork(imageView, null, url);
        }else{
            LeancloudPhotoUtils.displayImageCacheElseNetwork(imageView, path, url);
        }

    }
}
