package unnamed;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog asking for one line of text: an optional title above an input field, with cancel and
 * action buttons. The caller puts its listener on the action button and reads {@link #getText()}.
 */
public class InputDialog extends DialogBuilder {

    private final TextView titleView;
    private final EditText inputView;

    public InputDialog(Context context) {
        super(context);

        int padding = LayoutUtil.dp(16);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setTextSize(17);
        titleView.setTextColor(0xFF424242);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 0, 0, padding);
        titleView.setVisibility(GONE);
        body.addView(titleView);

        inputView = new EditText(context);
        inputView.setTextSize(15);
        inputView.setTextColor(0xFF424242);
        inputView.setHintTextColor(0xFFA9A9A9);
        inputView.setSingleLine(true);
        body.addView(inputView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(body);
        setShowCancel(true);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    /** Prefills the field, with the cursor at its end. */
    public void setText(String text) {
        inputView.setText(text);
        inputView.setSelection(inputView.getText().length());
    }

    public void setHint(String hint) {
        inputView.setHint(hint);
    }

    /** Sets the field's input type; flags given alone apply to plain text. */
    public void setInputType(int type) {
        if ((type & InputType.TYPE_MASK_CLASS) == 0) {
            type |= InputType.TYPE_CLASS_TEXT;
        }
        inputView.setInputType(type);
    }

    /** The text typed, trimmed. */
    public String getText() {
        return inputView.getText().toString().trim();
    }
}
