/*
 * Downloads one file per intent over HTTP on the IntentService worker thread. The response must
 * have a 2xx status and an allowed MIME type before anything is written. The body is then streamed
 * to TO_PATH in 8 KB chunks, with throttled PROGRESS broadcasts along the way. The broadcast
 * helper copies every extra of the start intent, so the progress and error extras added to that
 * intent reach all later broadcasts.
 */
package com.lannorex.aljafari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED,
 * each carrying the start intent's extras. A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * Set when the service is destroyed, so the running transfer stops.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Built before the try so the catch below can delete whatever was written.
        File file = new File(intent.getStringExtra("com.lannorex.aljafari.extra.TO_PATH"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.lannorex.aljafari.extra.FROM_URI")).openConnection();
            try {
                connection.setRequestProperty("Accept",
                        intent.getStringExtra("com.lannorex.aljafari.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Example: a 404 response becomes IOException "HTTP 404 Not Found" and ends in
                // ERROR before any file is opened.
                if (code < 200 || code > 299)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                        "com.lannorex.aljafari.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared: "Text/HTML; charset=UTF-8" splits to
                // "Text/HTML", then trims and lowercases to "text/html". List entries must
                // therefore be lowercase without parameters. A missing type or missing list skips
                // the check.
                if (type != null && unacceptable != null &&
                        unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                    throw new IOException("Unacceptable content type " + type);
                broadcast(intent, "DOWNLOADING");
                // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES can
                // be -1.
                long total = connection.getContentLength();
                long done = 0;
                // Starting at zero makes the first chunk always send PROGRESS.
                long lastProgressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // The cancelled flag is checked before each read, so a cancel takes effect at
                    // the next chunk boundary.
                    for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // At most four progress broadcasts a second, each updating the notification.
                        if (System.currentTimeMillis() - lastProgressTime >= 250) {
                            lastProgressTime = System.currentTimeMillis();
                            // These extras are written into the start intent itself, so later
                            // broadcasts, DOWNLOADED included, carry the last reported byte
                            // counts.
                            intent.putExtra("com.lannorex.aljafari.extra.PROGRESS_BYTES", done);
                            intent.putExtra("com.lannorex.aljafari.extra.TOTAL_BYTES", total);
                            broadcast(intent, "PROGRESS");
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // A cancelled transfer leaves a partial file, so it is deleted before CANCELLED is
            // sent.
            if (cancelled) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Removes any partial file; delete returns false when no file was created.
            file.delete();
            intent.putExtra("com.lannorex.aljafari.extra.ERROR_MESSAGE", e.toString());
            broadcast(intent, "ERROR");
        }
    }

    private void broadcast(Intent intent, String name) {
        Intent broadcastIntent = new Intent("com.lannorex.aljafari.FileDownloader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
