package cn.fenbedex.talkmoment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import server.StandInServer;
import unnamed.ShortVideoPage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Videos from the device: one imported through the system's document picker, one made by the
 * FeLink recorder app, and a short video recorded with the camera app; each is uploaded with its
 * first frame. Nothing in the app opens these activities yet, so the tests start them as the app
 * starts its other activities; the picker, the recorder and the camera app are the test's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    private WaMainActivity main;
    /** The pictures the server held before the video was made. */
    private int pictures;

    @Before
    public void setUp() throws Exception {
        AppLauncher.startServer();
        main = AppLauncher.launchHome();
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    /** A video file on the device, with the first frame the device's decoder finds in it. */
    private File video(String name) throws Exception {
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_MOVIES), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF30A050);
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 1, frame);
        pictures = StandInServer.files("image/").size();
        return file;
    }

    /** The server holds the video and one picture, its frame. */
    private void uploaded(String name) throws InterruptedException {
        AppLauncher.idleUntil(() -> StandInServer.files("video/").size() == 1 && StandInServer.files("image/").size() == pictures + 1);
        assertArrayEquals(name.getBytes(StandardCharsets.UTF_8), StandInServer.files("video/").get(0));
    }

    @Test
    public void importsAVideoFromTheDevice() throws Exception {
        File clip = video("trip.mp4");
        WaVideoSelectActivity select = Robolectric.buildActivity(WaVideoSelectActivity.class,
                new Intent(main, WaVideoSelectActivity.class)).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(select).getNextStartedActivityForResult();
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        shadowOf(select).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        assertTrue(select.isFinishing());
        uploaded("trip.mp4");
    }

    @Test
    public void recordsWithTheFeLinkRecorder() throws Exception {
        File clip = video("felink.mp4");
        WaVideoSelectActivity select = Robolectric.buildActivity(WaVideoSelectActivity.class,
                new Intent(main, WaVideoSelectActivity.class).putExtra("event", "weishiping").putExtra("time_stamp", 42L)).setup().get();
        ShadowActivity.IntentForResult recorder = shadowOf(select).getNextStartedActivityForResult();
        assertEquals("FELINK_VIDEOPAPER_RECORD", recorder.intent.getAction());
        assertEquals(42L, recorder.intent.getLongExtra("time_stamp", 0));
        // The recorder app tells what it recorded, then closes.
        main.sendBroadcast(new Intent("B_FELINK_VIDEOPAPER_RECORD_RESULT").putExtra("path", clip.getAbsolutePath()));
        uploaded("felink.mp4");
        shadowOf(select).receiveResult(recorder.intent, Activity.RESULT_OK, null);
        assertTrue(select.isFinishing());
    }

    @Test
    public void recordsAShortVideo() throws Exception {
        File clip = video("short.mp4");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WaShortVideoActivity.start(main, null);
        WaShortVideoActivity recorder = Robolectric.buildActivity(WaShortVideoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppLauncher.drawScreenOf(recorder);
        AppLauncher.idleFor(1000);
        ShortVideoPage page = AppLauncher.find(recorder.getWindow().getDecorView(), ShortVideoPage.class);
        assertTrue(AppLauncher.showsText(page, "点击按钮拍摄短视频"));
        // The red record button, below the hint.
        page.getChildAt(2).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(recorder).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        shadowOf(recorder).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        uploaded("short.mp4");
        AppLauncher.idleUntil(recorder::isFinishing);
    }
}
