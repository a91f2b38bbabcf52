/*
 * Robolectric helpers. launch brings SlitteActivity up and lets queued main-thread work run, and
 * close tears it down. The save methods write the Preferences and image files the app reads, so
 * tests call them before launching or before posting an event.
 */
package com.Renrivo.android.slitte;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.Renrivo.android.slitte.data.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its launcher does, and saves what the app reads (Preferences, files).
 */
final class AppTestHelper {

    private AppTestHelper() {
    }

    static ActivityController<SlitteActivity> launch() {
        // setup() takes the activity through create, start and resume; the idle then lets the work
        // it posted finish.
        ActivityController<SlitteActivity> controller = Robolectric.buildActivity(SlitteActivity.class).setup();
        idle(1000);
        return controller;
    }

    static void close(ActivityController<SlitteActivity> _controller) {
        // Destroying unregisters the activity from the static bus, so events in later tests do not
        // reach it.
        _controller.pause().stop().destroy();
    }

    static void idle(long _millis) {
        // Advances the paused main looper's clock, running the tasks that fall due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(_millis));
    }

    static void savePreference(String _key, String _value) {
        // commit writes synchronously, so the app reads the value at once; this needs
        // SlitteApp.onCreate to have set the context.
        PreferenceManager.getDefaultSharedPreferences(SlitteApp.getAppContext()).edit().putString(_key, _value).commit();
    }

    /**
     * Saves a solid image of the given size and colour where FileManager says.
     */
    static File saveImage(String _path, int _width, int _height, int _color, Bitmap.CompressFormat _format) throws IOException {
        File file = new File(_path);
        // The per-type and per-tapp folders may not exist yet.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(_color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(_format, 100, out);
        }
        return file;
    }

    static String userImagePath() {
        return FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg");
    }
}
