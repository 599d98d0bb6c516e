/*
 * A chat input bar that arranges its own children by hand: a single-line edit text with a send
 * button, a row of voice, picture, face and emoji buttons under it, a voice record view, and a
 * panel that can expand at the bottom. Every text change passes through two watchers. One keeps
 * the send button's look in step with the text, and the other splits the text into atName and
 * plainText. sendMessage then builds a ChatMessage from those two fields and hands it to the
 * ChatInputCallback. The tool buttons first drop focus and hide the keyboard (resetInput,
 * clearInput), then open a face picker view, emoji panel, picture selector or AudioBarView in a
 * container the host supplies. pluginMode and panelExpanded decide how tall the panel is measured.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.chat.ChatInputCallback;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomManager;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;
import cn.fenbedex.talkmoment.home.user.ugc.WaFaceView;
import cn.fenbedex.talkmoment.lab.chat.LabChatView;

import unnamed.AppEnvironment;
import unnamed.AudioPlayer;
import unnamed.EventTracker;
import unnamed.IconButton;
import unnamed.JsonUtil;
import unnamed.LoadTask;
import unnamed.Logger2;
import unnamed.QiniuUploader;
import unnamed.ScreenUtil;
import unnamed.UserInfo;
import unnamed.UserInfoLoader;
import unnamed.UserManager;
import unnamed.ViewUtils;

/**
 * The class is its own TextWatcher, click listener and long-click listener, so the send views,
 * record view and voice button all share one onClick that tells them apart by comparing
 * references.
 */
public class ChatBar extends FrameLayout implements TextWatcher, View.OnClickListener, View.OnLongClickListener {
    /**
     * Told onComplete(null) after each successful send, once the text has been cleared.
     */
    private ErrorCallback sendListener;
    /**
     * Receives each built ChatMessage. In the picture handler it is asked next after
     * operationListener; returning true from onImageSelectClicked skips the built-in picture
     * selector.
     */
    private ChatInputCallback chatBarInterface;

    /**
     * Receives the text picked in the face view, with a null exception.
     */
    private ResultCallback<String> imageListener;
    /**
     * Receives each recording that AudioBarView delivers once the microphone permission is
     * granted.
     */
    private ResultCallback<AudioDataModel> audioListener;
    /**
     * Receives every raw text change, before any full-width period is replaced.
     */
    private TextChangedListener textListener;
    /**
     * When set, takes image selection over completely in the picture handler used when the version
     * type is VERSION_TALKMOMENT.
     */
    private OperationListener operationListener;
    private AtListener atListener;

    /**
     * Read by the voice handler: the voice tracking event fires only when this view's exact class
     * is LabChatView.
     */
    private View fromView;

    private boolean autoHideInput = true;

    private EditText editText;
    private IconButton actionButton;
    private IconButton voiceButton;
    private IconButton pictureButton;
    private IconButton faceButton;
    private IconButton emojiButton;
    private TextView sendButton;
    private GradientDrawable sendBackground;
    private View divider;

    /**
     * While pluginMode is true, the send views run plugin.search with the current text instead of
     * sending; resetInput stops its active item.
     */
    private WaGifPlugin plugin;
    /**
     * Hosts the emoji panel. onMeasure sets its height, onLayout pins it to the bar's bottom edge,
     * and the bar grows by that height only while it is visible.
     */
    private FrameLayout expandPanel;

    /**
     * Covers the top of the bar when shown; tapping it hides it and stops the shared AudioPlayer.
     */
    private VoiceRecordView recordView;
    /**
     * Parent in which AudioBarView is shown and dismissed; while null, the voice button shows no
     * bar and the other buttons skip the dismissal.
     */
    private ViewGroup voiceContainer;

    /**
     * Pixel sizes converted once from dp in initSizes; they drive both measurement and the edit
     * text padding.
     */
    private int smallPadding;
    private int buttonSize;
    private int iconSize;
    private int editPadding;
    private int spacing;

    private int mode;

    /**
     * Rewritten by parseAtText on every text change and read by createMessage; clearInput,
     * startVoiceInput and createMessage reset them to empty.
     */
    private String atName;
    private String plainText;
    /**
     * Set to true only by startVoiceInput and back to false by clearInput; exposed through
     * isRecording.
     */
    private boolean recording;

