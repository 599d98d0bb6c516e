/*
 * A 48dp white comment bar with a thin top divider, a single-line text field and a send button at
 * its right end, all measured and placed by hand. Typing toggles the send button's colour and
 * clickability. The button and the keyboard's Done action both go through submitText, which hands
 * non-empty text to the CommentSendListener. When that returns true, it empties the field and
 * hides the keyboard, and setTextSendListener must be called before the user can send.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;

import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;

public class CommentInputBar extends FrameLayout {

    private final TextView sendButton;

    private final View divider;
    private final EditText inputField;

    private final GradientDrawable sendBackground;

    private CommentSendListener sendListener;

    private int barHeight;
    private int sidePadding;
    private int sendWidth;
    private int inputHeight;

    public CommentInputBar(@NonNull Context context) {
        super(context);

        setBackgroundColor(0xffffffff);

        barHeight   = LayoutUtil.dp(48);
        sidePadding = LayoutUtil.dp(16);
        sendWidth   = LayoutUtil.dp(52);
        inputHeight = LayoutUtil.dp(32);

        divider = new View(getContext());
        divider.setBackgroundColor(0x19000000);
        addView(divider);

        // Inflated with no parent, so the layout's own size attributes play no part and the size
        // is set in onMeasure.
        inputField = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.search_input, null);
        inputField.setSingleLine();
        inputField.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        inputField.setHintTextColor(0xffa6a6a6);
        inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitText();
                    return true;
                }
                return false;
            }
        });

        inputField.setPadding(sidePadding, 0, sidePadding, 0);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires when the field is cleared after a send, which turns the button back
                // to the disabled look.
                updateSendButtonState(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        inputField.setTextSize(15);
        inputField.setTextColor(0xff424242);
        inputField.setHint("评论一下吧：");
        addView(inputField);

        sendButton = new TextView(getContext());
        sendButton.setTextColor(0xffffffff);
        sendButton.setTextSize(14);
        sendButton.setText("发送");
        sendButton.setGravity(Gravity.CENTER);

        sendBackground = new GradientDrawable();
        sendBackground.setColor(0x19000000);
        sendBackground.setCornerRadius(LayoutUtil.dp(4));
        sendButton.setBackground(sendBackground);

        // Setting a click listener makes the button clickable even before any text is typed; the
        // empty check in submitText covers that case.
        sendButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitText();
            }
        });

        addView(sendButton);
    }

    public void setText(String text) {
        inputField.setText(text);
    }

    private void submitText() {
        String content = inputField.getText().toString();
        if (StringUtils.isEmpty(content)) {
            return;
        }

        // Text is cleared and the keyboard hidden only when the listener reports success, so a
        // failed send leaves the draft in place.
        if (sendListener.send(content)) {
            inputField.setText("");
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    }

    public void setTextSendListener(CommentSendListener listener) {
        this.sendListener = listener;
    }

    private void updateSendButtonState(boolean shouldEnable) {
        if (shouldEnable) {
            sendBackground.setColor(0xff46b5f8);
            sendButton.setClickable(true);
        } else {
            sendBackground.setColor(0x1a000000);
            sendButton.setClickable(false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height is always barHeight, whatever the parent allows.
        setMeasuredDimension(maxWidth, barHeight);

        LayoutUtil.measureExactly(sendButton, sendWidth, inputHeight);
        LayoutUtil.measureExactly(divider, maxWidth, LayoutUtil.dp(1));
        // Field width leaves room for the button plus a trailing sidePadding; on a 360dp-wide bar
        // the field takes 292dp, the button 292–344dp, and 16dp stays free at the right.
        LayoutUtil.measureExactly(inputField, maxWidth - sendWidth - sidePadding, inputHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutAt(divider, 0, 0);
        // Vertical centring gives (48dp − 32dp) / 2, putting both field and button 8dp from the
        // top.
        LayoutUtil.layoutAt(inputField, 0, (getMeasuredHeight() - inputField.getMeasuredHeight()) / 2);
        // Relies on inputField having just been laid out, since its right edge positions the
        // button.
        LayoutUtil.layoutAt(sendButton, inputField.getRight(), (getMeasuredHeight() - sendButton.getMeasuredHeight()) / 2);
    }


    public interface CommentSendListener {
        boolean send(String text);
    }

    public void clearInput() {
        // Clears the text, takes focus and opens the soft keyboard, ready for a fresh comment.
        inputField.performClick();
        inputField.setText("");
        inputField.requestFocus();
        StringUtils.showSoftInput(inputField);
    }

    public void setHint(String text){
        inputField.setHint(text);
    }
}
