/*
 * Builds a vertical stack of combination cards from a list of CardModel, choosing the card class
 * from each model's type string, and keeps the created cards so they can be released later.
 * setOnItemClickListener and setListBridge must be called before setModelList, because each card
 * receives the listener and the bridge only when it is created. Later calls do not reach cards
 * that already exist. clearItems releases and detaches every card. stopMedia and playMedia walk
 * the child views and act on those that implement Playable.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.framework.media.Playable;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.group.combination.WaBasicCombinationCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupSteamCombinationImageCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationAudioCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationMultiImageCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationNewsCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationTextBoardCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationTextCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationTodoCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationVideoCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamNotificationCard;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationActivityCard;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationActivityEditCard;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationVoteCard;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationVoteEditCard;

import java.util.ArrayList;

public class CombinationCardListView<M> extends LinearLayout {

    /**
     * Holds the cards added by setModelList, in the same order as the child views, so that
     * clearItems can release each one before it is dropped.
     */
    private ArrayList<WaBaseRecycleItem> items = new ArrayList<>();

    private WaRecycleView.OnItemClickListener itemClickListener;

    private GroupListBridge listBridge;

    public CombinationCardListView(Context context) {
        super(context);

        setOrientation(VERTICAL);
    }

    /**
     * Replaces the whole content: old cards are cleared first, so a null or empty list leaves the
     * view empty rather than keeping the previous cards.
     */
    public void setModelList(ArrayList<CardModel> models) {
        clearItems();

        if (models == null || models.isEmpty()) {
            return;
        }

        for (CardModel model : models) {
            WaBasicCombinationCard card = null;

            // Each model must have a non-null type, because switching on a null String throws
            // NullPointerException.
            String type = model.getType();
            switch (type) {
                case "text":
                    card = new WaGroupStreamCombinationTextCard(getContext());
                    break;
                case "multi_image":
                    card = new WaGroupStreamCombinationMultiImageCard(getContext());
                    break;
                case "video":
                    card = new WaGroupStreamCombinationVideoCard(getContext());
                    break;
                case "news":
                    card = new WaGroupStreamCombinationNewsCard(getContext());
                    break;
                case "image":
                    card = new WaGroupSteamCombinationImageCard(getContext());
                    break;
                case "audio":
                    card = new WaGroupStreamCombinationAudioCard(getContext());
                    break;
                case "text_board":
                    card = new WaGroupStreamCombinationTextBoardCard(getContext());
                    break;
                case "vote_edit":
                    card = new WaGroupStreamCombinationVoteEditCard(getContext());
                    break;
                case "vote":
                    card = new WaGroupStreamCombinationVoteCard(getContext());
                    break;
                case "activity_edit":
                    card = new WaGroupStreamCombinationActivityEditCard(getContext());
                    break;
                case "activity":
                    card = new WaGroupStreamCombinationActivityCard(getContext());
                    break;
                case "group_notification":
                    card = new WaGroupStreamNotificationCard(getContext());
                    break;
                case "todo":
                    card = new WaGroupStreamCombinationTodoCard(getContext());
                    break;
                // Unknown types leave card null. Such models are skipped, so they are neither
                // shown nor tracked in items.
                default:
                    break;
            }

            if (card == null) continue;

            card.setModel(model);

            // The listener and bridge are captured at this moment, so setting them after this loop
            // has no effect on these cards.
            card.setOnItemClickListener(itemClickListener);

            // The card's own click and long-click handling is switched off, both through its item
            // flags and through the plain View flags.
            card.setItemClickable(false);
            card.setItemLongClickable(false);
            card.setClickable(false);
            card.setLongClickable(false);

            card.setListBridge(listBridge);

            items.add(card);

            // Each card takes the full width and its content height. The vertical orientation set
            // in the constructor stacks them in model order.
            addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Returns the live list held by this view, not a copy, so changes by the caller affect what
     * clearItems releases.
     */
    public ArrayList<WaBaseRecycleItem> getItems() {
        return items;
    }

    /**
     * Each card is released before the references and child views are dropped. After this,
     * getItems is empty and the view has no children.
     */
    public void clearItems() {
        for (WaBaseRecycleItem item : items) {
            item.release();
        }

        items.clear();

        removeAllViews();
    }

    public void setOnItemClickListener(WaRecycleView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Stops every child that is Playable, not just the first.
     */
    public void stopMedia() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            if (view instanceof Playable) {
                ((Playable) view).stop();
            }
        }
    }

    /**
     * Starts only the first Playable child in layout order. The break keeps any later media cards
     * idle.
     */
    public void playMedia() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            if (view instanceof Playable) {
                ((Playable) view).play();

                break;
            }
        }
    }

    /**
     * Only cards built by a later setModelList call receive this bridge.
     */
    public void setListBridge(GroupListBridge listBridge) {
        this.listBridge = listBridge;
    }
}