    /**
     * Changed through setHasUpImage, which also toggles the picture button and the edit text's
     * right padding.
     */
    private boolean hasUpImage = true;
    /**
     * Makes the panel measure tall, keeps it open when the input gains focus, and turns send into
     * a plugin search; resetInput turns it off.
     */
    private boolean pluginMode;
    private boolean panelExpanded = false;
    /**
     * Added as the label on several tracking events.
     */
    private int sourceType = 0;

    /**
     * The order matters: initViews reads the sizes from initSizes for padding, and initTextColor
     * needs the edit text initViews creates. plainText starts as an empty string so a message
     * built before any text change has empty content rather than null.
     */
    public ChatBar(Context context, int sourceType) {
        super(context);

        plainText = "";

        this.sourceType = sourceType;

        initSizes();
        initViews();
        initTextColor();

    }

    /**
     * Must be set before the voice button can show its audio bar.
     */
    public void setVoiceContainer(ViewGroup voiceContainer) {
        this.voiceContainer = voiceContainer;
    }

    private void initSizes() {
        smallPadding = ViewUtils.dp(8);
        buttonSize = ViewUtils.dp(46);
        iconSize = ViewUtils.dp(34);
        editPadding = ViewUtils.dp(8);
        spacing = ViewUtils.dp(9);

        mode = 0;
    }

    /**
     * Children are added in drawing order, so the record view covers the input row and the expand
     * panel, added last, draws above everything. The click and focus handlers reference
     * expandPanel, which is created at the end; that works because they can only run after
     * construction.
     */
    private void initViews() {
        divider = new View(getContext());
        divider.setBackgroundColor(0x19000000);
        addView(divider);

        voiceButton = new IconButton(getContext());
        voiceButton.setImageResource(R.drawable.ic_audio);
        voiceButton.setOnClickListener(this);
        voiceButton.setVisibility(View.GONE);
        addView(voiceButton);

        // Inflated without a parent, so the layout's root params are ignored; onMeasure and
        // onLayout size and place it directly.
        editText = (EditText)(LayoutInflater.from(getContext()).inflate(R.layout.layout_edit_text_msg, null));
        // edit text
        editText.setSingleLine();
        // onLongClick returns false, so the edit text's own long-press handling, such as text
        // selection, still runs.
        editText.setOnLongClickListener(this);
        // Added before the parseAtText watcher, so this class's onTextChanged sees each change
        // first. When it replaces a full-width period, the setText call fires both watchers again
        // with the replaced text.
        editText.addTextChangedListener(this);
        editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        editText.setHintTextColor(0xFFA6A6A6);
        // With a single line the keyboard shows a Done action, which the listener below turns into
        // a send.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Returning true marks the action handled, so the editor's default Done behavior
                // does not also run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendFromEnter();
                    return true;
                }

