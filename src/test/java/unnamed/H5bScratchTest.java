package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.corelib.core.ErrorCallback;

@RunWith(RobolectricTestRunner.class)
public class H5bScratchTest {
    @Test
    public void all() throws Exception {
        assertNull(StringUtils.getErrorMessage(new JSONObject("{\"err_no\":0,\"result\":1}")));
        assertEquals("bad", StringUtils.getErrorMessage(new JSONObject("{\"err_no\":3,\"err_msg\":\"bad\"}")));
        assertEquals("x", StringUtils.getErrorMsg(new JSONObject("{\"error\":{\"err_code\":1,\"err_msg\":\"x\"}}")));
        assertTrue(StringUtils.isSuccess("{\"err_no\":0}"));
        assertFalse(StringUtils.isSuccess("oops"));
        assertTrue(StringUtils.isEmpty("a", ""));
        assertFalse(StringUtils.isEmpty("a"));
        assertTrue(StringUtils2.isBlank("  "));
        assertTrue(JsonUtil.isJson("{\"a\":1}"));
        assertFalse(JsonUtil.isJson("[1]"));
        assertEquals(2, StringUtils.parseArray("[1,2]").length());
        assertEquals("https://a.example/x?y=1", StringUtils.extractUrl("see https://a.example/x?y=1 now"));
        assertFalse(StringUtils.isFastClick());
        assertTrue(StringUtils.isFastClick());
        StringUtils.recordSwipe(300);
        assertTrue(JsonUtil.isActionBlocked(RuntimeEnvironment.application));
        StringUtils.recordSwipe(0);
        final List<Object> seen = new ArrayList<>();
        StringUtils.runSequentially(new StringUtils.StepCallback() {
            @Override
            public void onStep(Object data, ErrorCallback callback, int index) {
                seen.add(data);
                callback.onComplete(null);
            }
        }, new ErrorCallback() {
            @Override
            public void onComplete(Exception e) {
                seen.add("done");
            }
        }, Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("a", "b", "done"), seen);

        BitmapCalculator calc = new BitmapCalculator(RuntimeEnvironment.application);
        BitmapCalculator.TransformParam p = calc.calculate(100, 1000);
        System.out.println("calc " + p.width + "x" + p.height + " full " + p.fullHeight + " long " + p.isLongImage);
        BitmapCalculator.BitmapSize s2 = calc.calculate(50, 500);
        System.out.println("calc2 " + s2.getWidth() + "x" + s2.getHeight());
        BitmapCalculator.TransformParam q = new ScreenBitmapCalculator(RuntimeEnvironment.application).calculate(400, 300);
        System.out.println("screen " + q.width + "x" + q.height);

        File src = new File(RuntimeEnvironment.application.getCacheDir(), "in.png");
        Bitmap b = Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(src)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        int[] size = new int[2];
        File res = ImageCompressBuilder.with(RuntimeEnvironment.application).load(src.getAbsolutePath()).setTargetDir(RuntimeEnvironment.application.getFilesDir().getAbsolutePath()).compress(size);
        System.out.println("compress " + res + " " + size[0] + "x" + size[1] + " exists " + res.exists());

        final List<String> events = new ArrayList<>();
        ActivityRouter.Route r = new ActivityRouter.PageCallback() {
            @Override public void onDismiss() { events.add("dismiss"); }
            @Override public void onPageOpened() { events.add("open"); }
            @Override public boolean interceptBack() { return true; }
            @Override public void onBack() { events.add("back"); }
        };
        r.onAttach(); r.onDetach(); assertTrue(r.canGoBack()); r.goBack();
        assertEquals(Arrays.asList("open", "dismiss", "back"), events);

        final List<Object> got = new ArrayList<>();
        MessageEventListener l = new MessageEventListener() { public void messageEventBack(Object e) { got.add(e); } };
        MessageEventBus.getInstance().register(l);
        PictureResultDispatcher.getInstance().dispatchPath("/x.jpg");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("/x.jpg"), got);

        assertTrue(FileUtils.writeBytes(new byte[]{1, 2}, "log.txt"));
        FileUtils.appendText("log.txt", "a");
        assertEquals(3, FileUtils.readBytes("log.txt").length);
        System.out.println("share " + FileUtil.getShareDir() + " img " + FileUtil.getImageDir());
        System.out.println("lighten " + Integer.toHexString(ColorUtils.lighten(0xff000000)) + " darken " + Integer.toHexString(ColorHelper.darken(0xffffffff)));
        System.out.println("time " + TimeFormatter.format(System.currentTimeMillis()) + " md5 " + HashUtils.md5("a"));
        NotificationHelper.isNotificationEnabled();
        MessageNotifier.getInstance().setPaused(false);
        MessageNotifier.getInstance().checkPending();
        System.out.println("net " + StringUtils.getNetworkType(RuntimeEnvironment.application) + " " + StringUtils.isNetworkAvailable());
        WorkHandler w = new TaskHandler("t");
        assertTrue(w.post(new Runnable() { public void run() {} }));
    }
}
