/*
 * One-row input bar: a classify button on the left, a text slot in the middle and picture, clear
 * and search buttons on the right. The text slot shows one of three views, chosen by collapse
 * (grey placeholder), showTouchOverlay (a tap target that opens edit mode) and showEditMode (the
 * real field); readOnly or locked blocks the last two. Typing animates animFraction, which fades
 * the picture button, slides the classify button away and moves the field in onLayout. sendContent
 * posts the typed text, or the current hot topic as a tip when the field is empty, to
 * chatBarInterface and then tells sendListener.
 */
package cn.fenbedex.talkmoment.topic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.chat.ChatInputCallback;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.framework.media.MediaPlayerManager;

import unnamed.IconButton;
import unnamed.LayoutUtil;
import unnamed.StringUtils;

public class TopicInputBar extends ViewGroup {

    private IconButton classifyButton;
    private ImageView pictureButton;
    private IconButton clearButton;

    private WaHotTopicModel hotTopic;

    /**
     * True while a clear-icon show or hide animation runs; another animation is refused meanwhile
     * unless locked.
     */
    private boolean animating = false;
    /**
     * 1 when the classify and picture buttons are fully in place, 0 when both are moved out; set
     * by the animators and read by onLayout and onDraw.
     */
    private float animFraction = 1;
    private Paint dividerPaint;
    private int dividerHeight;

    private int iconSize;
    private int iconPadding;
    private int horizontalPadding;
    private int sideSize;
    private int searchWidth, searchHeight;
    /**
     * True once showClearIcon has started, false once hideClearIcon has; stops the same animation
     * from restarting on every keystroke.
     */
    private boolean iconsHidden = false;

    private EditText editText;
    private TextView fakeEditText;
    private TextView searchButton;
    /**
     * Send target set by the panel; while null, sendContent sends nothing but still notifies
     * sendListener.
     */
    private ChatInputCallback chatBarInterface;

    /**
     * When true, collapse, showTouchOverlay, showEditMode and the text watcher's icon switching
     * are all skipped.
     */
    private boolean locked;
    /**
     * Fixed at construction; a read-only bar never enters overlay or edit mode, and its classify
     * button opens the hot topic panel instead.
     */
    private boolean readOnly;
    private ErrorCallback sendListener;
    private View touchOverlay;
    private OnClassifyListener classifyListener;

    public TopicInputBar(Context context) {
        this(context, false);
    }

