/*
 * A selectable room tile for a list: a background image with the room name centred on it, and a
 * small delete button over its top-right corner. onModelChanged binds a RoomInfo and routes the
 * delete button to onDelete and a tap on the tile to onItemClick, through one listener. A tap
 * first flips the item's own selected flag, which updateStatus turns into background and text
 * colour, then fires the click. The delete button stays hidden until showDelBtn is called.
 */
package cn.fenbedex.talkmoment.chat.chatroom;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.Logger;
import cn.fenbedex.corelib.core.ui.UiUtils;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

public class WaChatRoomChoiceItem extends WaBaseRecycleItem<RoomInfo> {

    public interface ChoiceItemListener {
        void onDelete(RoomInfo model);
        void onItemClick(RoomInfo room);
    }

    /**
     * Sizes in dp, converted to pixels once in the constructor.
     */
    private static final int DEL_BUTTON_SIZE = 14;
    private static final int NAME_HEIGHT = 20;

    private ImageView mBackgroudView;
    private TextView mName;
    private ImageView mDelBtn;

    private ChoiceItemListener mListener;

    /**
     * The item's own selection flag; isSelected, setSelected and performClick read and write this
     * field.
     */
    private boolean mSelected = false;

    private int mDelBtnSize;

    private int mNameHeight;

    public WaChatRoomChoiceItem(Context context) {
        super(context);

        mDelBtnSize = UiUtils.dp2px(context, DEL_BUTTON_SIZE);
        mNameHeight = UiUtils.dp2px(context, NAME_HEIGHT);

        initView(context);

        // Applies the unselected look from the start.
        updateStatus();
    }

    private void initView(Context context) {
        mBackgroudView = new ImageView(context);
        addView(mBackgroudView);

        mName = new TextView(context);
        mName.setTextSize(14);
        mName.setGravity(Gravity.CENTER);
        mName.setPadding(0, 0, 0, 0);
        addView(mName);

        mDelBtn = new ImageView(context);
        mDelBtn.setImageResource(R.drawable.ic_delete);
        mDelBtn.setVisibility(GONE);

        addView(mDelBtn);

        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onModelChanged(RoomInfo model) {
        setTag(model);

        mName.setText(model.getName());

        mDelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Delete reports the model passed to this call, while the tap below reads
                    // mModel from the base class at click time.
                    mListener.onDelete(model);
                }
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(mModel);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is fixed at 57dp whatever the parent allows. The background is half a delete
        // button narrower and shorter so the button can hang over it. With 14dp at density 2 the
        // button is 28px, and the background loses 14px in each direction.
        int height = UiUtils.dp2px(getContext(), 57);

        UiUtils.measure(mBackgroudView, width - mDelBtnSize/2, height - mDelBtnSize/2);
        UiUtils.measure(mName, width - mDelBtnSize/2, mNameHeight);
        UiUtils.measure(mDelBtn, mDelBtnSize, mDelBtnSize);

        Logger.debug("jdoe", "WaChatRoomChoiceItem onMeasure width=" + width + ";height=" + height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The background starts half a button down. The button, laid out at y 0 against the right
        // edge, therefore covers the background's top-right corner by half its size.
        int backT = mDelBtnSize/2;
        UiUtils.layout(mBackgroudView, 0, backT);

        int bgH = mBackgroudView.getMeasuredHeight();
        // Centres the name on the background: with a 100px background and a 40px name at density
        // 2, y = 14 + (100 - 40) / 2 = 44.
        int y = backT + (bgH - mNameHeight)/2;
        UiUtils.layout(mName, 0, y);

        int x = getMeasuredWidth()-mDelBtnSize;
        UiUtils.layout(mDelBtn, x, 0);
    }

    @Override
    public boolean performClick() {
        // The flag toggles before super.performClick, so the onItemClick listener already sees the
        // new state through isSelected.
        mSelected = !mSelected;

        updateStatus();

        return super.performClick();
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;

        updateStatus();
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    public void showDelBtn() {
        mDelBtn.setVisibility(VISIBLE);
    }

    public void hideDelBtn() {
        mDelBtn.setVisibility(GONE);
    }

    public void setOnDelOfficialChatRoomListener(ChoiceItemListener listener) {
        mListener = listener;
    }

    private void updateStatus() {
        if (mSelected) {
            mBackgroudView.setBackgroundResource(R.drawable.list_item_selected_bg);
            mName.setTextColor(Color.WHITE);
        } else {
            mBackgroudView.setBackgroundResource(R.drawable.list_item_normal_bg);
            mName.setTextColor(0xff999999);
        }
    }
}
