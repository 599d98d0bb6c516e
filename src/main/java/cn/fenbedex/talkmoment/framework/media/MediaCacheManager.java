/*
 * Keeps media files on the device. cache skips any url already in the in-memory map, then looks up
 * a WaMediaDataEntity row for it, and downloads only when no row points at an existing file.
 * Downloads run one at a time on a single-thread executor with one shared OkHttpClient. Each
 * writes to cache/media under the url's MD5, inserts a row, and records the path in the map.
 * getCachedPath answers from the map alone and checks that the file still exists. stop cancels the
 * running and queued downloads; release also drops the singleton, so the next getInstance builds a
 * new one.
 */
package cn.fenbedex.talkmoment.framework.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.SqliteQuery;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaCrypto;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import unnamed.HttpClient;
import unnamed.Logger2;

/**
 * Keeps media on the device: preloaded media are downloaded in the background into the cache
 * folder and recorded as WaMediaDataEntity rows, so that playing them later reads the file.
 */
public class MediaCacheManager {

    private static MediaCacheManager instance;

    /** Urls with a stored file, and that file's path. */
    private final Map<String, String> paths = new ConcurrentHashMap<>();
    /**
     * Created on first download and set to null by stop, so a later download starts a new one.
     */
    private ExecutorService executor;
    private OkHttpClient client;

    public static synchronized MediaCacheManager getInstance() {
        if (instance == null) {
            instance = new MediaCacheManager();
        }
        return instance;
    }

    /** The stored file of the url, or null when it has none (yet). */
    public String getCachedPath(String url) {
        // The map is filled only by cache or download. Until cache has run for a url, this returns
        // null even if a stored row exists.
        String path = url == null ? null : paths.get(url);
        return path != null && new File(path).exists() ? path : null;
    }

    /** Downloads the url in the background unless it is stored already; a stored row is reused. */
    public void cache(final String url, final long legoId) {
        // Skips urls that do not start with "http", such as local paths; "https" passes.
        if (url == null || !url.startsWith("http") || getCachedPath(url) != null) {
            return;
        }
        LeSqliteEntityNew.queryAsync(WaMediaDataEntity.class,
                LeSqliteEntityNew.equalSelection(WaMediaDataEntity.getUrlColumn(), url), null, true, 1,
                new SqliteQuery.Callback() {
                    @Override
                    public void onResult(List rows) {
                        // A row whose file has been deleted is treated as missing, and the url is
                        // downloaded again.
                        if (rows != null && !rows.isEmpty()) {
                            WaMediaDataEntity row = (WaMediaDataEntity) rows.get(0);
                            if (row.mPath != null && new File(row.mPath).exists()) {
                                paths.put(url, row.mPath);
                                return;
                            }
                        }
                        download(url, legoId);
                    }
                });
    }

    /**
     * Synchronized together with stop, so the executor is never created and shut down at the same
     * time.
     */
    private synchronized void download(final String url, final long legoId) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (client == null) {
            client = new OkHttpClient();
        }
        final OkHttpClient http = client;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Two cache calls for the same url can queue two downloads. The single thread runs
                // them in order, so the second finds the path and returns.
                if (getCachedPath(url) != null) {
                    return;
                }
                File dir = new File(WaApplication.appContext.getCacheDir(), "media");
                // The same url always maps to the same file name, so a repeat download overwrites
                // that file.
                File file = new File(dir, WaCrypto.toMd5(url));
                Request request = new Request.Builder().url(HttpClient.mapUrl(url)).build();
                try (Response response = http.newCall(request).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        return;
                    }
                    // The folder is created only after a successful response with a body.
                    dir.mkdirs();
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            // shutdownNow interrupts this thread. Checking between 8 KB chunks
                            // lets stop abandon a download, and the catch then deletes the partial
                            // file.
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException();
                            }
                            out.write(buffer, 0, count);
                        }
                    }
                    // The row and the map entry are written only after the whole file is copied,
                    // so getCachedPath never hands out a partial file.
                    WaMediaDataEntity row = new WaMediaDataEntity();
                    row.mUrl = url;
                    row.mPath = file.getAbsolutePath();
                    row.mLegoId = legoId;
                    LeSqliteEntityNew.insert(row);
                    paths.put(url, row.mPath);
                } catch (Exception e) {
                    // Any failure, including an interrupt or a write error, removes what was
                    // written.
                    file.delete();
                    Logger2.log("media download failed: " + url + " " + e);
                }
            }
        });
    }

    /** Cancels the downloads under way and waiting. */
    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts the running download and drops the queued ones.
            executor.shutdownNow();
            executor = null;
        }
    }

    public void release() {
        stop();
        // Uses the same class lock as the static synchronized getInstance.
        synchronized (MediaCacheManager.class) {
            instance = null;
        }
    }
}
