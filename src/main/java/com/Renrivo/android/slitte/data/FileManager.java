package com.Renrivo.android.slitte.data;

import android.content.Context;

import java.io.File;

/**
 * Paths of the saved images and videos: one folder a type under the app's files folder, and a
 * subfolder a tapp.
 */
public class FileManager {

    public enum eImageTypes {
        chaynsUserImage, TappCover, BackgroundImage
    }

    public static String getImagePath(Context _context, eImageTypes _type, String _fileName) {
        // For example files/BackgroundImage/name.png. The enum constant name is the folder, so
        // renaming a constant moves the files.
        return new File(new File(_context.getFilesDir(), _type.name()), _fileName).getAbsolutePath();
    }

    public static String getImagePath(Context _context, eImageTypes _type, String _fileName, String _tappId) {
        // For example files/TappCover/42/background_image.png. This only builds the path and
        // creates no folder.
        return new File(new File(new File(_context.getFilesDir(), _type.name()), _tappId), _fileName).getAbsolutePath();
    }

    public static boolean existsFile(String _path) {
        return new File(_path).exists();
    }
}
