/*
 * Shows a white bar filled by one centred button that opens ShareManager's share dialog when
 * tapped.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The bar under a chat list that shares what the list shows, through the share dialog.
 */
public class ShareBar extends FrameLayout {

    public ShareBar(Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);
        TextView shareButton = new TextView(context);
        shareButton.setText("分享");
        shareButton.setTextSize(15);
        shareButton.setTextColor(0xFF424242);
        shareButton.setGravity(Gravity.CENTER);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets false and null; nothing about the list is passed from here, so
                // what is shared is decided inside ShareManager.
                ShareManager.getInstance().showShareDialog(false, null);
            }
        });
        addView(shareButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
