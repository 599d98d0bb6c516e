/*
 * Lays out chat-bar views in rows that wrap, and builds those views from a JSON array of message
 * entries. setDataFromJson and setDataFromArray parse and clean the entries, setItems sorts them
 * and limits how many of each kind are kept, and addItemViews creates one image or text bar for
 * each kept message in list order. onMeasure records one ItemPosition for each child in the same
 * order, and onLayout places child k at positions[k]. Layout therefore depends on a measure pass
 * over the current children.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.bar.ChatBarItem;
import cn.fenbedex.talkmoment.chat.bar.ChatMessage;
import cn.fenbedex.talkmoment.chat.bar.ImageChatBar;
import cn.fenbedex.talkmoment.chat.bar.TextChatBar;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LayoutUtil;

public class TopicFlowLayout extends FrameLayout {
    /**
     * Horizontal gap between items and before the first item in each row; the vertical gap sits
     * above each row and below the last one.
     */
    private int itemSpacingH = LayoutUtil.getDimension(R.dimen.space_2);
    private int itemSpacingV = LayoutUtil.getDimension(R.dimen.topic_flow_spacing_v);
    private ArrayList<ChatMessage> items;
    private ArrayList<ItemPosition> positions;

    /**
     * Click listener handed to every bar this view creates.
     */
    private ChatBarItem.OnItemClickListener barContext;

    public TopicFlowLayout(@NonNull Context context, ChatBarItem.OnItemClickListener context1) {
        super(context);
        barContext = context1;
        items = new ArrayList<>();
        positions = new ArrayList<>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int top = itemSpacingV;
        int left = itemSpacingH;
        int remainingWidth = width - left;
        int minorHeight = 0;
        ItemPosition position;
        positions.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, 0);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            position = new ItemPosition();
            // An image bar always starts a new row, even when the current row still has room.
            if (child instanceof ImageChatBar) {
                left = itemSpacingH;
                top += minorHeight + itemSpacingV;
                minorHeight = 0;
                remainingWidth = width - left;
            }
            // A child fits only when it is strictly narrower than the remaining width. Example:
            // with width 300 and gap 10, the row starts at left 10 with 290 left. A 120-wide child
            // goes at 10, leaving 160 with left at 140. A 150-wide child fits at 140, leaving 0,
            // so the next child wraps.
            if (remainingWidth > childWidth) {

                position.left = left;
                position.top = top;
                remainingWidth -= childWidth + itemSpacingH;
                left += childWidth + itemSpacingH;
                minorHeight = Math.max(minorHeight, childHeight);
            } else {
                // A child that does not fit starts a new row. It is measured again against the row
                // width minus one gap, and it alone sets the new row's height.
                left = itemSpacingH;
                top += minorHeight + itemSpacingV;
                remainingWidth = width - left;
                LayoutUtil.measure(child, remainingWidth - itemSpacingH, 0);
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
                position.left = left;
                position.top = top;
                remainingWidth -= childWidth + itemSpacingH;
                left += childWidth + itemSpacingH;
                minorHeight = Math.max(0, childHeight);
            }
            positions.add(position);
        }

        // The height is the last row's top, plus the tallest child in that row, plus the bottom
        // gap.
        setMeasuredDimension(width, top + minorHeight + itemSpacingV);
    }


    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        // Expects positions to hold one entry per child, filled by the most recent measure.
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            LayoutUtil.layout(child, positions.get(k).left, positions.get(k).top);
        }
    }

    /**
     * Invalid JSON is logged, and the current items stay as they are.
     */
    public void setDataFromJson(String json) {
        try {
            setDataFromArray(new JSONArray(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDataFromArray(JSONArray array) {
        // A null array clears the view.
        if (array == null) {
            clearItems();
            return;
        }

        ArrayList<ChatMessage> list = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            // Each entry is handled on its own; a JSONException drops only that entry, and the
            // loop goes on.
            try {
                String json_str = array.getString(i);

                if(ObjectUtils.isEmpty(json_str)){
                    continue;
                }

                // Only entries that contain '||' somewhere are parsed and rewritten; all other
                // entries go to ChatMessage as raw strings.
                int index = json_str.indexOf("||");

                if(index != -1) {

                    JSONObject obj = new JSONObject(json_str);

                    String answer = obj.getString("answer");

                    index = answer.indexOf("||");

                    // Keep the text after the first "||" in the answer, or all of it if it has none.
                    // Entries whose remaining answer has no text are dropped.
                    String answer_str = index == -1 ? answer : answer.substring(index + "||".length());

                    /**
                     * 过滤答案为空的内容
                     */
                    if(!ObjectUtils.hasText(answer_str)){
                        continue;
                    }else{
                        obj.put("answer", answer_str);
                    }

                    // The cleaned object is serialised again, so ChatMessage receives the stripped
                    // answer.
                    json_str = obj.toString();
                }

                list.add(new ChatMessage(json_str));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // When no entry survives, the view is cleared rather than left showing the old items.
        if(list.isEmpty()){
            clearItems();
        }else{
            setItems(list);
        }
    }

    public void setItems(ArrayList<ChatMessage> array) {
        // Sorts the caller's list in place by ChatMessage's natural order before the limits are
        // applied, so the earliest items of each kind in that order are kept.
        Collections.sort(array);

        clearItems();

        int countText = 0;
        int countImage = 0;
        int countGuess = 0;

        ArrayList<ChatMessage> realArray = new ArrayList<>();

        // Keeps at most four image items (kind 2), four normal text items and three of the rest.
        // Each counter is checked before it is incremented, so a fifth image finds 4 > 3 and is
        // skipped.
        for (ChatMessage m : array) {
            if (2 == m.kind) {
                if(countImage > 3) continue;
                countImage++;
            } else if (m.normal) {
                if(countText > 3) continue;
                countText++;
            } else {
                if(countGuess > 2) continue;
                countGuess++;
            }

            realArray.add(m);
        }

        // Items are appended after clearItems, so they hold only the messages kept in this call.
        items.addAll(realArray);
        addItemViews(realArray);
    }

    public void clearItems() {
        removeAllViews();
        items.clear();
    }

    private void addItemViews(ArrayList<ChatMessage> array) {
        // Marks only the last message as pinned and clears the flag on the others, which changes
        // the model objects themselves.
        int position = 0;
        for (ChatMessage m : array) {
            position++;
            if (position == array.size()) {
                m.pinned = true;
            } else {
                m.pinned = false;
            }

            // Kind 2 becomes an image bar and every other kind a text bar; they are added in list
            // order, matching the order of positions.
            if (2 == m.kind) {
                ImageChatBar imageChatItem = new ImageChatBar(getContext(), barContext);
                imageChatItem.setModel(m);
                addView(imageChatItem);
            }else{
                TextChatBar textChatItem = new TextChatBar(getContext(), barContext);
                textChatItem.setModel(m);
                addView(textChatItem);
            }
        }
    }

    /**
     * Top-left offset of one child, computed in onMeasure.
     */
    private class ItemPosition {
        int left, top;
    }

}
