/*
 * Robolectric tests of the user's profile, run with native graphics so bitmaps hold real pixels
 * and with AppLauncher's FlipperShadow. setUp starts the server, points the image picker's folder
 * property at a temporary folder, launches home and logs in. Tests go through drawer, settings and
 * profile rows, and picture tests hand-drive the activity chain a tap starts: pick builds the
 * picture-select activity, grants any permissions it asks for, builds the image grid it starts,
 * lets the test act in the grid and passes the grid's result back. Results are checked on the
 * server through stored(), in UserManager and on screen.
 */
package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import cn.fenbedex.talkmoment.card_feature.task.TaskCenterView;
import cn.fenbedex.talkmoment.home.PageStack;
import cn.fenbedex.talkmoment.home.user.ProfileEditView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupEditView;
import cn.fenbedex.talkmoment.widget.CircleBorderImageView;
import unnamed.ActivityRouter;
import unnamed.HttpClient;
import unnamed.InputDialog;
import unnamed.LotteryWheelView;
import unnamed.MinePageView;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My profile: its fields on the settings' 个人资料 page, my avatar and profile background through
 * the picture picker, and the congratulation on a group made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.FlipperShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
    /**
     * The number the user logs in with in setUp.
     */
    private static final String PHONE = "13500135001";

    /**
     * Fresh per test; setUp points the picker's folder at it, so the grid only sees files a test
     * writes there.
     */
    @Rule
    public TemporaryFolder pictures = new TemporaryFolder();

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        AppLauncher.startServer();
        // Must be set before the picker runs; tearDown clears it so later tests do not inherit the
        // folder.
        System.setProperty(ImagePicker.FOLDER_PROPERTY, pictures.getRoot().getPath());
        main = AppLauncher.launchHome();
        decor = main.getWindow().getDecorView();
        AppLauncher.back(main);
        AppLauncher.logIn(main, PHONE);
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
        System.clearProperty(ImagePicker.FOLDER_PROPERTY);
    }

    /** A field of the user as the server holds it. */
    private static String stored(String field) {
        // Exceptions are rethrown as AssertionError so this can sit inside idleUntil conditions
        // without a throws clause; optString gives "" for a missing field, so emptiness checks
        // work before a value is saved.
        try {
            return AppLauncher.call("/user/get?uid=" + UserManager.getInstance().getUserId(), null)
                    .getJSONObject("result").optString(field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The page on top of the page stack. */
    private View topPage() {
        ViewGroup stack = AppLauncher.find(decor, PageStack.class);
        // The last child of PageStack is taken as the page on top.
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    private void openProfilePage() throws Exception {
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "设置");
        AppLauncher.tapText(topPage(), "个人资料");
    }

    /** Taps the row on the profile page and types text into its dialog. */
    private void edit(String row, String text) throws InterruptedException {
        // Taps the row on the ProfileEditView, fills the InputDialog's EditText and confirms with
        // 确定.
        AppLauncher.tapText(AppLauncher.find(decor, ProfileEditView.class), row);
        InputDialog dialog = AppLauncher.find(decor, InputDialog.class);
        AppLauncher.find(dialog, EditText.class).setText(text);
        AppLauncher.tapText(dialog, "确定");
    }

    @Test
    public void editsSchoolAndIntroButNoEmptyName() throws Exception {
        openProfilePage();
        // A name of one space is rejected with 不能为空 and the stored name stays empty.
        edit("昵称", " ");
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("", stored("name"));
        AppLauncher.back(main);

        edit("学校", "北京大学");
        edit("简介", "喜欢猫");
        // Only the second save's toast is checked; school and intro are then confirmed on the
        // page, on the server and, for the school, in UserManager's cached info.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        ProfileEditView page = AppLauncher.find(decor, ProfileEditView.class);
        assertTrue(AppLauncher.showsText(page, "北京大学"));
        assertTrue(AppLauncher.showsText(page, "喜欢猫"));
        assertEquals("北京大学", stored("school"));
        assertEquals("喜欢猫", stored("descr"));
        assertEquals("北京大学", UserManager.getInstance().getUserInfo().getSchool());
    }

    /** The birthday saved shows on the profile page when it is opened again. */
    @Test
    public void showsTheSavedBirthday() throws Exception {
        openProfilePage();
        AppLauncher.tapText(AppLauncher.find(decor, ProfileEditView.class), "生日");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MAY is month 4 counted from zero, so the page is expected to show 1990-5-1,
        // month plus one without padding.
        picker.updateDate(1990, Calendar.MAY, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the server to hold the birthday before leaving, so reopening the page reads a
        // saved value.
        AppLauncher.idleUntil(() -> !stored("birthday").isEmpty());
        AppLauncher.back(main);
        AppLauncher.tapText(topPage(), "个人资料");
        assertTrue(AppLauncher.showsText(AppLauncher.find(decor, ProfileEditView.class), "1990-5-1"));
    }

    /**
     * Runs the picker the last tap started, as the user goes through it: its storage permission
     * allowed, its grid driven by inGrid; the picker gets the grid's answer and finishes.
     */
    private void pick(GridAction inGrid) throws Exception {
        // The activity the last tap started for result from the main activity, carrying the
        // picker's request.
        Intent toPicker = shadowOf(main).getNextStartedActivityForResult().intent;
        WaPictureSelectActivity picker = Robolectric.buildActivity(WaPictureSelectActivity.class, toPicker).setup().get();
        // A null request means the picker asked for no permission; otherwise every asked
        // permission is granted on the application and a matching all-granted result array is fed
        // back so the picker goes on to its grid.
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Once allowed, the picker starts the image grid for result; that intent is used to build
        // the grid.
        ShadowActivity.IntentForResult toGrid = shadowOf(picker).getNextStartedActivityForResult();
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, toGrid.intent).setup().get();
        inGrid.run(grid);
        // Returns the grid's result code and data to the picker as its answer, after which the
        // picker must be finishing.
        shadowOf(picker).receiveResult(toGrid.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        assertTrue(picker.isFinishing());
        AppLauncher.idleFor(1000);
    }

    private interface GridAction {
        void run(ImageGridActivity grid) throws Exception;
    }

    /** A solid picture of the colour, as a camera or the gallery would hold it. */
    private static Bitmap picture(int color) {
        // 32 by 32 ARGB_8888 filled with one colour, so any pixel tested has that colour.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** True when the middle of the drawable has the colour, give or take what JPEG changes. */
    private static boolean isAbout(int color, Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Compares only the centre pixel, summing the absolute red, green and blue differences:
        // shown (0, 250, 3) against green (0, 255, 0) gives 0 + 5 + 3 = 8, under 16, so it passes.
        int shown = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(shown) - Color.red(color)) + Math.abs(Color.green(shown) - Color.green(color))
                + Math.abs(Color.blue(shown) - Color.blue(color)) < 16;
    }

    @Test
    public void takesAnAvatarWithTheCameraThenDeletesIt() throws Exception {
        openProfilePage();
        AppLauncher.tapText(AppLauncher.find(decor, ProfileEditView.class), "头像");
        pick(grid -> {
            // 拍照 makes the grid start a camera activity; the test answers it with RESULT_OK and a
            // green bitmap in the data extra.
            AppLauncher.tapText(grid.getWindow().getDecorView(), "拍照");
            ShadowActivity.IntentForResult camera = shadowOf(grid).getNextStartedActivityForResult();
            shadowOf(grid).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.GREEN)));
        });
        AppLauncher.idleUntil(() -> !stored("avatar").isEmpty());
        // The uploaded avatar is expected under the server's /files/ path.
        assertTrue(stored("avatar").startsWith(System.getProperty(HttpClient.SERVER_PROPERTY) + "/files/"));
        // The login's token stays; the drawer's header shows the new avatar.
        assertEquals(AppLauncher.call("/user/sync?uid=" + UserManager.getInstance().getUserId(), null).getJSONObject("result")
                .getString("token"), UserManager.getInstance().getUserInfo().getToken());
        // Two backs leave the profile page and settings before the drawer opens.
        AppLauncher.back(main);
        AppLauncher.back(main);
        AppLauncher.openDrawer(main);
        CircleBorderImageView shown = AppLauncher.find(AppLauncher.find(main.getMainView(), MinePageView.UserHeaderView.class),
                CircleBorderImageView.class);
        // Polls until the header's image is a bitmap whose centre is about green, since the avatar
        // loads after the upload.
        AppLauncher.idleUntil(() -> shown.getDrawable() instanceof BitmapDrawable && isAbout(Color.GREEN, shown.getDrawable()));

        // The grid's 删除 puts the default avatar back.
        AppLauncher.tapText(decor, "设置");
        AppLauncher.tapText(topPage(), "个人资料");
        AppLauncher.tapText(AppLauncher.find(decor, ProfileEditView.class), "头像");
        // 删除 in the grid needs no picture; the server and UserManager must both end with the same
        // default avatar address.
        pick(grid -> AppLauncher.tapText(grid.getWindow().getDecorView(), "删除"));
        assertEquals("http://images.sample-app.example/avatar/default_avatar.png", stored("avatar"));
        assertEquals("http://images.sample-app.example/avatar/default_avatar.png", UserManager.getInstance().getAvatarUrl());
    }

    @Test
    public void setsTheProfileBackgroundFromItsTask() throws Exception {
        // sea.png is the only file in the picker's folder, so grid position 0 below picks it.
        try (FileOutputStream out = new FileOutputStream(new File(pictures.getRoot(), "sea.png"))) {
            picture(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The avatar URL before the task, compared at the end to show the background pick leaves
        // it alone.
        String avatar = UserManager.getInstance().getAvatarUrl();
        // The full task centre, as the lottery offers it to a user short of beans.
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "抽奖中心");
        // Taps the wheel's first child, then confirms the two dialogs that lead to the task
        // centre.
        AppLauncher.find(decor, LotteryWheelView.class).getChildAt(0).performClick();
        AppLauncher.idleFor(300);
        AppLauncher.tapText(decor, "确定");
        AppLauncher.tapText(decor, "确认");
        TaskCenterView tasks = AppLauncher.find(decor, TaskCenterView.class);
        View row = AppLauncher.findText(tasks, "设置个人主页背景");
        // Climbs from the task title through its parents until an ancestor also shows 去设置, the row
        // holding that task's button.
        while (!AppLauncher.showsText(row, "去设置")) {
            row = (View) row.getParent();
        }
        AppLauncher.tapText(row, "去设置");
        // Clicks position 0 of the grid, the blue picture written above.
        pick(grid -> AppLauncher.find(grid.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0));

        AppLauncher.idleUntil(() -> !stored("background").isEmpty());
        assertTrue(stored("background").startsWith(System.getProperty(HttpClient.SERVER_PROPERTY) + "/files/"));
        // The avatar is not touched.
        assertEquals("", stored("avatar"));
        assertEquals(avatar, UserManager.getInstance().getAvatarUrl());
    }

    @Test
    public void congratulatesOnTheGroupIMade() throws Exception {
        // The group form, as the 创建圈子 entries build it.
        FansGroupEditView form = new FansGroupEditView(main);
        AppController.getInstance().showView(form, new ActivityRouter.Options());
        AppLauncher.idleFor(1000);
        AppLauncher.findHint(form, "设置圈子名称").setText("猫咪爱好者");
        AppLauncher.tapText(form, "创建");
        // Waits for the congratulation, which appears only after the create request returns.
        AppLauncher.idleUntil(() -> AppLauncher.showsText(decor, "你的圈子已建立"));
        assertTrue(AppLauncher.showsText(decor, "恭喜"));
        AppLauncher.tapText(decor, "确定");
        // 确定 must close the congratulation.
        assertFalse(AppLauncher.showsText(decor, "你的圈子已建立"));
    }
}
