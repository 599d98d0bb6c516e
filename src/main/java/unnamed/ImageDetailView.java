/*
 * Full-screen image viewer that stacks a content view, a save button and a transparent title bar,
 * and treats a single tap anywhere but the lower-right corner as a request to go back.
 * dispatchTouchEvent lets the children handle every event first and only watches the gesture,
 * counting taps within a 200 ms window so a lone tap leaves and a double tap does not. The save
 * button asks for a permission, takes a name from the model, then downloads the current image,
 * copies it into the image save directory under a free name and broadcasts a media scan. setData
 * must run first: it supplies the model the name comes from and ties page tracking to the view's
 * close.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;

import java.io.File;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.ui.CustomViewGroup;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.chat.list.ChatEvent;
import cn.fenbedex.talkmoment.lab.LabManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

public class ImageDetailView extends CustomViewGroup {
    private ImageDetailContentView detailView;
    private IconButton actionButton;
    private FireworksImageModel chatModel;
    private TitleBar2 titleBar;

    /**
     * Raw screen coordinates of the last ACTION_DOWN, used for the move threshold and the corner
     * check.
     */
    private int downX = 0;
    private int downY = 0;
    /**
     * Set once the pointer moves more than 10 dp from the down point on either axis.
     */
    private boolean moved = false;
    /**
     * Set by longPressRunnable 500 ms after a down; it is cleared only on the next down, since
     * nothing cancels the runnable on up.
     */
    private boolean longPressed = false;
    /**
     * Taps counted in the current 200 ms window; the back action sets -1 to block the pending
     * single-tap check.
     */
    private int clickCount = 0;

    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
        }
    };
    private Runnable resetClickRunnable = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    };

    /**
     * Pixel sizes converted from dp once at construction; the button is a 48 dp square placed 24
     * dp from the right and 48 dp from the bottom.
     */
    private int rightMargin = LayoutUtil.dpToPx(24);
    private int bottomMargin = LayoutUtil.dpToPx(48);
    private int buttonSize = LayoutUtil.dpToPx(48);
    private int padding = LayoutUtil.dpToPx(4);

    public ImageDetailView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        detailView = new ImageDetailContentView(context);
        addView(detailView);

        actionButton = new IconButton(context);
        actionButton.setImageResource(R.drawable.ic_image_save);
        actionButton.setIconSize(32);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context must be an Activity for the cast below; on grant a name is chosen
                // and the save starts, and a denial does nothing.
                PermissionManager.getInstance().requestPermission(3,
                        new PermissionManager.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                promptFileName(new ResultCallback2<String>() {
                                    @Override
                                    public void onResult(String s) {
                                        // The name is passed through toValidFileName;
                                        // saveThemeImage still falls back to a timestamp if that
                                        // leaves it empty.
                                        saveThemeImage(FileNameUtils.toValidFileName(s));
                                    }
                                });
                            }

                            @Override
                            public void onDenied() {

                            }
                        }, ((Activity) getContext()));

            }
        });
        addView(actionButton);

        titleBar = new cn.fenbedex.talkmoment.widget.TitleBar2(context);
        titleBar.setEnableShadow(false);
        // Whether the tap's own increment lands before or after this, the count seen by the check
        // 200 ms later is -1 or 0, never 1.
        titleBar.setBackAction(new DelayedTask() {
            @Override
            public void execute() {
                // the same tap also reaches dispatchTouchEvent; keep its pending check from going back again
                ImageDetailView.this.clickCount = -1;
                AppController.getInstance().goBack();
            }
        });
        titleBar.setBackDrawable(R.drawable.back_btn_white);
        titleBar.setTitleBackgroudColor(Color.TRANSPARENT);
        titleBar.setStatusBarBackgroundColor(Color.TRANSPARENT);
        addView(titleBar);

        setBackgroundResource(R.drawable.bg_image_detail);
    }

    private void saveThemeImage(final String name) {
        // An empty name falls back to the current time in milliseconds written as digits.
        EventTracker.getInstance().trackEvent(getContext(), "theme_image_download");
        final String fileName;
        if (StringUtils.isEmpty(name)) {
            fileName = "" + System.currentTimeMillis();
        } else {
            fileName = name;
        }
        final String url = detailView.getCurrentUrl();
        // The first load, as a Drawable, only reports a failure with a toast; on success a second
        // load of the same URL as a File gives the downloaded file to copy.
        ImageLoader.with(getContext()).load(url).apply(new RequestOptions().diskCacheStrategy(ImageOptions.DEFAULT)).listener(new ImageRequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable LoadError e, Object model, ImageTarget<Drawable> target, boolean isFirstResource) {
                showToast("\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, ImageTarget<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                ImageLoader.with(getContext()).load(url).into(new ImageTarget<File>() {
                    @Override
                    public void onResourceReady(@NonNull final File resource, @Nullable Transition<? super File> transition) {
                        // The suffix comes back asynchronously for the downloaded file's path and
                        // is appended to the name.
                        ImageRequestManager.getFileSuffix(resource.getAbsolutePath(), new ResultCallback2<String>() {
                            @Override
                            public void onResult(String s) {
                                String path = getPath() + File.separator + fileName + s;
                                File file = new File(path);
                                // With name "cat" and suffix s, "cat"+s is tried first, then
                                // "cat1"+s, "cat2"+s and so on.
                                int i = 1;
                                // append a counter until the name is free
                                while (file.exists()) {
                                    path = getPath() + File.separator + fileName + i + s;
                                    file = new File(path);
                                    i++;
                                }

                                FileUtils.copyFile(resource.getAbsolutePath(), path);
                                final File saveFile = new File(path);
                                // The toast and the media-scan broadcast run only when the copy
                                // left a file at the path; the broadcast lets the system's media
                                // index pick up the new image.
                                if (saveFile.exists()) {
                                    showToast("\u5df2\u7ecf\u4fdd\u5b58\u5728" + getPath());

                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    intent.setData(Uri.fromFile(saveFile));
                                    getContext().sendBroadcast(intent);
                                }
                            }
                        });
                    }
                });
                return false;
            }
        }).submit();
    }

    private String getPath() {
        return FileUtils.getImageSaveDir();
    }

    private void promptFileName(final ResultCallback2<String> callback) {
        DialogBuilder dialogBuilder = new DialogBuilder(getContext());
        LinearLayout bodyLayout = new LinearLayout(getContext());
        bodyLayout.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(getContext());
        titleView.setTextColor(LayoutUtil.getColor(R.color.image_detail_title_text));
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setText("\u4e0b\u8f7d\u56fe\u7247");
        bodyLayout.addView(titleView);

        EditText editText = new EditText(getContext());
        editText.setGravity(Gravity.LEFT);
        editText.setTextSize(20);

        // The name is the model's name for the selected position, read from the chatModel that
        // setData stores.
        int position = detailView.getSelectPosition();
        String name = chatModel.getImageName(position);

        // An empty model name becomes a default prefix plus the current time in milliseconds; the
        // callback is called at once, on this thread.
        String defaultName = "\u672a\u547d\u540d\u56fe_" + System.currentTimeMillis();

        callback.onResult(StringUtils.isEmpty(name) ? defaultName : name);
    }

    private void showToast(final String message) {
        // Delays the toast by 200 ms through AppController rather than showing it inside the
        // calling callback.
        AppController.getInstance().runDelayed(new DelayedTask() {
            @Override
            public void execute() {
                AppController.getInstance().showToast(message);
            }
        }, 200);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children get the event first and their result is returned unchanged, so the tap tracking
        // below never consumes or blocks a touch.
        boolean result = super.dispatchTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                // Any earlier long-press timer is dropped before a fresh 500 ms one starts, so
                // only the current press can set longPressed.
                removeCallbacks(longPressRunnable);
                postDelayed(longPressRunnable, 500);

                moved = false;
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int distX = (int) (downX - event.getRawX());
                int distY = (int) (downY - event.getRawY());
                // Either axis over 10 dp counts as a move; a 12 dp sideways drift with no vertical
                // change still cancels the tap.
                if (Math.abs(distX) > LayoutUtil.dipToPx(10) || Math.abs(distY) > LayoutUtil.dipToPx(10)) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // touches in the bottom right corner do not count as a tap
                if (!(downX > getMeasuredWidth() - LayoutUtil.dipToPx(100) && downY > getMeasuredHeight() - LayoutUtil.dipToPx(100))) {
                    // Each qualifying tap adds one and schedules a check 200 ms later that goes
                    // back only if exactly one tap was counted: one tap gives 1 and leaves; two
                    // taps 150 ms apart give 2, so neither check goes back.
                    if (!moved && !longPressed) {
                        clickCount++;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (clickCount == 1) {
                                    AppController.getInstance().goBack();
                                    clickCount = 0;
                                }
                            }
                        }, 200);
                    }
                    // The reset is rescheduled on every up, so the count returns to 0 200 ms after
                    // the last tap, after that tap's own check, which was posted earlier with the
                    // same delay.
                    removeCallbacks(resetClickRunnable);
                    postDelayed(resetClickRunnable, 200);
                }
                break;
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the spec sizes whatever their mode; the button is forced to its 48 dp
        // square and the title bar is measured at the full width and height.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        LayoutUtil.measureExactly(actionButton, buttonSize, buttonSize);
        ViewLayoutUtils.measureView(detailView, width, height);
        LayoutUtil.measureExactly(titleBar, width, height);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewLayoutUtils.layoutView(detailView, 0, 0);

        // A top of 0 is taken as not yet placed, and the button then goes to the lower-right
        // corner: at 3 px per dp on a 1080 px wide view, left = 1080 - 144 - 72 = 864; later
        // layouts keep whatever position it already has.
        if (actionButton.getTop() == 0) {
            LayoutUtil.layoutAt(actionButton, getMeasuredWidth() - actionButton.getMeasuredWidth() - rightMargin, getMeasuredHeight() - actionButton.getMeasuredHeight() - bottomMargin);
        } else {
            LayoutUtil.layoutAt(actionButton, actionButton.getLeft(), actionButton.getTop());
        }

        LayoutUtil.layoutAt(titleBar, 0, 0);
    }


    /**
     * Must run before the save button is used, since promptFileName reads chatModel.
     */
    public void setData(final FireworksImageModel model, int position) {
        chatModel = model;
        detailView.setModel(model);
        detailView.setCurrentItem(position);
        EventTracker.getInstance().startPageTrack(this, UserManager.getInstance().getUserId(), model.trackId);
        // On close the page tracking started above ends and an "action_img_end" event with the
        // model's content is reported; hide and show are ignored.
        AppController.getInstance().addViewStateListener(this, new DialogCallback.Listener() {
            @Override
            public void onClose() {
                EventTracker.getInstance().endPageTrack(ImageDetailView.this);
                LabManager.getInstance().reportState(ChatEvent.create("action_img_end", model.getEventContent()));
            }

            @Override
            public void onHide() {

            }

            @Override
            public void onShow() {

            }
        });
    }

    public ImageDetailContentView getDetailContentView() {
        return detailView;
    }
}
