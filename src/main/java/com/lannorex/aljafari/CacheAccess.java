package com.lannorex.aljafari;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Owns the folder audio files are downloaded to: the app's own storage, external where mounted,
 * sub-folder "audio".
 */
public class CacheAccess {
    private static File directory;

    static void init(Context context) {
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            base = context.getExternalFilesDir(null);
        if (base == null)
            base = context.getFilesDir();
        directory = new File(base, "audio");
    }

    static String getDirectory() {
        return directory != null ? directory.getAbsolutePath() : "";
    }

    public static boolean isAllowed() {
        return directory != null && (directory.isDirectory() || directory.mkdirs()) &&
                directory.canWrite();
    }
}
