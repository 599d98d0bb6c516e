/*
 * Runs uploads one at a time in the order asked, posting each as an HTTP request through OkHttp.
 * Shared state (queue, running, runningCall, paused, picks, lastFlag) is guarded by the instance
 * lock: next() starts the head of the queue only when nothing runs and uploads are not paused.
 * When a call ends, finish clears the running upload, starts the next one and posts the callbacks
 * to the main thread. The picks map links each picker launch, by its flag, to the callback waiting
 * for its picture. cancelAll holds new uploads until resumeUploads.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Uploads files and bytes to the upload host, one at a time in the order asked. Each upload is an
 * HTTP POST of the bytes to UPLOAD_URL?key=&lt;new key&gt; (reached through HttpClient.mapUrl);
 * the host answers JSON whose "url" (or "result" "url") is where the file can be fetched.
 * Callbacks run on the main thread; a failed upload gives onFailure, or null to a ResultCallback.
 * <p>
 * pickImages opens the picture picker; the picked picture comes back through dispatchResult,
 * is compressed when the callback asks, uploaded, and handed to the callback. A picture picked
 * for the chat bar comes back through onResult and goes, uploaded, to the UploadListener.
 */
public class QiniuUploader {

    /**
     * Each upload adds a fresh key to this address, and the result passes through
     * HttpClient.mapUrl before use.
     */
    public static final String UPLOAD_URL = "https://upload.service.example/upload";

    public interface ResultCallback {
        void onResult(String url);
    }

    public interface UploadProgressCallback {
        /** percent from 0 to 100, key the upload's key. */
        void onProgress(double percent, String key);

        void onSuccess(String url);

        default void onFailure() {
        }
    }

    public interface UploadListener {
        void onUploaded(String url);
    }

    /**
     * Made lazily in getInstance under the class lock; the constructor is protected.
     */
    private static QiniuUploader instance;

    /**
     * Connect 20 s, write 120 s, read 60 s; a call that times out ends in onFailure, so its upload
     * reports a null URL.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Waiting uploads, first in first out; the running one is not in it.
     */
    private final ArrayDeque<Upload> queue = new ArrayDeque<>();
    /**
     * Picker launches waiting for their answer, keyed by the flag sent to the picker.
     */
    private final Map<Long, Pick> picks = new HashMap<>();
    /**
     * The upload in flight and its call, both null when idle.
     */
    private Upload running;
    private Call runningCall;
    private boolean paused;
    private UploadListener listener;
    /**
     * The last flag handed out, so that two picks never share a flag.
     */
    private long lastFlag;

    protected QiniuUploader() {
    }

    public static synchronized QiniuUploader getInstance() {
        if (instance == null) {
            instance = new QiniuUploader();
        }
        return instance;
    }

