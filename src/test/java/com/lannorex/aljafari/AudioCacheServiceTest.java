/*
 * Tests the audio cache service under Robolectric by driving it the way Android and its clients
 * would. Before each test, a fresh Host starts and binds the service, and a loopback HTTP server
 * is started to stand in for remote audio. Tests either call onStartCommand with action intents or
 * call the bound provider directly. They then block in Host.await, which pumps the main looper and
 * starts any service the code launched, such as the downloader, saver or loader, until the
 * expected local broadcast arrives. State is not shared between tests, apart from cache files and
 * preferences written through the application context.
 */
package com.lannorex.aljafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for the service's actions and broadcasts, e.g. CACHE + "broadcast.SAVED".
     */
    private static final String CACHE = "com.lannorex.aljafari.AudioCache.";
    private static final String EXTRA = "com.lannorex.aljafari.extra.";
    private static final String UPDATER_SAVED = "com.lannorex.aljafari.AudioCacheUpdater.broadcast.SAVED";

    private Host host;
    private AudioCacheService service;
    private AudioCacheProvider provider;
    private HttpServer server;

    @Before
    @SuppressWarnings("unchecked")
    public void startAndBind() throws Exception {
        // Host only records the actions listed here, so awaiting any other action fails after ten
        // seconds.
        host = new Host(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING",
                CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                UPDATER_SAVED);
        // Host.start resolves the class through the manifest, creates the service and delivers
        // this intent with start id 1.
        service = host.start(action("START"));
        // onBind returns a ServiceBinder, and the provider it wraps is the interface a bound
        // client sees.
        provider = ((ServiceBinder<AudioCacheProvider>) service.onBind(action("START"))).getService();
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", "tune");
        // Same .mp3 extension as the song but a text/html type, so only the content type can cause
        // the rejection.
        serve("/page.mp3", "text/html", "<html></html>");
        // Contexts are registered before start so the first request already finds them.
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, final String type, final String body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body is ASCII, so its char count is also the byte count sent as a fixed length,
            // e.g. "tune" gives 4.
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes());
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        return new Intent(host.app, AudioCacheService.class).setAction(CACHE + "action." + name);
    }

    private void command(Intent intent) {
        // Called on the test thread rather than through Host, with flags 0 and start id 2 after
        // the first start's 1.
        service.onStartCommand(intent, 0, 2);
    }

    private Intent download(String key) {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key);
    }

    /** Switches to a cache with no file yet; the service reports the missing file as an error. */
    private void switchToNewCache(String cacheFileName) throws InterruptedException {
        service.switchToCache(cacheFileName, false);
        // Awaiting consumes the ERROR broadcast, so a later await for ERROR only matches a new
        // one.
        host.await(CACHE + "broadcast.ERROR");
    }

    /** Makes a new cache current with one DOWNLOADED item and saves it. */
    private void saveNewCache(String cacheFileName, String key) throws InterruptedException {
        switchToNewCache(cacheFileName);
        // Marks the item finished without downloading, which gives the cache a change to save.
        provider.setItemProgressStatus(key, 100, CacheItem.Status.DOWNLOADED);
        command(action("SAVE_CACHE"));
        assertEquals(cacheFileName, host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void statusChangeIsBroadcastAndReachesTheBoundClientsListener() throws Exception {
        final List<String> heard = new ArrayList<>();
        // The listener is set on the bound provider, so one status change must reach both it and
        // the broadcast.
        provider.setStatusListener((key, status) -> heard.add(key + " " + status));
        provider.setItemStatus("k", CacheItem.Status.QUEUED);
        Intent change = host.await(CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(Arrays.asList("k QUEUED"), heard);
    }

    @Test
    public void downloadCachesTheFileAutoplaysSavesAndLeavesTheForeground() throws Exception {
        switchToNewCache("d.cache");
        String key = url("/song.mp3");
        // The autoplay intent is a broadcast PendingIntent; Robolectric records what it sends, and
        // that is checked below.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        command(download(key).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        Intent downloaded = host.await(CACHE + "broadcast.DOWNLOADED");
        assertEquals(key, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        // The cached file is named after the URL's last path segment and placed in the provider's
        // cache directory.
        assertEquals(new File(provider.getCacheDirectory(), "song.mp3").getPath(), path);
        assertEquals("tune", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(provider.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, provider.getCacheItem(key).status);
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The download moved the service into the foreground; afterwards it must have left it.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("d.cache", host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Answered from the cache, without going to the foreground again.
        command(download(key));
        // A repeated request is answered with the path from the first download.
        assertEquals(path, host.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableContentTypeEndsInErrorWithNoFile() throws Exception {
        String key = url("/page.mp3");
        command(download(key));
        // The error message names the rejected content type.
        assertTrue(host.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, provider.getCacheItem(key).status);
        // getItemPath still returns a path for the failed item, but no file may exist at it.
        assertFalse(new File(provider.getItemPath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheIsSavedByTheUpdater() throws Exception {
        switchToNewCache("first.cache");
        String key = url("/song.mp3");
        command(download(key));
        // Switching before awaiting anything means the download finishes while second.cache is
        // current.
        switchToNewCache("second.cache");
        // Awaiting here also starts the queued downloader, whose result for the old cache is saved
        // into first.cache.
        Intent saved = host.await(UPDATER_SAVED);
        assertEquals(key, saved.getStringExtra(EXTRA + "KEY"));
        assertEquals(key, host.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = AudioCacheMap.read(host.app, "first.cache");
        assertTrue(first.isCached(key));
        assertEquals(saved.getStringExtra(EXTRA + "PATH"), first.getPath(key));
        // The finished item is written to first.cache's file and does not appear in the current
        // map.
        assertFalse(provider.hasItem(key));
    }

    @Test
    public void downloaderDestroyedMidTransferCancelsAndLeavesNoFile() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 makes the response chunked, so the client sees "part" and then stalls until
            // the latch opens.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("part".getBytes());
                out.flush();
                release.await();
                out.write("rest".getBytes());
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        String key = url("/slow.mp3");
        command(download(key));
        // Started here rather than by await, so the test holds the instance and can destroy it
        // mid-transfer.
        FileDownloader downloader = host.start(shadowOf(host.app).getNextStartedService());
        // DOWNLOADING is broadcast once the transfer has begun and carries the path of the partial
        // file.
        String path = host.await(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "TO_PATH");
        downloader.onDestroy();
        // Releasing after the destroy lets the handler finish while the download is already
        // cancelled.
        release.countDown();
        // Consumes status changes until CANCELLED; each await fails on its own after ten seconds
        // without a broadcast.
        while (!"CANCELLED".equals(host.await(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS")))
            ;
        assertEquals(CacheItem.Status.CANCELLED, provider.getCacheItem(key).status);
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        String key = url("/song.mp3");
        command(download(key));
        String path = host.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        command(action("DELETE").putExtra(EXTRA + "FROM_URI", key));
        Intent deleted = host.await(CACHE + "broadcast.DELETED");
        assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(provider.isCached(key));
        // An unknown key deletes nothing and returns false.
        assertFalse(provider.deleteCachedFile("unknown"));
    }

    @Test
    public void saveCacheWritesTheCurrentCacheOnlyIfChangedWhenAsked() throws Exception {
        saveNewCache("s.cache", "k");
        CacheItem item = AudioCacheMap.read(host.app, "s.cache").getItem("k");
        assertEquals(100, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);

        // Nothing changed since the save, so this request must start no saver service.
        command(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Runs pending main-looper work so any service start would already be recorded.
        host.idle();
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void destroyWithUnsavedChangesSavesTheCurrentCache() throws Exception {
        switchToNewCache("last.cache");
        provider.setItemStatus("k", CacheItem.Status.QUEUED);
        // onDestroy is called directly; the saver it starts is only queued and checked, not run.
        service.onDestroy();
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("last.cache", save.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void switchToCacheLoadsItsFileKeepingChangesMadeMeanwhile() throws Exception {
        saveNewCache("a.cache", "saved");
        // Registering a null entry makes findCache return null for the name.
        AudioCacheService.registerCache("a.cache", null);
        assertNull(AudioCacheService.findCache("a.cache"));
        switchToNewCache("b.cache");

        service.switchToCache("a.cache", true);
        // Made after the switch began but before LOADED, so the load must keep this change
        // alongside the file's items.
        provider.setItemStatus("meanwhile", CacheItem.Status.QUEUED);
        assertEquals("a.cache", host.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, provider.getCacheItem("saved").status);
        assertEquals(CacheItem.Status.QUEUED, provider.getCacheItem("meanwhile").status);

        // LOAD_CACHE without a name reloads the current file.
        command(action("LOAD_CACHE"));
        assertEquals("a.cache", host.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadOfAFileBeingSavedWaitsForTheSave() throws Exception {
        switchToNewCache("busy.cache");
        provider.setItemStatus("k", CacheItem.Status.QUEUED);
        // The save is only queued here, so the loader must not start before the saver has
        // finished.
        command(action("SAVE_CACHE"));
        command(action("LOAD_CACHE"));
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // The only started service is the saver; the loader is held back until the save completes.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.start(save);
        host.await(CACHE + "broadcast.SAVED");
        // await starts the loader once SAVED has been broadcast.
        assertEquals("busy.cache", host.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void brokenCacheFileEndsInError() throws Exception {
        // Mode 0 is MODE_PRIVATE; the bytes are not in the cache file format.
        try (FileOutputStream out = host.app.openFileOutput("broken.cache", 0)) {
            out.write("not a cache".getBytes());
        }
        // This passes only if a file that cannot be parsed also ends in an ERROR broadcast.
        switchToNewCache("broken.cache");
    }

    @Test
    public void loaderResultWithMergeAndDeleteAbsorbsTheCurrentCache() throws Exception {
        saveNewCache("old.cache", "old");
        switchToNewCache("new.cache");
        provider.setItemStatus("new", CacheItem.Status.QUEUED);

        // The loader is started directly with MERGE_AND_DELETE, as the service itself would start
        // it.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old.cache", host.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(provider.hasItem("old") && provider.hasItem("new"));
        assertNull(AudioCacheService.findCache("old.cache"));
        // The loader records the merged file's name under the key "notfound_" + filename.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
        File file = host.app.getFileStreamPath("old.cache");
        // The file is removed later, so the test polls for up to 500 × 10 ms, about five seconds,
        // pumping the looper each time.
        for (int i = 0; i < 500 && file.exists(); ++i) {
            Thread.sleep(10);
            host.idle();
        }
        assertFalse(file.exists());
    }

    @Test
    public void fullMapDropsItsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // With 2 as the first argument, adding a third key evicts the least recently used one:
        // "oldest", "second", "third" drops "oldest".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // A real temp file makes the deletion of the evicted item's file observable.
        File oldest = File.createTempFile("oldest", ".mp3");
        map.setPath("oldest", oldest.getPath());
        map.setCached("oldest", true);
        map.setStatus("second", CacheItem.Status.READY);
        map.setStatus("third", CacheItem.Status.READY);
        assertFalse(map.contains("oldest"));
        assertFalse(oldest.exists());
        // The listener is called once, with the evicted key and true for a successful delete.
        assertEquals(Arrays.asList("oldest true"), deleted);
    }
}
