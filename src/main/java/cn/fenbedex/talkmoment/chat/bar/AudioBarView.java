/*
 * Records a voice message while the round button is held and sends it on release, from a white
 * panel drawn over a dimmed layer. show first removes any earlier panel from the container, then
 * builds a new one and attaches it. Touch-down starts a MediaRecorder writing an M4A file to the
 * cache directory, and touch-up or cancel goes through stopRecording, which releases the recorder
 * and decides whether to upload. A successful upload becomes an AudioCardData for the callback,
 * and the panel then removes itself when closeAfterSend is set. AudioBarContentView separately
 * shows a saved voice message, grows wider with its length and plays it on tap.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPaths;
import cn.fenbedex.talkmoment.chat.data.AudioCardData;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;

import java.io.File;
import java.io.IOException;

import unnamed.LayoutUtil;
import unnamed.MediaManager;
import unnamed.QiniuUploader;

/**
 * The voice panel over a chat: hold its button to record, let go to send. A recording of at
 * least a second is uploaded and handed to the callback as a voice message (AudioCardData);
 * the panel then closes when asked to. Touches outside its content close it (ChatBar does that).
 */
public class AudioBarView extends VoiceRecordOverlay {

    /**
     * Recordings shorter than this many milliseconds get a toast instead of an upload.
     */
    private static final long MIN_DURATION = 1000;

    /** The panel itself; the rest of the overlay only dims the view behind. */
    public final View contentView;

    private final TextView hintView;
    private final TextView recordButton;
    /**
     * Distance in pixels between the panel's bottom edge and the overlay's bottom; only onLayout
     * reads it.
     */
    private final int bottomOffset;
    private final int panelHeight = LayoutUtil.dp(180);
    private final ResultCallback2<AudioDataModel> callback;
    private final boolean closeAfterSend;

    /**
     * Non-null only while a recording runs; stopRecording treats null as nothing recording, so
     * releaseRecorder must reset it.
     */
    private MediaRecorder recorder;
    private File recordFile;
    /**
     * Set only after start() succeeds, so a failed start leaves no recording to time.
     */
    private long recordStart;