    public TopicInputBar(Context context, boolean readOnly) {
        super(context);
        this.readOnly = readOnly;

        // A ViewGroup skips onDraw by default; clearing this flag lets the divider lines be drawn.
        setWillNotDraw(false);
        setBackgroundColor(Color.WHITE);

        dividerPaint = new Paint();
        dividerPaint.setColor(0xffe5e5e5);
        // Half a dp; onDraw also uses twice this as the width of the vertical divider.
        dividerHeight = LayoutUtil.dp(0.5f);

        iconSize = LayoutUtil.dp(48);
        horizontalPadding = LayoutUtil.dp(16);

        sideSize = LayoutUtil.dp(48);
        iconPadding = LayoutUtil.dp(16);

        searchWidth = LayoutUtil.dp(52);
        searchHeight = LayoutUtil.dp(32);

        touchOverlay = new View(context);
        touchOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly)
                    return;
                // Tapping the placeholder area switches to the real field and focuses it, which in
                // turn triggers the keyboard through the focus listener.
                showEditMode();
                editText.requestFocus();
            }
        });
        addView(touchOverlay);

        editText = new EditText(context);
        editText.setPadding(horizontalPadding, 0, 0, 0);
        editText.setBackground(null);
        editText.setSingleLine(true);
        editText.setTextSize(14);
        editText.setTextColor(0xff3c424d);
        editText.setHintTextColor(0xffa9a9a9);
        editText.setHint("想看点啥");
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (locked)
                    return;
                // An empty field brings the picture button back; any text swaps it for the clear
                // button.
                if ("".equals(s.toString())) {
                    hideClearIcon();
                } else {
                    showClearIcon();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change, gained or lost, stops media playback; only gaining focus calls
                // showKeyboard.
                MediaPlayerManager.getInstance().stop();
                if (hasFocus)
                    showKeyboard();
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key sends like the search button but leaves the typed text in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendContent();
                    return true;
                }
                return false;
            }
        });
        addView(editText);

        fakeEditText = new TextView(context);
        fakeEditText.setPadding(horizontalPadding, 0, 0, 0);
        fakeEditText.setBackground(null);
        fakeEditText.setSingleLine(true);
        fakeEditText.setTextSize(14);
        fakeEditText.setTextColor(0xffa9a9a9);
        // Shown only in collapsed mode; callers reach it through getFakeEditText.
        fakeEditText.setVisibility(GONE);
        fakeEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(fakeEditText);

        classifyButton = new IconButton(context);
        classifyButton.setImageResource(R.drawable.wa_hot_topic_category_btn);
        classifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayerManager.getInstance().stop();
                if (classifyListener != null)
                    classifyListener.onClassify();

                AppController.getInstance().hideKeyboard();
                // A read-only bar asks the app to open the hot topic panel with no topic; an
                // editable one drops back to its tap target.
                if (readOnly) {
                    AppController.getInstance().showHotTopicPanel(null);
                } else {
                    showTouchOverlay();
                }
            }
        });
        addView(classifyButton);

        pictureButton = new ImageView(context);
        pictureButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        pictureButton.setImageResource(R.drawable.wa_hot_topic_input_bar_photo);
        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
                // The context must be an Activity, since the result is requested through it; the
                // request code is also sent as the type extra.
                intent.putExtra("type", WaPictureSelectActivity.REQUEST_MAIN_RESULT);
                ((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.REQUEST_MAIN_RESULT);
            }
        });
        addView(pictureButton);

        clearButton = new IconButton(context);
        clearButton.setImageResource(R.drawable.wa_close_btn_normal);
        clearButton.setIconSize(12);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which animates the picture button back.
                TopicInputBar.this.editText.setText("");
            }
        });
        clearButton.setVisibility(GONE);
        addView(clearButton);

        searchButton = new TextView(context);
        searchButton.setText("搜索");
        searchButton.setTextSize(14);
        searchButton.setGravity(Gravity.CENTER);
        searchButton.setTextColor(Color.WHITE);
        searchButton.setBackgroundResource(R.drawable.wa_hot_topic_search_btn);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending comes before clearing because sendContent reads the field; an empty
                // field at that point sends the hot topic tip instead.
                sendContent();
                TopicInputBar.this.editText.setText("");
            }
        });
        addView(searchButton);

        // Every bar starts collapsed, showing only the grey placeholder beside the classify
        // button.
        collapse();
    }

    private void showKeyboard() {
        // toggleSoftInput flips the keyboard's current state rather than always opening it.
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Placeholder mode; none of the mode switches touch the classify button, so it stays visible
     * in every mode.
     */
    public void collapse() {
        if (locked)
            return;
        editText.setVisibility(GONE);
        pictureButton.setVisibility(GONE);
        clearButton.setVisibility(GONE);
        searchButton.setVisibility(GONE);

        touchOverlay.setVisibility(GONE);
        fakeEditText.setVisibility(VISIBLE);
    }

    public void showTouchOverlay() {
        if (readOnly || locked)
            return;
        editText.setVisibility(GONE);
        pictureButton.setVisibility(GONE);
        clearButton.setVisibility(GONE);
        searchButton.setVisibility(GONE);

        touchOverlay.setVisibility(VISIBLE);
        fakeEditText.setVisibility(GONE);
    }


    /**
     * Edit mode starts with the clear button hidden; the text watcher shows it once text is
     * entered.
     */
    public void showEditMode() {
        if (readOnly || locked)
            return;
        editText.setVisibility(VISIBLE);
        pictureButton.setVisibility(VISIBLE);
        clearButton.setVisibility(GONE);
        searchButton.setVisibility(VISIBLE);

        touchOverlay.setVisibility(GONE);
        fakeEditText.setVisibility(GONE);
    }

    public TextView getFakeEditText() {
        return fakeEditText;
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * With an empty field a tip for the current hot topic is sent only when both a hint and a
     * topic are set, and the topic is recorded as selected; e.g. topic "food" with hint "#food#"
     * sends the tip "food". Otherwise the text goes out as a plain message. sendListener is told
     * in every case, even if nothing was sent.
     */
    private void sendContent() {
        String text = editText.getText().toString();

        if (text.length() == 0) {
            if (editText.getHint().length() > 0 && hotTopic != null) {
                WaTopicTipModel tipModel = new WaTopicTipModel(hotTopic.mName, hotTopic.mName);
                tipModel.setFrom("user_hot_topic");
                HotTopicManager.getInstance().onTopicSelected(hotTopic);
                if (chatBarInterface != null) chatBarInterface.sendWithTip(tipModel);
            }
        } else {
            if (chatBarInterface != null) {
                ChatMessage msg = new ChatMessage();
                msg.content = text;
                chatBarInterface.sendWithText(msg);
            }
        }

        if (sendListener != null)
            sendListener.onResult(null);
    }

    public void setOnClassifyListener(OnClassifyListener listener) {
        classifyListener = listener;
    }

    private void showClearIcon() {
        // Normally refused while an animation runs or the icons are already swapped; a locked bar
        // bypasses this check.
        if ((animating || iconsHidden) && !locked)
            return;
        iconsHidden = true;

        // animFraction runs from 1 to 0 over 300 ms: the picture button fades out while the clear
        // button fades in, and each frame requests a layout so the buttons slide.
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animFraction = (Float) animation.getAnimatedValue();
                pictureButton.setAlpha(animFraction);
                clearButton.setAlpha(1 - animFraction);
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                // The clear button becomes visible at the start so it can fade in; the picture
                // button goes GONE only at the end, after its fade.
                clearButton.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                pictureButton.setVisibility(GONE);
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void hideClearIcon() {
        if ((animating || !iconsHidden) && !locked)
            return;
        iconsHidden = false;

        // The reverse swap: animFraction runs from 0 to 1 and only the picture button fades, while
        // the clear button is hidden at once when the animation starts.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animFraction = (Float) animation.getAnimatedValue();
                pictureButton.setAlpha(animFraction);
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                pictureButton.setVisibility(VISIBLE);
                clearButton.setVisibility(GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;

            }
        });

        animator.setDuration(300);
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutUtil.measure(classifyButton, iconSize, iconSize);
        LayoutUtil.measure(pictureButton, iconSize, iconSize);
        LayoutUtil.measure(clearButton, iconSize, iconSize);
        LayoutUtil.measure(searchButton, searchWidth, searchHeight);
        // The field gets what the three buttons leave; with the clear button visible the picture
        // and classify widths are replaced by the clear width. E.g. width 1080, 144px icons and a
        // 156px search button give 636 normally and 780 with the clear button.
        int editWidth = width - pictureButton.getMeasuredWidth() - searchButton.getMeasuredWidth() - classifyButton.getMeasuredWidth();
        if (clearButton.getVisibility() == VISIBLE) {
            editWidth = width - searchButton.getMeasuredWidth() - clearButton.getMeasuredWidth();
        }
        LayoutUtil.measure(editText, editWidth, iconSize);
        LayoutUtil.measure(fakeEditText, editWidth, iconSize);
        LayoutUtil.measure(touchOverlay, editWidth, iconSize);
        // The bar's height is always one icon size, whatever height the parent offers.
        setMeasuredDimension(width, iconSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int classifyY = 0;
        // As animFraction falls from 1 to 0 the classify button slides left off the bar, from x 0
        // to minus its width.
        int classifyX = (int) (-classifyButton.getMeasuredWidth() * (1 - animFraction));
        LayoutUtil.layout(classifyButton, classifyX, classifyY);

        // The search button sits half the horizontal padding from the right edge, centred
        // vertically.
        int searchX = getMeasuredWidth() - searchButton.getMeasuredWidth() - horizontalPadding / 2;
        LayoutUtil.layout(searchButton, searchX, (getMeasuredHeight() - searchButton.getMeasuredHeight()) / 2);

        // At fraction 1 the picture button sits just left of the search button; at 0 it has slid
        // onto the search button's position, by then transparent.
        int picX = (int) (searchX - pictureButton.getMeasuredWidth() * animFraction);
        int picY = 0;
        LayoutUtil.layout(pictureButton, picX, picY);

        // Uses the search button's laid-out left edge, so the search button must be laid out
        // first.
        int clearX = searchButton.getLeft() - clearButton.getMeasuredWidth();
        LayoutUtil.layout(clearButton, clearX, (getMeasuredHeight() - clearButton.getMeasuredHeight()) / 2);

        // The text slot starts right after the classify button and follows it as it slides; e.g.
        // fraction 0.5 with a 144px button puts the button at -72 and the field at 72.
        int editX = (int) (classifyButton.getMeasuredWidth() * animFraction);
        int editY = 0;
        LayoutUtil.layout(editText, editX, editY);
        LayoutUtil.layout(fakeEditText, editX, editY);
        LayoutUtil.layout(touchOverlay, editX, editY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Hairlines run along the top and bottom edges.
        canvas.drawRect(new Rect(0, 0, getMeasuredWidth(), dividerHeight), dividerPaint);

        // The vertical separator right of the classify button starts 8dp from the top, is 34dp
        // tall and two hairlines wide, and is left out only when animFraction is exactly 0.
        if (animFraction != 0) {
            int left = classifyButton.getRight();
            int top = LayoutUtil.dp(8);
            canvas.drawRect(new Rect(left, top, left + dividerHeight * 2, top + LayoutUtil.dp(34)), dividerPaint);
        }

        canvas.drawRect(new Rect(0, getMeasuredHeight() - dividerHeight, getMeasuredWidth(), getMeasuredHeight()),
                dividerPaint);
    }

    public void setOnSendListener(ErrorCallback listener) {
        this.sendListener = listener;
    }

    public void setChatBarInterface(ChatInputCallback inputCallback) {
        this.chatBarInterface = inputCallback;
    }

    public void setEditHint(String hint) {
        // An empty hint also disables the empty-field tip in sendContent, which requires a
        // non-empty hint.
        if (StringUtils.isEmpty(hint)) {
            editText.setHint("");
        } else {
            editText.setHint("#" + hint + "#");
        }

        // Focus, and with it the keyboard call in the focus listener, follows 200 ms later.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
            }
        }, 200);
    }

    public void setHotTopicModel(WaHotTopicModel topicModel) {
        // Clearing the text first fires the watcher, so a shown clear button is swapped back
        // before the new topic is stored.
        editText.setText("");
        this.hotTopic = topicModel;
        // A null topic clears the hint without the delayed focus request that setEditHint makes.
        if (topicModel == null) {
            editText.setHint("");
        } else {
            setEditHint(topicModel.mName);
        }
    }

    public interface OnClassifyListener {
        void onClassify();
    }
}
