/*
 * Lays out a full-screen black page by hand, with a close button at the top inset, a centred
 * record button near the bottom and a hint just above it. The record button fires a video-capture
 * intent through the activity. The activity's result has to be handed to onRecorded, which
 * resolves the returned video to a file path. It passes that path to the uploader's thumbnail
 * extraction and then closes the page through onBackPressed.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;

/**
 * The short-video page of WaShortVideoActivity: a black page with a close button and a record
 * button. Recording is done by the device's camera app, which the record button starts; the video
 * it answers with is uploaded as an imported one is, and the page closes with the activity.
 */
public class ShortVideoPage extends ViewGroup {

    private final Activity activity;
    private final IconButton closeButton;
    private final TextView hintView;
    private final View recordButton;

    public ShortVideoPage(Activity activity, ThumbnailListener listener) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.BLACK);

        closeButton = new IconButton(activity);
        closeButton.setImageResource(R.drawable.wa_close_btn_normal);
        closeButton.setIconSize(20);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the page through the activity's own back handling.
                ShortVideoPage.this.activity.onBackPressed();
            }
        });
        addView(closeButton);

        hintView = new TextView(activity);
        hintView.setText("点击按钮拍摄短视频");
        hintView.setTextSize(14);
        hintView.setTextColor(0xFFBDBDBD);
        hintView.setGravity(Gravity.CENTER);
        addView(hintView);

        recordButton = new View(activity);
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(0xFFFF3B30);
        disc.setStroke(LayoutUtil.dp(4), Color.WHITE);
        recordButton.setBackgroundDrawable(disc);
        recordButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                record();
            }
        });
        addView(recordButton);
    }

    /** Starts the camera app's video capture. */
    private void record() {
        try {
            // Request code 0; no code is checked afterwards, since onRecorded takes only the
            // result code and data.
            activity.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 0);
        } catch (ActivityNotFoundException e) {
            StringUtils.showToast(activity, "没有可用的相机");
        }
    }

    /** The camera app's answer: a recorded video goes to the uploader and the page closes. */
    public void onRecorded(int resultCode, Intent data) {
        // The path stays null on cancel, on a missing intent, or when FileUtils can't resolve the
        // URI; the page then stays open.
        String path = resultCode == Activity.RESULT_OK && data != null ? FileUtils.getPath(activity, data.getData()) : null;
        if (path != null) {
            QiniuUploader.getInstance().extractVideoThumbnail(path);
            activity.onBackPressed();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutUtil.measureExactly(closeButton, LayoutUtil.dp(48), LayoutUtil.dp(48));
        LayoutUtil.measure(hintView, width, 0);
        LayoutUtil.measureExactly(recordButton, LayoutUtil.dp(72), LayoutUtil.dp(72));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(closeButton, 0, LayoutUtil.getTopInset());
        // The record button sits 48dp above the bottom: at density 3 on a 2000px page, 2000 - 216
        // - 144 = 1640.
        int recordTop = getMeasuredHeight() - recordButton.getMeasuredHeight() - LayoutUtil.dp(48);
        LayoutUtil.layout(recordButton, (getMeasuredWidth() - recordButton.getMeasuredWidth()) / 2, recordTop);
        // The hint's bottom sits 16dp above the record button's top, and the hint spans the full
        // width.
        LayoutUtil.layout(hintView, 0, recordTop - hintView.getMeasuredHeight() - LayoutUtil.dp(16));
    }
}
