package com.Renrivo.android.slitte.data;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.Renrivo.android.slitte.utils.callbacks.ICallback;

import java.io.InputStream;
import java.net.URL;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NewImageLoader {
    private static final String TAG = NewImageLoader.class.getName();
    private static NewImageLoader INSTANCE;

    public static NewImageLoader getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new NewImageLoader();
        }
        return INSTANCE;
    }

    /**
     * Downloads the image off the main thread and shows it on the main thread, then calls back.
     * When it cannot be loaded, the view is left as it was and no callback comes.
     */
    public void loadImage(final String _url, final ImageView _imageView, final ICallback _callback) {
        Observable.fromCallable(() -> {
            // try-with-resources closes the stream even when decoding throws.
            try (InputStream in = new URL(_url).openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    // decodeStream gives null rather than an error for data it cannot decode, and
                    // that null ends up here.
                    if (bitmap != null) {
                        _imageView.setImageBitmap(bitmap);
                        _callback.callback();
                    }
                }, error -> Log.d(TAG, "Image not loaded: " + _url, error));
    }
}
