/*
 * Shows one selectable place row: a location icon at left, the name above the address, and a
 * select indicator at right whose drawable onSelectChanged swaps. A tap calls switchSelect only
 * when the row is not already selected, so tapping can select a row but never deselect it. The row
 * has a fixed height of 62dp, and both text lines share the width left after 48dp on the left and
 * 52dp on the right.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.location;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectBaseRecycleItem;

import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;

public class WaLocationItem extends WaSelectBaseRecycleItem<LocationModel> {

    //标题
    private TextView mTextView;
    //地址
    private TextView mAddressView;
    //左侧图标
    private View mLocationIcon;
    //右侧选择图标
    private View mSelectIcon;

    //item的高度
    private int mHeight;
    //选择图标的尺寸
    private int mSelectIconSize;
    //地址图标的尺寸
    private int mLocationIconSize;

    public WaLocationItem(@NonNull Context context) {
        super(context);
        mHeight = LayoutUtil.dp(62);
        mSelectIconSize = LayoutUtil.dp(20);
        mLocationIconSize = LayoutUtil.dp(24);
        //左侧的图标
        mLocationIcon = new View(context);
        mLocationIcon.setBackgroundResource(R.drawable.wa_image_move_location);
        addView(mLocationIcon);
        //地点的标题
        mTextView = new TextView(context);
        mTextView.setSingleLine();
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setTextSize(16);
        mTextView.setTextColor(0xFF424242);

        addView(mTextView);
        //地点的地址
        mAddressView = new TextView(context);
        mAddressView.setSingleLine();
        mAddressView.setEllipsize(TextUtils.TruncateAt.END);
        mAddressView.setTextSize(12);
        mAddressView.setTextColor(0xFF808080);

        addView(mAddressView);
        //右侧的选择图标
        mSelectIcon = new View(context);
        mSelectIcon.setBackgroundResource(R.drawable.wa_forward_group_select);
        addView(mSelectIcon);

        setOnClickListener(new OnSafeClickListener(true) {
            @Override
            public void onSafeClick(View view) {
                //已经被选中了,不能再点了
                if (mModel.isSelected()) return;
                //切换被选中状态
                switchSelect();
            }
        });
    }

    @Override
    protected void onModelChanged(LocationModel model) {
        super.onModelChanged(model);
        mTextView.setText(model.getName());
        mAddressView.setText(model.getAddress());
    }

    @Override
    protected void onSelectChanged(boolean selected) {
        if (selected) {
            mSelectIcon.setBackgroundResource(R.drawable.wa_forward_group_selected);
        } else {
            mSelectIcon.setBackgroundResource(R.drawable.wa_forward_group_select);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        LayoutUtil.measureExactly(mSelectIcon, mSelectIconSize, mSelectIconSize);
        LayoutUtil.measureExactly(mLocationIcon, mLocationIconSize, mLocationIconSize);
        // At a width of 360dp the text gets 360 - 48 - 52 = 260dp: 48dp matches its left edge in
        // onLayout, and 52dp keeps it clear of the select icon. The height is forced to 22dp.
        mTextView.measure(
                MeasureSpec.makeMeasureSpec(width - LayoutUtil.dp(48) - LayoutUtil.dp(52), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(LayoutUtil.dp(22), MeasureSpec.EXACTLY));
        // Same width as the name, with a 17dp height for the smaller 12sp text.
        mAddressView.measure(
                MeasureSpec.makeMeasureSpec(width - LayoutUtil.dp(48) - LayoutUtil.dp(52), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(LayoutUtil.dp(17), MeasureSpec.EXACTLY));

        // Ignores heightMeasureSpec, so every row is 62dp tall.
        setMeasuredDimension(width, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        //左侧图标
        LayoutUtil.layoutCenterVertical(mLocationIcon, this, LayoutUtil.getDefaultPadding());

        LayoutUtil.layoutAt(mTextView, LayoutUtil.dp(48), LayoutUtil.dp(9));
        // The address starts at 9 + 22 + 4 = 35dp and ends at 52dp, which leaves 10dp of the 62dp
        // row below it.
        LayoutUtil.layoutAt(mAddressView, LayoutUtil.dp(48), mTextView.getBottom() + LayoutUtil.dp(4));
        //右侧选择图标
        LayoutUtil.layoutCenterVertical(mSelectIcon, this, this.getMeasuredWidth()-mSelectIconSize-LayoutUtil.getDefaultPadding());
    }
}
