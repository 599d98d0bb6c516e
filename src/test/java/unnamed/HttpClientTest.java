/*
 * Each test starts an HTTP server on a free loopback port and sets talkmoment.server to its
 * address. The server records each request's method, URI and body in lastRequest and counts it in
 * hits. Paths under /broken get a 500 with err_no 1, as does each request while failuresLeft is
 * still positive; all other requests get 200 with err_no 0. Tests call HttpClient, then await runs
 * the main looper until the callback has stored a value.
 */
package unnamed;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HttpClient against a local server reached through the talkmoment.server setting: the code's
 * hosts map onto it with path and query kept, a 2xx body reaches the callback (in both forms
 * callers implement HttpCallback), a failure gives an exception and no body, and retries repeat a
 * failed request.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    /**
     * Starts at 0, so no request fails by count unless a test raises it.
     */
    private final AtomicInteger failuresLeft = new AtomicInteger();
    private final AtomicInteger hits = new AtomicInteger();
    private final AtomicReference<String> lastRequest = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // For example, "POST /arena/room/history/list/by/created_at {\"room\":\"r1\"}". The
            // URI has no host, and for a GET the record ends in a space because the body is empty.
            lastRequest.set(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            // Because of the short-circuit, /broken requests do not consume failuresLeft. With
            // failuresLeft at 2, the first request sees 2 > 0 and fails, the second sees 1 > 0 and
            // fails, and the third sees 0 and succeeds.
            boolean fail = exchange.getRequestURI().getPath().startsWith("/broken")
                    || failuresLeft.getAndDecrement() > 0;
            byte[] answer = (fail ? "{\"err_no\":1}" : "{\"err_no\":0,\"result\":\"ok\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(fail ? 500 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.setProperty("talkmoment.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty("talkmoment.server");
        server.stop(0);
    }

    /** Runs the main looper until the callback has answered. */
    private static void await(AtomicReference<?> answered) throws InterruptedException {
        // The loop stops either when a value arrives or after 10 seconds; in the second case the
        // assert below fails with "no callback".
        long deadline = System.currentTimeMillis() + 10000;
        while (answered.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no callback", answered.get());
    }

    @Test
    public void mapsHostsOntoTheServerAndDeliversTheBody() throws Exception {
        String base = System.getProperty("talkmoment.server");
        // Only the scheme and host are replaced by the server base; path and query stay as given.
        assertEquals(base + "/user/sync?uid=7&channel=x", HttpClient.mapUrl("https://api.example/user/sync?uid=7&channel=x"));
        System.clearProperty("talkmoment.server");
        // Without the property, mapUrl returns the URL unchanged. The property is restored next so
        // the POST below still reaches the local server.
        assertEquals("https://api.example/a?b=1", HttpClient.mapUrl("https://api.example/a?b=1"));
        System.setProperty("talkmoment.server", base);

        final AtomicReference<String> body = new AtomicReference<>();
        final AtomicReference<Boolean> onMain = new AtomicReference<>();
        HttpClient.post("https://chatbot.api.example/arena/room/history/list/by/created_at", "{\"room\":\"r1\"}",
                new HttpClient.HttpCallback() {
                    @Override
                    public void onResult(Exception e, String s) {
                        // Records whether the callback ran on the main thread; the test requires
                        // that it did.
                        onMain.set(Looper.myLooper() == Looper.getMainLooper());
                        body.set(e == null ? s : "error " + e);
                    }
                });
        await(body);
        assertEquals("{\"err_no\":0,\"result\":\"ok\"}", body.get());
        assertTrue(onMain.get());
        // The server saw the POST method, the path without host and the JSON body exactly as
        // passed to post.
        assertEquals("POST /arena/room/history/list/by/created_at {\"room\":\"r1\"}", lastRequest.get());
    }

    @Test
    public void failureGivesAnExceptionAndNoBody() throws Exception {
        final AtomicReference<Object[]> answer = new AtomicReference<>();
        HttpClient.get("https://api.example/broken?x=1", new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                answer.set(new Object[]{e, s});
            }
        });
        await(answer);
        // The server did send a JSON body with its 500, but the callback must receive only the
        // exception and a null body.
        assertNotNull(answer.get()[0]);
        assertNull(answer.get()[1]);
        // Exactly one request reached the server, so get made a single attempt.
        assertEquals(1, hits.get());
    }

    @Test
    public void retriesRepeatAFailedRequest() throws Exception {
        failuresLeft.set(2);
        final AtomicReference<String> body = new AtomicReference<>();
        // failuresLeft is 2, so the first two attempts get 500 and the third gets 200. The body is
        // ok and hits is 3, so the request was sent again after each failure.
        HttpClient.request("https://api.example/user/get?uid=3", 3, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                body.set(e == null ? s : "error");
            }
        }, 0);
        await(body);
        assertEquals("{\"err_no\":0,\"result\":\"ok\"}", body.get());
        assertEquals(3, hits.get());
    }
}