    /** A new id for tagging requests. */
    public String generateRequestId() {
        // The 36-character UUID string without its four dashes: 32 hex characters, used as the
        // upload key.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    // ---- uploads

    public void enqueueImageUpload(String path, UploadProgressCallback callback) {
        // Sent as image/jpeg whatever the file holds.
        enqueue(new Upload(new File(path), null, "image/jpeg", null, callback, null));
    }

    public void uploadImage(String path, UploadProgressCallback callback) {
        enqueueImageUpload(path, callback);
    }

    public void uploadImage(String path, ResultCallback callback) {
        enqueue(new Upload(new File(path), null, "image/jpeg", callback, null, null));
    }

    public void uploadImageBytes(byte[] bytes, ResultCallback callback) {
        enqueue(new Upload(null, bytes, "image/png", callback, null, null));
    }

    /** Lets uploads run again after cancelAll, starting with any still queued. */
    public synchronized void resumeUploads() {
        paused = false;
        next();
    }

    /** Stops the running upload, drops the queue and the pending picks, and holds new uploads. */
    public synchronized void cancelAll() {
        // While paused, next() starts nothing, and upload() drops a picked picture's URL even if
        // its callback was already posted.
        paused = true;
        queue.clear();
        picks.clear();
        if (runningCall != null) {
            // finish sees the cancelled call and returns without callbacks.
            runningCall.cancel();
        }
        running = null;
        runningCall = null;
    }

    /** Drops the picks and queued uploads made under tag, and stops its running upload. */
    public synchronized void cancelByTag(String tag) {
        if (tag == null) {
            return;
        }
        // Picks and uploads with a null tag never match.
        for (Iterator<Pick> it = picks.values().iterator(); it.hasNext(); ) {
            if (tag.equals(it.next().tag)) {
                it.remove();
            }
        }
        for (Iterator<Upload> it = queue.iterator(); it.hasNext(); ) {
            if (tag.equals(it.next().tag)) {
                it.remove();
            }
        }
        // The cancelled call's finish returns early, so the next upload is started here instead.
        if (running != null && tag.equals(running.tag) && runningCall != null) {
            runningCall.cancel();
            running = null;
            runningCall = null;
            next();
        }
    }

    private synchronized void enqueue(Upload upload) {
        queue.add(upload);
        next();
    }

    private synchronized void next() {
        // Nothing starts while paused, while an upload runs, or when the queue is empty; otherwise
        // the head is taken.
        if (paused || running != null || queue.isEmpty()) {
            return;
        }
        final Upload upload = queue.poll();
        running = upload;
        final String key = generateRequestId();
        // The file wins when both are set; the bytes are used only when there is no file.
        RequestBody body = upload.file != null
                ? RequestBody.create(MediaType.parse(upload.type), upload.file)
                : RequestBody.create(MediaType.parse(upload.type), upload.bytes);
        Request request = new Request.Builder()
                .url(HttpClient.mapUrl(UPLOAD_URL + "?key=" + key))
                .post(new ProgressBody(body, upload, key))
                .build();
        runningCall = client.newCall(request);
        // OkHttp calls back on its own thread, which is why finish takes the lock and posts to the
        // main handler.
        runningCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(call, upload, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String url = null;
                try {
                    // A failed status, a missing body or a read error leaves url null, which the
                    // callbacks see as failure; the response is closed in every case.
                    if (response.isSuccessful() && response.body() != null) {
                        url = readUrl(response.body().string());
                    }
                } catch (IOException ignored) {
                } finally {
                    response.close();
                }
                finish(call, upload, url);
            }
        });
    }

    /** The URL in the host's answer: "url", or "url" under "result". */
    static String readUrl(String answer) {
        // Example: {"url":"a"} gives "a", and {"result":{"url":"b"}} gives "b"; an answer that is
        // not JSON, or an empty URL, gives null.
        JSONObject json = StringUtils.parseJsonObject(answer);
        if (json == null) {
            return null;
        }
        String url = json.optString("url", null);
        if (url == null && json.optJSONObject("result") != null) {
            url = json.optJSONObject("result").optString("url", null);
        }
        return url == null || url.isEmpty() ? null : url;
    }

    private void finish(Call call, final Upload upload, final String url) {
        synchronized (this) {
            // A cancelled call, or one no longer the running upload, is dropped with no callback.
            if (call.isCanceled() || running != upload) {
                return;
            }
            running = null;
            runningCall = null;
            // The next upload starts before the callbacks are posted, so the queue keeps moving
            // while the main thread delivers.
            next();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both kinds may be set; a ResultCallback gets null on failure, a progress
                // callback gets onFailure.
                if (upload.result != null) {
                    upload.result.onResult(url);
                }
                if (upload.progress != null) {
                    if (url != null) {
                        upload.progress.onSuccess(url);
                    } else {
                        upload.progress.onFailure();
                    }
                }
            }
        });
    }

    // ---- picking

    /** Opens the picture picker; the picture picked is uploaded and handed to callback. */
    public void pickImages(Context context, UploadCallback callback, String tag) {
        long flag;
        synchronized (this) {
            // Flags follow the clock but always rise: with lastFlag 5000 and a clock still at
            // 5000, the new flag is 5001.
            flag = Math.max(System.currentTimeMillis(), lastFlag + 1);
            lastFlag = flag;
            picks.put(flag, new Pick(context, callback, tag));
        }
        Intent intent = new Intent(context, WaPictureSelectActivity.class);
        // The picker gets the flag so that its answer to dispatchResult can find this pick.
        intent.putExtra("type", WaPictureSelectActivity.REQUEST_FEED_IMAGE);
        intent.putExtra("flag", flag);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The picker's answer to pickImages(…) under flag: the picked file's path. */
    public void dispatchResult(long flag, String path) {
        final Pick pick;
        synchronized (this) {
            // Removed on first answer, so a flag is served once; a later answer, or one after
            // cancelAll or cancelByTag, finds nothing.
            pick = picks.remove(flag);
        }
        if (pick == null || path == null) {
            return;
        }
        // When compression fails, the picture is uploaded as picked.
        if (!pick.callback.needsCompression()) {
            upload(path, pick);
            return;
        }
        ImageCompressBuilder.with(pick.context)
                .load(path)
                .setCompressListener(new CompressCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file, int width, int height) {
                        upload(file.getAbsolutePath(), pick);
                    }

                    @Override
                    public void onError(Throwable e) {
                        upload(path, pick);
                    }
                }).launch();
    }

    private void upload(String path, final Pick pick) {
        // The upload keeps the pick's tag so cancelByTag can reach it.
        enqueue(new Upload(new File(path), null, "image/jpeg", new ResultCallback() {
            @Override
            public void onResult(String url) {
                boolean wanted;
                synchronized (QiniuUploader.this) {
                    wanted = !paused;
                }
                // A failed upload tells the pick's callback nothing.
                if (url != null && wanted) {
                    pick.callback.onUploaded(url);
                }
            }
        }, null, pick.tag));
    }

    /** A picture picked for the chat bar: uploaded, then its URL goes to the UploadListener. */
    public void onResult(String path) {
        if (path == null) {
            return;
        }
        // Untagged, so only cancelAll stops it.
        uploadImage(path, new ResultCallback() {
            @Override
            public void onResult(String url) {
                if (url != null && listener != null) {
                    listener.onUploaded(url);
                }
            }
        });
    }

    /**
     * Saves a frame of the video beside it as &lt;video&gt;.jpg, uploads the frame and then the video,
     * and hands the video's URL to the UploadListener. Returns the frame's path, or null when no
     * frame could be read.
     */
    public String extractVideoThumbnail(final String path) {
        Bitmap frame = null;
        // Reads the frame on the caller's thread; an unreadable source throws a RuntimeException
        // and leaves frame null.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException ignored) {
        } finally {
            // The retriever is released whether reading succeeded or not.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (frame == null) {
            return null;
        }
        // Example: /x/a.mp4 gives /x/a.mp4.jpg.
        File thumbnail = new File(path + ".jpg");
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            return null;
        }
        // The frame goes up first with no callback, so its URL is not reported; the video is
        // queued after it.
        uploadImage(thumbnail.getAbsolutePath(), (ResultCallback) null);
        enqueue(new Upload(new File(path), null, "video/mp4", new ResultCallback() {
            @Override
            public void onResult(String url) {
                if (url != null && listener != null) {
                    listener.onUploaded(url);
                }
            }
        }, null, null));
        return thumbnail.getAbsolutePath();
    }

    // ---- parts

    private static class Upload {
        /**
         * Callers here set exactly one of file and bytes.
         */
        final File file;
        final byte[] bytes;
        final String type;
        final ResultCallback result;
        final UploadProgressCallback progress;
        final String tag;

        Upload(File file, byte[] bytes, String type, ResultCallback result, UploadProgressCallback progress, String tag) {
            this.file = file;
            this.bytes = bytes;
            this.type = type;
            this.result = result;
            this.progress = progress;
            this.tag = tag;
        }
    }

    private static class Pick {
        final Context context;
        final UploadCallback callback;
        final String tag;

        Pick(Context context, UploadCallback callback, String tag) {
            // The application context is kept so a pick waiting for the picker holds no activity.
            this.context = context.getApplicationContext();
            this.callback = callback;
            this.tag = tag;
        }
    }

    /** A request body that reports the share of bytes written to the upload's progress callback. */
    private class ProgressBody extends RequestBody {
        private final RequestBody body;
        private final Upload upload;
        private final String key;

        ProgressBody(RequestBody body, Upload upload, String key) {
            this.body = body;
            this.upload = upload;
            this.key = key;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The wrapped body's length; when it is not above zero, progress stays at 0.
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;
                private int lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    // Example: 500,000 of 2,000,000 bytes written gives 25; a callback is posted
                    // only when the percent changes and is below 100.
                    final int percent = total > 0 ? (int) (written * 100 / total) : 0;
                    if (upload.progress != null && percent != lastPercent && percent < 100) {
                        lastPercent = percent;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                upload.progress.onProgress(percent, key);
                            }
                        });
                    }
                }
            });
            body.writeTo(counting);
            // Okio.buffer holds written bytes until flushed, so this pushes the last of them
            // through the counting sink to the real one.
            counting.flush();
        }
    }
}
