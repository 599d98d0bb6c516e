/*
 * Rebuilds its picture cells on every bind from the first card of the post's message, then sizes
 * them by one rule, cellSize, shared by image loading, measure and layout. The sender strip is
 * laid out at the top and the cells fill rows of three below it.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;

import unnamed.LayoutUtil;
import unnamed.MediaManager;

/**
 * Album card of a post with pictures: the sender strip on top and the pictures in a grid of three
 * square cells a row below it (a single picture fills the width). A tap opens the viewer at that
 * picture.
 */
public class WaImagesFlowCard extends WaBaseRecycleItem<RecommendCard> {

    private static final int COLUMNS = 3;
    private final int gap = LayoutUtil.dp(2);

    private final FansMemberView footer;
    private final ArrayList<ImageView> cells = new ArrayList<>();
    /**
     * Read by each cell's tap listener at tap time, so a tap plays the pictures of the currently
     * bound post from that cell's index.
     */
    private FireworksImageModel images;

    public WaImagesFlowCard(Context context, WaRecycleAdapter adapter) {
        super(context);
        footer = new FansMemberView(context);
        addView(footer);
    }

    @Override
    protected void onModelChanged(RecommendCard model) {
        footer.setData(model);
        // Items are recycled, so the previous post's cells are removed before new ones are added.
        for (ImageView cell : cells) {
            removeView(cell);
        }
        cells.clear();
        images = null;

        ChatMessage message = model.message;
        // With no message or no cards the card shows only the sender strip.
        if (message == null || message.cards == null || message.cards.isEmpty()) {
            return;
        }
        // Only the first card is read, and it is cast to CardData.
        CardData card = (CardData) message.cards.get(0);
        images = new FireworksImageModel(card.data);
        for (int i = 0; i < images.getCount(); i++) {
            final int index = i;
            ImageView cell = new ImageView(getContext());
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaManager.getInstance().play(images, index);
                }
            });
            cells.add(cell);
            addView(cell);
        }
        // Images are requested at a size taken from the screen width, which can differ from the
        // size measured later.
        int size = cellSize(LayoutUtil.getScreenWidth());
        for (int i = 0; i < cells.size(); i++) {
            LayoutUtil.loadImage(cells.get(i), images.getUrl(i), size, size, 0);
        }
        requestLayout();
    }

    private int cellSize(int width) {
        // One picture takes the full width; otherwise three cells share it less two gaps, e.g.
        // (1080 - 2 × 6) / 3 = 356 with a 6 px gap.
        return cells.size() == 1 ? width : (width - (COLUMNS - 1) * gap) / COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        footer.measure(widthMeasureSpec, 0);
        int size = cellSize(width);
        for (int i = 0; i < cells.size(); i++) {
            LayoutUtil.measureExactly(cells.get(i), size);
        }
        // Rounds up: 4 pictures need (4 + 2) / 3 = 2 rows, and gaps only go between rows.
        int rows = (cells.size() + COLUMNS - 1) / COLUMNS;
        setMeasuredDimension(width, footer.getMeasuredHeight() + rows * size + Math.max(0, rows - 1) * gap);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.layout(footer, 0, 0);
        int size = cellSize(getMeasuredWidth());
        for (int i = 0; i < cells.size(); i++) {
            // Cell i goes to column i % 3 and row i / 3, e.g. i = 4 lands in column 1, row 1,
            // below the strip.
            LayoutUtil.layout(cells.get(i), (i % COLUMNS) * (size + gap), footer.getBottom() + (i / COLUMNS) * (size + gap));
        }
    }
}
