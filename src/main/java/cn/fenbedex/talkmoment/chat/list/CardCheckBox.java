/*
 * Empty box view with a checkbox background drawable, hidden until its owner shows it; it holds no
 * children, so layout does nothing.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.R;

import unnamed.LayoutUtil;

public class CardCheckBox extends ViewGroup {
    /**
     * 80 dp in pixels; ChatCardFrame measures this view at this width.
     */
    protected int mCheckBoxWidth = LayoutUtil.dp(80);

    public CardCheckBox(Context context) {
        super(context);
        setBackgroundResource(R.drawable.bg_checkbox_new);
        setVisibility(GONE);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {

    }
}
