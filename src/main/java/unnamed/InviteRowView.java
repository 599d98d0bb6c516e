/*
 * Builds a fixed horizontal row in code: a 24dp icon, a label and a 16dp arrow, vertically centred
 * on white, with horizontal padding only and a 56dp minimum height.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;

/**
 * The "invite friends" row of the message list: an icon, the label and an arrow. Its owner puts
 * the click listener on it.
 */
public class InviteRowView extends LinearLayout {

    public InviteRowView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        int padding = LayoutUtil.getDefaultPadding();
        setPadding(padding, 0, padding, 0);
        setMinimumHeight(LayoutUtil.dp(56));

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.share_share_icon);
        addView(icon, new LayoutParams(LayoutUtil.dp(24), LayoutUtil.dp(24)));

        TextView label = new TextView(context);
        label.setText("邀请好友");
        label.setTextSize(15);
        label.setTextColor(0xFF424242);
        // The left padding keeps the text 12dp from the icon.
        label.setPadding(LayoutUtil.dp(12), 0, 0, 0);
        // Width 0 with weight 1 lets the label take all the space left by the two fixed-size
        // images, which pushes the arrow to the right edge.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.arrow_right_icon);
        addView(arrow, new LayoutParams(LayoutUtil.dp(16), LayoutUtil.dp(16)));
    }
}
