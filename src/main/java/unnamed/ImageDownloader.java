/*
 * Builds one OkHttp GET for the mapped URL, posts onStart, then enqueues the call and posts one
 * success or failure back to the chosen handler. The Task flag and the volatile callback are read
 * on that handler when each posted runnable runs, so cancelling the task or clearing the callback
 * before then silences every later callback. A URL the builder rejects skips onStart and is
 * reported only as a failure.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one image's bytes (ShareManager shares them). The URL goes through
 * {@link HttpClient#mapUrl}, so hosts named in the code reach the configured server.
 */
public class ImageDownloader {

    /**
     * One client is shared by every download, so all of them use its connection pool and
     * dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface Callback {
        void onStart();

        void onSuccess(byte[] data);

        void onFailure();
    }

    /** The running download; cancelling it drops its result. */
    public static class Task {
        private volatile boolean cancelled;
        private volatile Call call;

        public void cancel() {
            // The flag is set before the call is cancelled, so the onFailure that OkHttp raises
            // for the cancelled call reaches deliver with the task already marked and is dropped;
            // before start runs there is no call and only the flag is set.
            cancelled = true;
            Call running = call;
            if (running != null) {
                running.cancel();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    private final String url;
    private final Task task = new Task();
    private volatile Callback callback;

    public ImageDownloader(String url) {
        this.url = url;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Task getTask() {
        return task;
    }

    /**
     * Starts the download. headers are added to the request (may be null); noCache asks the
     * server for a fresh copy; the callbacks run on handler, or on the main thread when it is
     * null.
     */
    public void start(Map<String, String> headers, boolean noCache, Handler handler) {
        final Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(HttpClient.mapUrl(url));
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            if (noCache) {
                // This is set after the caller's headers, so it replaces any Cache-Control they
                // passed.
                builder.header("Cache-Control", "no-cache");
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            deliver(target, null);
            return;
        }
        // This is posted before the call is enqueued, so on the same handler's queue it runs ahead
        // of the result.
        target.post(new Runnable() {
            @Override
            public void run() {
                Callback current = callback;
                if (current != null && !task.isCancelled()) {
                    current.onStart();
                }
            }
        });
        task.call = client.newCall(request);
        task.call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(target, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] data = null;
                try (ResponseBody body = response.body()) {
                    // A non-2xx status or a missing body leaves data null and is reported as a
                    // failure; try-with-resources closes the body either way.
                    if (response.isSuccessful() && body != null) {
                        data = body.bytes();
                    }
                } catch (IOException e) {
                    data = null;
                }
                deliver(target, data);
            }
        });
    }

    private void deliver(Handler target, final byte[] data) {
        target.post(new Runnable() {
            @Override
            public void run() {
                Callback current = callback;
                if (current == null || task.isCancelled()) {
                    return;
                }
                if (data != null) {
                    current.onSuccess(data);
                } else {
                    current.onFailure();
                }
            }
        });
    }
}
