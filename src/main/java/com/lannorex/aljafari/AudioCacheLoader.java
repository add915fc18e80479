/*
 * Loads one audio cache file on the IntentService worker thread and hands the resulting map to
 * AudioCacheService.registerCache. It then announces the outcome with a local broadcast. The
 * broadcast echoes FILENAME and MERGE_AND_DELETE, which defaults to false, so the receiver can
 * decide what to do with the registered map.
 */
package com.lannorex.aljafari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map, registers it under that name and reports LOADED,
 * FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE on.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.lannorex.aljafari.extra.FILENAME");
        String action;
        try {
            // registerCache runs only after read returns a whole map, so a missing or broken file
            // registers nothing.
            AudioCacheService.registerCache(cacheFileName, AudioCacheMap.read(this, cacheFileName));
            action = "com.lannorex.aljafari.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.lannorex.aljafari.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.lannorex.aljafari.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.FILENAME", cacheFileName);
        broadcastIntent.putExtra("com.lannorex.aljafari.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lannorex.aljafari.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
