package com.alrono.wisoapp.Util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Places a size x size snapshot of the loaded image into the view; a failed or cancelled load
 * leaves the current image unchanged.
 */
public class SnapshotImageListener implements ImageLoadingListener {

    private ImageView imageView;
    private int size;

    public SnapshotImageListener(ImageView imageView, int size) {
        this.imageView = imageView;
        this.size = size;
    }

    @Override
    public void onLoadingStarted(String s, View view) {
    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        imageView.setImageBitmap(BitmapUtils.getSnapshot(bitmap, size));
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
    }
}
