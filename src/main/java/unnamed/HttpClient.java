package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import cn.fenbedex.corelib.core.ResultCallback2;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's HTTP helper over OkHttp. Every call is asynchronous; the callback gets either
 * (null, body) for a 2xx answer or (exception, null) once the retries are used up. Callbacks run
 * on the main thread, except for getInBackground. Bodies of post and postJson are sent as JSON.
 * <p>
 * The system property {@code talkmoment.server} (e.g. http://127.0.0.1:8080) points every http(s)
 * URL at another server: scheme, host and port are replaced, path and query kept (see mapUrl).
 */
public class HttpClient {

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /** The setting that maps the hosts named in the code onto another server. */
    public static final String SERVER_PROPERTY = "talkmoment.server";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile String tag = "";

    /** Callback of most calls: (null, body) on success, (error, null) on failure. */
    public interface ResponseCallback extends ResultCallback2<String> {
        void onResponse(Exception e, String body);

        @Override
        default void onResult(Exception e, String body) {
            onResponse(e, body);
        }

        @Override
        default void onResult(String body) {
            onResponse(null, body);
        }
    }

    /** The same callback, implemented by some callers as onResponse and by others as onResult. */
    public abstract static class HttpCallback implements ResponseCallback {
        @Override
        public void onResponse(Exception e, String body) {
            onResult(e, body);
        }

        public void onResult(Exception e, String body) {
        }
    }

    public interface Callback extends ResponseCallback {
    }

    // ---- mapping and trust

    /**
     * Returns url with its scheme, host and port replaced by those of the talkmoment.server
     * setting, or url unchanged when the setting is unset or url is not an http(s) URL.
     */
    public static String mapUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (url == null || server == null || server.isEmpty()) {
            return url;
        }
        HttpUrl target = HttpUrl.parse(url);
        HttpUrl base = HttpUrl.parse(server);
        if (target == null || base == null) {
            return url;
        }
        return target.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build().toString();
    }

    /** Checks a server chain against the platform's default trust store. */
    public static void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        X509TrustManager trustManager;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            trustManager = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                    break;
                }
            }
        } catch (Exception e) {
            throw new CertificateException("No default trust manager", e);
        }
        if (trustManager == null) {
            throw new CertificateException("No default trust manager");
        }
        trustManager.checkServerTrusted(chain, authType);
    }

    // ---- tags

    /** Requests made from now on carry this tag; cancelAll cancels those made under other tags. */
    public static void setTag(String newTag) {
        tag = newTag == null ? "" : newTag;
    }

    public static void cancelAll() {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (!tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (!tag.equals(call.request().tag())) call.cancel();
        }
    }

    // ---- GET

    public static void get(String url, ResponseCallback callback) {
        send(url, null, 0, 0, callback, true);
    }

    public static void getJson(String url, ResponseCallback callback) {
        get(url, callback);
    }

    public static void fetch(String url, ResponseCallback callback) {
        get(url, callback);
    }

    /** A GET whose callback runs on the network thread. */
    public static void getInBackground(String url, ResponseCallback callback) {
        send(url, null, 0, 0, callback, false);
    }

    public static void request(String url, ResponseCallback callback) {
        get(url, callback);
    }

    /** A GET tried again up to retries times, retryDelay ms apart. */
    public static void request(String url, int retries, ResponseCallback callback, int retryDelay) {
        send(url, null, retries, retryDelay, callback, true);
    }

    // ---- POST

    public static void post(String url, String body) {
        post(url, body, 0, (ResponseCallback) null);
    }

    public static void post(String url, String body, ResponseCallback callback) {
        post(url, body, 0, callback);
    }

    /** A POST whose callback gets the body only, or null on failure. */
    public static void post(String url, String body, ResultCallback2<String> callback) {
        send(url, body, 0, 0, callback, true);
    }

    /** A POST tried again up to retries times; a negative count means no retry. */
    public static void post(String url, String body, int retries, ResponseCallback callback) {
        send(url, body, retries, 0, callback, true);
    }

    public static void postJson(String url, String json, ResponseCallback callback) {
        post(url, json, 0, callback);
    }

    /**
     * A POST of body to url; also called as request(key, url, callback), which is a GET of the
     * second argument when only that one is an http(s) URL.
     */
    public static void request(String url, String body, ResponseCallback callback) {
        if (!isHttpUrl(url) && isHttpUrl(body)) {
            get(body, callback);
        } else {
            post(url, body, 0, callback);
        }
    }

    public static void request(String url, String body, int retries, ResponseCallback callback, int retryDelay) {
        send(url, body, retries, retryDelay, callback, true);
    }

    // ---- the one path every call takes

    private static boolean isHttpUrl(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    private static void send(String url, String body, int retries, int retryDelay,
                             ResultCallback2<String> callback, boolean onMainThread) {
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(mapUrl(url)).tag(tag);
            if (body != null) {
                builder.post(RequestBody.create(MEDIA_TYPE_JSON, body));
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            deliver(callback, e, null, onMainThread);
            return;
        }
        attempt(request, Math.max(0, retries), Math.max(0, retryDelay), callback, onMainThread);
    }

    private static void attempt(final Request request, final int retriesLeft, final int retryDelay,
                                final ResultCallback2<String> callback, final boolean onMainThread) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(call, e, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String text = response.body() == null ? "" : response.body().string();
                    if (response.isSuccessful()) {
                        done(call, null, text);
                    } else {
                        done(call, new IOException("HTTP " + response.code() + " " + request.url()), null);
                    }
                } catch (IOException e) {
                    done(call, e, null);
                } finally {
                    response.close();
                }
            }

            private void done(Call call, Exception error, String text) {
                if (call.isCanceled()) {
                    return;
                }
                if (error != null && retriesLeft > 0) {
                    Runnable retry = new Runnable() {
                        @Override
                        public void run() {
                            attempt(request, retriesLeft - 1, retryDelay, callback, onMainThread);
                        }
                    };
                    if (retryDelay > 0) {
                        mainHandler.postDelayed(retry, retryDelay);
                    } else {
                        retry.run();
                    }
                    return;
                }
                deliver(callback, error, text, onMainThread);
            }
        });
    }

    private static void deliver(final ResultCallback2<String> callback, final Exception error,
                                final String body, boolean onMainThread) {
        if (callback == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (callback instanceof ResponseCallback) {
                    ((ResponseCallback) callback).onResponse(error, body);
                } else {
                    callback.onResult(error, body);
                }
            }
        };
        if (onMainThread) {
            mainHandler.post(task);
        } else {
            task.run();
        }
    }
}
