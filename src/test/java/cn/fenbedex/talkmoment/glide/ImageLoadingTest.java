/*
 * Robolectric tests that start an HTTP server on a free loopback port, put its address in the
 * talkmoment.server property and check image loading end to end. setUp renders an 8x6 red PNG,
 * which the server returns for any path under /pics/; every other path gets a 404. Every request
 * is counted in fetches. Each test starts a load, then pumps the main looper through waitFor until
 * the result reaches a view, listener or callback. Because @Before and @After run around each
 * test, every test gets its own server, port and counter.
 */
package cn.fenbedex.talkmoment.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cn.fenbedex.corelib.core.ResultCallback2;
import unnamed.ImageLoader;
import unnamed.ImageRequestListener;
import unnamed.ImageRequestManager;
import unnamed.LoadException;
import unnamed.RequestOptions;
import unnamed.Target;
import unnamed.nl;
import unnamed.vn;
import unnamed.vs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Image loading: URLs on the app's hosts are fetched from the local server named by
 * talkmoment.server, through the app's WaRequestManager, into views and file targets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadingTest {
    /**
     * Fully opaque (alpha 0xFF), so the red survives the PNG round trip unchanged and decoded
     * pixels can be compared to it exactly.
     */
    private static final int RED = 0xFFCC2233;

    private HttpServer server;
    private byte[] png;
    /**
     * Counts every request, 404s included; the tests assert on it to prove that a repeated load
     * made no second request.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // Port 0 lets the system pick a free port, which is read back below to build the property
        // value.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().startsWith("/pics/");
            // A length of -1 tells HttpServer that no body follows, so a 404 carries headers only
            // and the handler writes nothing.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) {
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(png);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("talkmoment.server", "http://127.0.0.1:" + server.getAddress().getPort());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("talkmoment.server");
        server.stop(0);
    }

    /**
     * Gives the view a fixed layout size and makes it the activity's content, so the request has a
     * target size to fit the image to; the first test depends on the 40x30 size.
     */
    private ImageView imageView(int width, int height) {
        ImageView view = new ImageView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        activity.setContentView(root);
        return view;
    }

    @Test
    public void urlBecomesTheBitmapOfAnImageViewThroughWaRequestManager() {
        ImageView view = imageView(40, 30);
        ImageRequestManager manager = ImageLoader.with(activity);
        assertTrue(manager instanceof WaRequestManager);

        manager.load("http://img.example/pics/avatar.png").apply(new RequestOptions().centerCrop()).into(view);

        // The fetch completes asynchronously, so the bitmap only appears after waitFor has run the
        // main looper's pending work.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // An 8x6 source center-cropped into 40x30 is scaled by 5 on both axes. Both sizes have a
        // 4:3 ratio, so nothing is cut off and the result is exactly 40x30.
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        // The centre pixel (20, 15) of the scaled image must still be the served red.
        assertEquals(RED, shown.getPixel(20, 15));
        assertEquals(1, fetches.get());

        // A second view of the same size is served from memory, without another fetch.
        ImageView again = imageView(40, 30);
        ImageLoader.with(activity).load("http://img.example/pics/avatar.png").apply(new RequestOptions().centerCrop()).into(again);
        // Checked right after into(), without waiting, so a hit in the memory cache has to set the
        // drawable synchronously; the unchanged count of 1 shows no request went out.
        assertTrue(again.getDrawable() instanceof BitmapDrawable);
        assertEquals(1, fetches.get());
    }

    @Test
    public void failedFetchTellsTheListenerAndShowsTheErrorDrawable() {
        ImageView view = imageView(20, 20);
        // Index 0 receives the exception and index 1 the model, filled in from the listener, which
        // can only write to an effectively final holder.
        Object[] failure = new Object[2];
        // The path has no /pics/ prefix, so the server answers 404 and the load fails.
        ImageLoader.with(activity).load("http://img.example/gone.png")
                .apply(new RequestOptions().placeholder(android.R.drawable.ic_menu_gallery).d(android.R.drawable.ic_delete))
                .listener(new ImageRequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(LoadException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        failure[0] = e;
                        failure[1] = model;
                        // Returning false leaves the failure unhandled by the listener; the test
                        // then expects the view to show a drawable other than the placeholder.
                        return false;
                    }
                })
                .into(view);
        // Read before any looper idling, so the placeholder must be set synchronously inside
        // into().
        Drawable placeholder = view.getDrawable();
        assertNotNull(placeholder);

        waitFor(() -> failure[0] != null);
        assertEquals("http://img.example/gone.png", failure[1]);
        assertNotNull(view.getDrawable());
        // Reference comparison: after the failure, the view must hold a different drawable object.
        assertTrue(view.getDrawable() != placeholder);
    }

    @Test
    public void fileTargetGetsTheFetchedFileWithItsSuffix() throws Exception {
        File[] delivered = new File[1];
        nl.b(activity).b("http://img.example/pics/share.png").b(new vn<File>() {
            @Override
            public void a(File resource, vs<? super File> transition) {
                delivered[0] = resource;
            }
        });

        waitFor(() -> delivered[0] != null);
        // The delivered file must match the served PNG byte for byte, so the file holds the
        // downloaded data rather than a re-encoded image.
        assertArrayEquals(png, Files.readAllBytes(delivered[0].toPath()));
        String[] suffix = new String[1];
        // The assert follows the call directly, so the callback has to run before getFileSuffix
        // returns.
        ImageRequestManager.getFileSuffix(delivered[0].getPath(), new ResultCallback2<String>() {
            @Override
            public void onResult(String s) {
                suffix[0] = s;
            }
        });
        assertEquals(".png", suffix[0]);
        Boolean[] cached = new Boolean[1];
        // Checked synchronously as well; assertSame against Boolean.TRUE also rules out a null
        // answer.
        ImageRequestManager.isCached(activity, "http://img.example/pics/share.png", new ResultCallback2<Boolean>() {
            @Override
            public void onResult(Boolean r) {
                cached[0] = r;
            }
        });
        assertSame(Boolean.TRUE, cached[0]);
    }

    /**
     * Polls for up to 10 seconds. Each round runs the main looper's queued tasks, then sleeps 10
     * ms so background threads can make progress. Running past the deadline fails the test, and an
     * interrupted sleep becomes an AssertionError.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