    private AudioBarView(Context context, ResultCallback2<AudioDataModel> callback, boolean closeAfterSend,
                         int bottomOffset) {
        super(context);
        this.callback = callback;
        this.closeAfterSend = closeAfterSend;
        this.bottomOffset = bottomOffset;

        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundColor(Color.WHITE);
        contentView = panel;
        addView(panel);

        hintView = new TextView(context);
        hintView.setTextSize(13);
        hintView.setTextColor(0xFF909090);
        hintView.setText("按住说话，松开发送");
        panel.addView(hintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        recordButton = new TextView(context);
        recordButton.setGravity(Gravity.CENTER);
        recordButton.setTextColor(Color.WHITE);
        recordButton.setTextSize(15);
        recordButton.setText("按住");
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF3D8AF7);
        recordButton.setBackgroundDrawable(circle);
        int buttonSize = LayoutUtil.dp(88);
        panel.addView(recordButton, new LayoutParams(buttonSize, buttonSize, Gravity.CENTER));
        hintView.setPadding(0, LayoutUtil.dp(16), 0, 0);

        recordButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true below consumes the down event, which lets the button go on
                // receiving the matching up or cancel.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Release sends only when the finger lifts inside the button's bounds, in
                    // coordinates relative to the button; sliding off and letting go discards the
                    // recording.
                    stopRecording(event.getX() >= 0 && event.getX() <= v.getWidth()
                            && event.getY() >= 0 && event.getY() <= v.getHeight());
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture, such as a parent taking over the touch, always discards
                    // the recording.
                    stopRecording(false);
                }
                return true;
            }
        });
    }

    /** Shows the panel over container, its bottom bottomOffset above the container's. */
    public static void show(ResultCallback2<AudioDataModel> callback, boolean closeAfterSend, ViewGroup container,
                            int bottomOffset) {
        // Removing first keeps at most one panel per container and stops any recording the old
        // panel had running.
        dismiss(container);
        new AudioBarView(container.getContext(), callback, closeAfterSend, bottomOffset).attachTo(container);
    }

    /** Closes any panel shown over container. */
    public static void dismiss(ViewGroup container) {
        // Walks from the last child down so that removing a child does not shift the indexes still
        // to visit.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (child instanceof AudioBarView) {
                ((AudioBarView) child).stopRecording(false);
                container.removeView(child);
            }
        }
    }

    private void startRecording() {
        try {
            // The timestamp gives each recording its own file name in the cache directory.
            recordFile = new File(AppPaths.getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            // MediaRecorder needs source, format, encoder and output file set in this order before
            // prepare and start; either call can throw, which the catch turns into a toast.
            recorder.prepare();
            recorder.start();
            recordStart = System.currentTimeMillis();
            hintView.setText("松开发送，移开取消");
            recordButton.setText("录音中");
        } catch (IOException | RuntimeException e) {
            // Frees a recorder that was created but failed to prepare or start, leaving recorder
            // null.
            releaseRecorder();
            AppController.getInstance().showToast("无法录音");
        }
    }

    private void stopRecording(boolean send) {
        if (recorder == null) {
            return;
        }
        // Taken before stop so the time stop itself takes is not counted. Example: a release 2,700
        // ms after start gives 2,700, which passes the minimum and is sent as 2 seconds.
        long duration = System.currentTimeMillis() - recordStart;
        try {
            // MediaRecorder.stop throws when no valid audio was captured, for instance after a
            // very short press; such a recording is never sent.
            recorder.stop();
        } catch (RuntimeException e) {
            send = false;
        }
        // The recorder is released and the idle texts restored whether or not anything is sent.
        releaseRecorder();
        hintView.setText("按住说话，松开发送");
        recordButton.setText("按住");
        if (!send) {
            return;
        }
        if (duration < MIN_DURATION) {
            AppController.getInstance().showToast("说话时间太短");
            return;
        }
        // Integer division truncates: 1,000 to 1,999 ms all become 1 second.
        upload(recordFile, (int) (duration / 1000));
    }

    /**
     * A second call finds recorder null and does nothing.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void upload(final File file, final int seconds) {
        QiniuUploader.getInstance().uploadImage(file.getAbsolutePath(), new QiniuUploader.ResultCallback() {
            @Override
            public void onResult(String url) {
                // A null or empty URL counts as a failed upload: the callback is not called and
                // the panel stays open.
                if (url == null || url.isEmpty()) {
                    AppController.getInstance().showToast("语音发送失败");
                    return;
                }
                AudioCardData data = new AudioCardData();
                data.type = "audio";
                data.url = url;
                data.path = file.getAbsolutePath();
                data.duration = seconds;
                // The title is the whole seconds followed by a double quote mark, e.g. 12 seconds
                // gives 12".
                data.title = seconds + "\"";
                callback.onResult(data);
                // The parent check skips removal when the panel was already detached, for example
                // by dismiss, before the upload answered.
                if (closeAfterSend && getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(AudioBarView.this);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The overlay takes the full size it is given, while the panel is forced to that full
        // width and the fixed panelHeight.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(panelHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places the panel bottomOffset above the overlay's bottom, clamped at the top. Example:
        // overlay 1,000 px tall, bottomOffset 100 and panelHeight 540 give top 360; if the panel
        // cannot fit, top becomes 0 and its bottom sits lower than asked.
        int top = Math.max(0, getMeasuredHeight() - bottomOffset - panelHeight);
        contentView.layout(0, top, contentView.getMeasuredWidth(), top + panelHeight);
    }

    /**
     * A voice message as a card shows it: a play button with the duration, and the title unless
     * hidden. A tap plays it.
     */
    public static class AudioBarContentView extends FrameLayout {

        private final TextView playView;
        private final TextView titleView;
        private AudioDataModel model;
        /**
         * Set by setTextVisible; refresh combines it with whether the model has text.
         */
        private boolean textVisible = true;

        public AudioBarContentView(Context context) {
            super(context);
            playView = new TextView(context);
            playView.setTextSize(14);
            playView.setTextColor(0xFF222222);
            playView.setGravity(Gravity.CENTER_VERTICAL);
            playView.setPadding(LayoutUtil.dp(12), 0, LayoutUtil.dp(12), 0);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFE8F1FE);
            bg.setCornerRadius(LayoutUtil.dp(18));
            playView.setBackgroundDrawable(bg);
            addView(playView);

            titleView = new TextView(context);
            titleView.setTextSize(12);
            titleView.setTextColor(0xFF909090);
            addView(titleView);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (model != null) {
                        MediaManager.getInstance().play(model);
                    }
                }
            });
        }

        public void setModel(AudioDataModel model) {
            // Only stores the model; nothing on screen changes until refresh or setTextVisible
            // runs.
            this.model = model;
        }

        public void setTextVisible(boolean visible) {
            textVisible = visible;
            refresh();
        }

        /** Shows the model set last. */
        public void refresh() {
            if (model == null) {
                return;
            }
            // A duration of 0 or less shows a plain label instead of a seconds count.
            playView.setText("▶  " + (model.duration > 0 ? model.duration + "\"" : "语音"));
            titleView.setText(model.text);
            // The title shows only when text is enabled and the model's text is non-null and
            // non-empty; otherwise GONE takes no space.
            titleView.setVisibility(textVisible && model.text != null && !model.text.isEmpty() ? VISIBLE : GONE);
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Without a usable width limit the content may use up to 240 dp.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || maxWidth == 0) {
                maxWidth = LayoutUtil.dp(240);
            }
            int seconds = model == null ? 0 : model.duration;
            // The play pill grows 3 dp per second above an 80 dp base, counting at most 60
            // seconds. Example: 10 s gives 110 dp; 90 s counts as 60 and gives 260 dp, which the
            // 240 dp fallback limit then caps.
            int playWidth = Math.min(maxWidth, LayoutUtil.dp(80) + LayoutUtil.dp(3) * Math.min(seconds, 60));
            playView.measure(MeasureSpec.makeMeasureSpec(playWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(LayoutUtil.dp(36), MeasureSpec.EXACTLY));
            int width = playWidth;
            int height = playView.getMeasuredHeight();
            if (titleView.getVisibility() != GONE) {
                // The title may wrap within maxWidth; the view's width becomes the wider of pill
                // and title.
                titleView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
                width = Math.max(width, titleView.getMeasuredWidth());
                height += LayoutUtil.dp(4) + titleView.getMeasuredHeight();
            }
            // An exact width from the parent wins; otherwise the measured content width is used.
            setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                    ? MeasureSpec.getSize(widthMeasureSpec) : width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layout(playView, 0, 0);
            if (titleView.getVisibility() != GONE) {
                // The title sits 4 dp under the pill, matching the 4 dp added to the height in
                // onMeasure.
                LayoutUtil.layout(titleView, 0, playView.getBottom() + LayoutUtil.dp(4));
            }
        }
    }
}