                return false;
            }
        });
        // Losing focus calls clearInput, which erases the typed text for logged-in users. Gaining
        // focus hides a visible panel unless plugin mode or the expanded state wants it kept.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    clearInput();
                } else {
                    EventTracker.getInstance().trackWithLabel(getContext(), "input_click", "" + sourceType);
                    if (!pluginMode && !panelExpanded && expandPanel.getVisibility() == View.VISIBLE) {
                        expandPanel.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Runs on every change, including programmatic setText calls, so atName and plainText
        // always match the current text.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                parseAtText(content);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Replaced below for the two known version types and kept only when the version type is
        // neither.
        editText.setPadding(editPadding, 0, editPadding, 0);

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(ViewUtils.dp(16));
        shape.setColor(Color.WHITE);
        editText.setBackground(shape);

        addView(editText);

        // action button
        actionButton = new IconButton(getContext());
        actionButton.setImageResource(R.drawable.ic_send);
        actionButton.setOnClickListener(this);
        actionButton.setVisibility(GONE);
        addView(actionButton);

        // The label is reset to the same text by resetInput.
        sendButton = new TextView(getContext());
        sendButton.setTextColor(Color.WHITE);
        sendButton.setTextSize(14);
        sendButton.setText("发送");
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setOnClickListener(this);

        // Shared with updateSendButton, which recolors it to show whether there is text to send.
        sendBackground = new GradientDrawable();
        sendBackground.setColor(0x19000000);
        sendBackground.setCornerRadius(ViewUtils.dp(4));
        sendButton.setBackground(sendBackground);

        addView(sendButton);

        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size from ScreenUtil is taken as raw
        // pixels.
        editText.setTextSize(0, ScreenUtil.getFontSize());
        setNormalState(true);
        onTextCleared();

        // A tap reaches onClick, which calls hideVoiceRecord.
        recordView = new VoiceRecordView(getContext());
        recordView.setVisibility(View.GONE);
        recordView.setOnClickListener(this);
        addView(recordView);

        // Gets a click handler only for the two version types checked below; for any other version
        // it does nothing when tapped.
        pictureButton = new IconButton(getContext());
        pictureButton.setImageResource(R.drawable.ic_chat_image);

        faceButton = new IconButton(getContext());
        faceButton.setImageResource(R.drawable.ic_chat_face);
        // Dismisses any audio bar, empties the input, hides the keyboard, then pushes a WaFaceView
        // as a full view.
        faceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EventTracker.getInstance().track(getContext(), "input_heartbtn");
                if (voiceContainer != null) AudioBarView.dismiss(voiceContainer);

                clearInput();
                resetInput();

                final WaFaceView aFaceView = new WaFaceView(getContext());
                aFaceView.setFaceSelectListener(new ResultCallback<String>() {
                    @Override
                    public void onResult(Exception e, final String text) {
                        // The picked text is handed to imageListener in a separately posted task,
                        // after popView is requested, rather than inside this callback.
                        AppController.getInstance().popView();

                        AppController.getInstance().post(new DelayedTask() {
                            @Override
                            public void execute() {
                                if (imageListener != null) imageListener.onResult(null, text);
                            }
                        });

                    }
                });
                AppController.getInstance().pushView(aFaceView);
                // An empty search is started 500 ms after the face view is pushed.
                AppController.getInstance().postDelayed(new DelayedTask() {
                    @Override
                    public void execute() {
                        aFaceView.search("");
                    }
                }, 500);
            }
        });
        addView(faceButton);

        emojiButton = new IconButton(getContext());
        emojiButton.setImageResource(R.drawable.ic_chat_emoji);
        // Opens the emoji panel inside expandPanel and keeps the text typed so far.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saved before clearInput, which empties the edit text, and written back once the
                // keyboard is down.
                final String content = editText.getText().toString();
                EventTracker.getInstance().track(getContext(), "input_emojibtn");
                if (voiceContainer != null) AudioBarView.dismiss(voiceContainer);

                clearInput();
                resetInput();

                editText.setText(content);
                expandPanel.setVisibility(VISIBLE);
                final EmojiPanel emojiPanel = new EmojiPanel(getContext());
                emojiPanel.setEmojiListener(new ResultCallback<String>() {
                    @Override
                    public void onResult(Exception e, String data) {
                        // Each picked emoji is appended to the end of the current text.
                        editText.setText(editText.getText() + data);
                    }
                });
                expandPanel.removeAllViews();
                expandPanel.addView(emojiPanel);
                requestLayout();

                // Valid because the text was just set to content, which puts the cursor after the
                // restored text.
                editText.setSelection(content.length());
            }
        });

        addView(emojiButton);

        // The picture handler depends on the version type at construction; later version changes
        // only switch the button's visibility and padding.
        if (AppEnvironment.getInstance().getVersionType() == AppEnvironment.VERSION_TALKMOMENT) {
            pictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Runs before the login check, so the keyboard hides even when the login
                    // screen is shown instead.
                    resetInput();

                    if (!UserManager.getInstance().isLogined()) {
                        UserManager.getInstance().showLogin();
                        return;
                    }

                    EventTracker.getInstance().trackWithLabel(getContext(), "input_imagebtn", "" + sourceType);
                    if (voiceContainer != null) AudioBarView.dismiss(voiceContainer);

                    if (fromView != null) {
                        fromView.getClass();
                    }

                    // Priority goes operationListener, then chatBarInterface, then the built-in
                    // selector. The built-in path needs getContext() to be an Activity, otherwise
                    // the cast throws.
                    if (operationListener != null) {
                        operationListener.onSelectImage();
                    } else if (chatBarInterface == null || !chatBarInterface.onImageSelectClicked()) {
                        Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
                        intent.putExtra("type", WaPictureSelectActivity.REQUEST_MAIN_RESULT);
                        ((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.REQUEST_MAIN_RESULT);
                    }
                }
            });

            // The right padding leaves an icon's width clear at the end of the text.
            editText.setPadding(smallPadding, 0, iconSize, 0);
        } else if (AppEnvironment.getInstance().getVersionType() == AppEnvironment.VERSION_TALKFOREVER) {
            // Opens the selector without waiting for a result and registers a listener on the
            // shared QiniuUploader that appends each uploaded URL to the input.
            pictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UserManager.getInstance().isLogined()) {
                        UserManager.getInstance().showLogin();
                        return;
                    }

                    if (fromView != null) {
                        fromView.getClass();
                    }

                    Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
                    intent.putExtra("type", WaPictureSelectActivity.REQUEST_LOCAL_IMAGE);
                    getContext().startActivity(intent);

                    QiniuUploader.getInstance().setListener(new QiniuUploader.UploadListener() {
                        @Override
                        public void onUploaded(String url) {
                            String content = ChatBar.this.editText.getText().toString();
                            // Example: with text "hi" and an upload URL u, the input becomes
                            // hi||{"src" : "u"}, which then flows through the watchers like typed
                            // text.
                            ChatBar.this.editText.setText(content + "||{\"src\" : \"" + url + "\"}");
                        }
                    });
                }
            });

            // With the 34dp icon and 8dp small padding this reserves 50dp at the right.
            editText.setPadding(smallPadding, 0, iconSize + smallPadding * 2, 0);
        }

        addView(pictureButton);
        // Registered on the shared AppEnvironment, so this bar still reacts when the version type
        // changes after it is built.
        AppEnvironment.getInstance().addVersionListener(new AppEnvironment.VersionListener() {
            @Override
            public void onVersionTypeChanged(int oldVersion) {
                if (AppEnvironment.getInstance().getVersionType() == AppEnvironment.VERSION_TALKMOMENT) {
                    pictureButton.setVisibility(GONE);
                    editText.setPadding(smallPadding, 0, smallPadding, 0);
                } else if (AppEnvironment.getInstance().getVersionType() == AppEnvironment.VERSION_TALKFOREVER) {
                    pictureButton.setVisibility(VISIBLE);
                    editText.setPadding(smallPadding, 0, 0, 0);
                }
            }
        });

        // panel expand
        setBackgroundColor(Color.WHITE);

        // Hidden until the emoji button shows it; its height is always decided in onMeasure.
        expandPanel = new FrameLayout(getContext());
        expandPanel.setBackgroundColor(Color.WHITE);
        expandPanel.setVisibility(View.GONE);
        addView(expandPanel);
    }

    /**
     * Unlike clearInput, this keeps the typed text and leaves plugin mode and the expanded state.
     * It drops focus and hides the keyboard both through ObjectUtils and the InputMethodManager
     * directly. requestLayout lets onMeasure go back to the 240dp panel height.
     */
    private void resetInput() {

        pluginMode = false;
        panelExpanded = false;
        if (plugin != null) {
            plugin.stopActiveItem();
        }

        editText.setHint("聊点什么呢？");
        sendButton.setText("发送");

        editText.clearFocus();
        ObjectUtils.hideKeyboard(editText);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        requestLayout();
    }

    public void setOnSendImageListener(ResultCallback<String> sendImageListener) {
        imageListener = sendImageListener;
    }

    public void setOnSendAudioListener(ResultCallback sendAudioListener) {
        audioListener = sendAudioListener;
    }

    public void setOnAtListener(AtListener listener) {
        atListener = listener;
    }

    /**
     * Used only to check whether the host is exactly LabChatView before the voice tracking event.
     */
    public void setFrom(View from) {
        fromView = from;
    }

    /**
     * Expands the panel under the input (to the parent's height less 160dp, kept open when the
     * input takes focus) until the input is next reset.
     */
    public void setShowExtraPanel(boolean show) {
        panelExpanded = show;
    }

    public void setAutoHideInput(boolean autoHide) {
        autoHideInput = autoHide;
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setVoiceVisible(boolean visible) {
        if (visible) voiceButton.setVisibility(VISIBLE);
        else voiceButton.setVisibility(GONE);
    }

    /**
     * Stops the shared AudioPlayer as well as hiding the view.
     */
    public void hideVoiceRecord() {
        AudioPlayer.getInstance().stop();
        recordView.setVisibility(View.GONE);
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Meant to be fed touch events by the host. A touch whose raw screen Y is above this bar's top
     * closes a visible panel.
     */
    public void handleTouch(MotionEvent ev) {
        Logger2.log("tmk: touch donw !!!!!!!");
        if (ev.getRawY() < getTop() && expandPanel.getVisibility() == View.VISIBLE) {
            expandPanel.setVisibility(GONE);
        }

        if (voiceContainer != null) {
            // Only the first AudioBarView found is checked; the loop breaks right after it, so
            // removing a child inside the loop does not skip anything.
            for (int i = 0; i < voiceContainer.getChildCount(); i++) {
                View child = voiceContainer.getChildAt(i);
                if (child instanceof AudioBarView) {
                    // touches outside the audio bar's content close it
                    if (ev.getY() < ((AudioBarView) child).contentView.getTop() ||
                            ev.getY() > ((AudioBarView) child).contentView.getBottom() ||
                            ev.getX() < ((AudioBarView) child).contentView.getLeft() ||
                            ev.getX() > ((AudioBarView) child).contentView.getRight()) {
                        voiceContainer.removeView(child);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Does nothing while logged out, so a logged-out user keeps their text. It empties the text
     * and mention state, ends recording, and leaves the panel and plugin mode alone.
     */
    public void clearInput() {
        if (!UserManager.getInstance().isLogined()) {
            return;
        }

        atName = "";
        plainText = "";

        recording = false;

        editText.clearFocus();
        // Setting empty text fires both watchers, which greys the send button and clears the
        // parsed fields again.
        editText.setText("");
        ObjectUtils.hideKeyboard(editText);
        editText.clearFocus();

        // The relayout is requested 100 ms later rather than right away.
        AppController.getInstance().postDelayed(new DelayedTask() {
            @Override
            public void execute() {
                requestLayout();
            }
        }, 100);
    }

    /**
     * Unlike clearInput, this sets recording, takes focus and shows the keyboard, with no login
     * check.
     */
    public void startVoiceInput() {
        atName = "";
        plainText = "";

        recording = true;

        editText.performClick();
        editText.setText("");
        editText.requestFocus();
        ObjectUtils.showKeyboard(editText);
    }

    private void initTextColor() {
        editText.setTextColor(Color.BLACK);
    }

    public void setChatBarInterface(ChatInputCallback listener) {
        chatBarInterface = listener;
    }

    public void setOnSendListener(ErrorCallback listener) {
        sendListener = listener;
    }

    // splits the input into the "@name" part and the plain text, separated by two spaces
    private void parseAtText(String text) {
        // Splits on exactly two spaces and joins the non-"@" segments with no separator, e.g.
        // "@bob  hello  world" gives atName "@bob" and plainText "helloworld". A single space does
        // not split, so "@bob hi" becomes the whole atName with empty plainText. atName is the
        // last "@" segment, and empty once the mention is deleted.
        String[] item = text.split("  ");
        // Both fields are reset on each call, so they describe only the current text and never
        // build up across edits.
        plainText = "";
        atName = "";

        for (int i = 0; i < item.length; i++) {
            if (item[i].startsWith("@")) {
                atName = item[i];
            } else if (!"".equals(item[i])) {
                plainText += item[i];
            }
        }
    }

    public void insertMention(final ChatBot bot) {
        if (JsonUtil.isEmpty(bot.getNickname())) {
            UserInfoLoader.with(getContext())
                    .load(bot.getName())
                    .start(new LoadTask.LoadListener() {
                        @Override
                        public void onLoaded(final String userId, final UserInfo userInfo) {
                            // Queued with the view's post, so setText runs on the view's message
                            // queue rather than in the loader callback.
                            post(new DelayedTask() {
                                @Override
                                public void execute() {
                                    // Results for a different id, or a null id, are ignored.
                                    if(userId != null && userId.equals(bot.getName()))
                                        setText("@" + userInfo.getNickname() + " " + getText());
                                }
                            });
                        }

                        @Override
                        public String getKey() {
                            // The key is this bar's identity hash in hex, which ties loads to this
                            // ChatBar instance.
                            return Integer.toHexString(System.identityHashCode(ChatBar.this)) ;
                        }

                        @Override
                        public void onFailed() {
                        }
                    });
        } else {
            if (getText().equals("")) {
                setText("@" + bot.getNickname() + "  ");
            } else {
                setText(getText() + "@" + bot.getNickname());
            }
        }
    }

    /**
     * Places the cursor at the end; the watchers fire, so atName and plainText update at once.
     */
    public void setText(String text) {
        editText.setText(text);
        if (!ObjectUtils.isEmpty(text)) editText.setSelection(text.length());
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setOnTextChangedListener(TextChangedListener listener) {
        textListener = listener;
    }

    public void setOnChatBarOperationListener(OperationListener listener) {
        operationListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * The listener gets the text before replacement. A full-width period is then swapped for ".",
     * so "好。" becomes "好.". The length stays the same, so the cursor lands at the end. The nested
     * setText calls this method again with text that has no full-width period, and that pass
     * updates the send button.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String newText = s.toString();
        if (textListener != null) {
            textListener.onTextChanged(s.toString());
        }

        if (newText.contains("。")) {
            editText.setText(newText.replace("。", "."));
            editText.setSelection(newText.length());
        } else {
            if (!ObjectUtils.isEmpty(newText)) {
                updateSendButton(true);
            } else {
                updateSendButton(false);
                onTextCleared();
            }
        }
    }

    public void setRevealVisible(int visible) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void onTextCleared() {

    }

    /**
     * Highlights the send icon and blue background when there is text. Otherwise it greys them out
     * and makes the send text unclickable, so tapping it with empty input does nothing.
     */
    private void updateSendButton(boolean show) {
        if (show) {
            actionButton.setImageResource(R.drawable.ic_send_highlight);
            sendBackground.setColor(0xFF46B5F8);
            sendButton.setClickable(true);
        } else {
            actionButton.setImageResource(R.drawable.ic_send);
            sendBackground.setColor(0x1A000000);
            sendButton.setClickable(false);
        }
    }

    private void setNormalState(boolean normal) {

    }

    public IconButton getActionButton() {
        return actionButton;
    }

    /**
     * Enter on key down sends before the event reaches the edit text; sendMessage empties the
     * text, so a repeat call returns early on empty input. Back on key up is always consumed here
     * and never passed on, while back on key down still is.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            sendFromEnter();
        }

        if (ev.getAction() == KeyEvent.ACTION_UP && ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (true) return true;
        }

        return super.dispatchKeyEvent(ev);
    }

    /**
     * In plugin mode the send views search with the text instead of sending it.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(actionButton) || v.equals(sendButton)) {
            if (pluginMode) {
                if (plugin != null) plugin.search(editText.getText().toString());
            } else {
                sendFromEnter();
            }
        } else if (v.equals(editText)) {
            editText.requestFocus();
        } else if (v == recordView) {
            hideVoiceRecord();
        } else if (v == voiceButton) {
            // resetInput runs at once, even before permission is granted. Once granted, the input
            // is cleared, the panel is hidden, and the audio bar opens after 200 ms, given this
            // bar's measured height.
            resetInput();

            PermissionManager.getInstance().requestPermission(15, new PermissionManager.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (fromView != null && fromView.getClass() == LabChatView.class) {
                        EventTracker.getInstance().trackWithLabel(getContext(), "input_viocebtn", "" + sourceType);
                    }

                    clearInput();
                    resetInput();

                    if (expandPanel.getVisibility() == VISIBLE) expandPanel.setVisibility(GONE);

                    if (voiceContainer != null) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AudioBarView.show(new ResultCallback2<AudioDataModel>() {
                                    @Override
                                    public void onResult(AudioDataModel data) {
                                        if (audioListener != null) audioListener.onResult(null, data);
                                    }
                                }, true, voiceContainer, getMeasuredHeight());
                            }
                        }, 200);
                    }
                }

                @Override
                public void onDenied() {

                }
            });
        }
    }

    /**
     * The Done action, the Enter key and the send views all lead here, so each send is tracked
     * once with sourceType before sendMessage.
     */
    public void sendFromEnter() {
        EventTracker.getInstance().trackWithLabel(getContext(), "input_text_sent", "" + sourceType);

        sendMessage();
    }

    /**
     * Checks run in order: login, empty text, then the fixed command texts, which keep the text
     * and send nothing. Otherwise a message is built if a chatBarInterface is set. The text is
     * cleared and sendListener is told in either case.
     */
    public void sendMessage() {
        if (!UserManager.getInstance().isLogined()) {
            UserManager.getInstance().showLogin();
            return;
        }

        final String sourceText = getText();

        if (ObjectUtils.isEmpty(sourceText)) {
            return;
        }

        // special inputs trigger hidden actions instead of being sent
        if (sourceText.toLowerCase().equals("508508508")) {
            // A fixed input text opens the debug panel instead of sending.
            AppController.getInstance().showDebugPanel();
            return;
        }

        // Two more fixed texts open the token dialog instead of sending.
        if ("美男子李明".equals(sourceText) || sourceText.contains("李明是一名伟大的歌手")) {
            AppEnvironment.getInstance().showTokenDialog(getContext());
            return;
        }

        if (chatBarInterface != null) {
            ChatMessage message = createMessage(sourceText);

            chatBarInterface.sendWithText(message);
        }

        // Clearing the text fires the watchers, which show the send button as disabled again.
        setText("");
        if (sendListener != null) {
            sendListener.onComplete(null);
        }
    }

    private ChatMessage createMessage(String text) {
        ChatMessage message = new ChatMessage();

        if (atName != null && !atName.equals("")) {
            String atId = resolveAtUserId(atName.replaceAll("@", ""));

            message.text = atName + " ";
            if (atId != null) {
                message.pattern = "@"+atId;
            }
            message.content = plainText;

            atName = "";
            plainText = "";
        } else {
            message.content = plainText;
            plainText = "";
        }

        return message;
    }

    /**
     * Strips every "@" and looks the nickname up in ChatRoomManager, returning that bot's name as
     * the id or null when no bot has that nickname.
     */
    private String resolveAtUserId(String input) {
        if (input == null) return null;

        input = input.replaceAll("@", "");
        final ChatBot bot = ChatRoomManager.getInstance().findBotByNickname(input);
        if (bot == null) return null;

        return bot.getName();
    }

    /**
     * Every child gets a fixed size. The bar is 48dp + 36dp = 84dp tall, plus the panel while it
     * is visible. The panel is 240dp, or in plugin or expanded mode the offered height minus
     * 160dp; for example, 800dp offered gives a 640dp panel and a 724dp bar.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int editHeight = ViewLayoutUtils.dpToPx(getContext(), 48);

        ViewUtils.measure(divider, width, ViewUtils.dp(1));
        ViewUtils.measure(actionButton, buttonSize, buttonSize);
        ViewUtils.measure(voiceButton, iconSize, iconSize);
        ViewUtils.measure(pictureButton, iconSize, iconSize);
        ViewUtils.measure(faceButton, iconSize, iconSize);
        ViewUtils.measure(emojiButton, iconSize, iconSize);
        ViewUtils.measure(sendButton, ViewUtils.dp(52), ViewUtils.dp(32));
        // The edit text gets the width minus the 46dp button and 8dp; for example, 360dp wide
        // gives 306dp.
        int innerWidth = width - buttonSize - ViewUtils.dp(8);
        ViewLayoutUtils.measure(editText, innerWidth, ViewLayoutUtils.dpToPx(getContext(), 32));
        ViewUtils.measure(recordView, width, editHeight);

        int height = editHeight + ViewUtils.dp(36);
        if (pluginMode || panelExpanded) {
            int expandHeight = MeasureSpec.getSize(heightMeasureSpec) - ViewUtils.dp(160);
            Logger2.log("tmk:expandHeight:" + expandHeight);
            ViewUtils.measure(expandPanel, width, expandHeight);
        } else {
            ViewUtils.measure(expandPanel, width, ViewUtils.dp(240));
        }
        if (expandPanel.getVisibility() == VISIBLE) height += expandPanel.getMeasuredHeight();

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    /**
     * The record view and divider sit at the top left. The 32dp edit text is centered in a 48dp
     * row, so its top is at 8dp, level with the send button's 8dp top.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewUtils.layout(recordView, 0, 0);
        ViewUtils.layout(divider, 0, 0);

        int editHeight = ViewLayoutUtils.dpToPx(getContext(), 48);
        if (hasUpImage) {
            // The picture button is placed off the left edge here, but the tool row layout below
            // places it again, and that later call sets its final position.
            ViewUtils.layout(pictureButton, 0 - pictureButton.getMeasuredWidth(), (editHeight - pictureButton.getMeasuredHeight()) / 2);
        }

        int innerPadding = smallPadding;
        ViewUtils.layout(editText, innerPadding, (editHeight - editText.getMeasuredHeight()) / 2);
        ViewUtils.layout(actionButton, getMeasuredWidth() - buttonSize, (editHeight - actionButton.getMeasuredHeight()) / 2);
        ViewUtils.layout(sendButton, getMeasuredWidth() - ViewUtils.dp(16) - sendButton.getMeasuredWidth(), ViewUtils.dp(8));

        // the four tool buttons are centered in quarters of the width below the edit text
        int start = getMeasuredWidth() / 4 / 2;
        ViewUtils.layout(voiceButton, start - voiceButton.getMeasuredWidth() / 2, editText.getBottom() + ViewUtils.dp(4));

        start += getMeasuredWidth() / 4;
        ViewUtils.layout(pictureButton, start - pictureButton.getMeasuredWidth() / 2, editText.getBottom() + ViewUtils.dp(4));

        start += getMeasuredWidth() / 4;
        ViewUtils.layout(faceButton, start - faceButton.getMeasuredWidth() / 2, editText.getBottom() + ViewUtils.dp(4));

        start += getMeasuredWidth() / 4;
        ViewUtils.layout(emojiButton, start - emojiButton.getMeasuredWidth() / 2, editText.getBottom() + ViewUtils.dp(4));

        // Bottom-aligned, so with a 240dp panel it starts at 84dp, right under the input rows; a
        // hidden panel is not laid out.
        if (expandPanel.getVisibility() == VISIBLE) ViewUtils.layout(expandPanel, 0, getMeasuredHeight() - expandPanel.getMeasuredHeight());
    }

    /**
     * The right padding is 50dp with the button shown and 16dp without, at the 34dp icon and 8dp
     * padding.
     */
    public void setHasUpImage(boolean upImage) {
        hasUpImage = upImage;

        if (hasUpImage) {
            pictureButton.setVisibility(VISIBLE);
            editText.setPadding(smallPadding, 0, iconSize + smallPadding * 2, 0);
        } else {
            pictureButton.setVisibility(GONE);
            editText.setPadding(smallPadding, 0, smallPadding * 2, 0);
        }
    }

    /**
     * When set, it replaces the built-in image selection path.
     */
    public interface OperationListener {
        void onSelectImage();
    }

    /**
     * Called for the text both before and after a full-width period is replaced.
     */
    public interface TextChangedListener {
        void onTextChanged(CharSequence text);
    }

    public interface AtListener {
    }

    private int animOffset = 0;

    // shrinks animOffset by a fifth every 33 ms until it reaches zero
    private Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 only starts the loop by sending message 1.
                case 0:
                    animHandler.sendEmptyMessage(1);
                    break;
                case 1:
                    // The integer cast truncates, so the offset always reaches zero; for example
                    // 10 goes to 8, 6, 4, 3, 2, 1, 0.
                    animOffset = (int) (animOffset * 4 / 5.0f);
                    ChatBar.this.requestLayout();
                    ChatBar.this.invalidate();

                    if (animOffset > 0) {
                        animHandler.sendEmptyMessageDelayed(1, 33);
                    } else {
                        animOffset = 0;
                    }
                    break;
            }
        }
    };
}
