package cn.fenbedex.talkmoment.danmu;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.group.CardData;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.ugc.UgcPostPage;

/**
 * The danmus of a list of posts: a long press on a post shows its danmus over it.
 */
public class DanmuHost {

    private final ViewGroup container;

    private DanmuHost(ViewGroup container) {
        this.container = container;
    }

    /** The host of the list of posts, or null when the view holds no posts. */
    public static DanmuHost obtain(Context context, View container) {
        return container instanceof ViewGroup ? new DanmuHost((ViewGroup) container) : null;
    }

    /** Shows the danmus of the post at this point of the screen. */
    public void showAt(int rawX, int rawY) {
        Rect rect = new Rect();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof WaGroupStreamCombinationCard && child.getGlobalVisibleRect(rect)
                    && rect.contains(rawX, rawY)) {
                ((WaGroupStreamCombinationCard) child).showDanmus();
                return;
            }
        }
    }

    /** Opens the post page of the card's group, to add to its timeline. */
    public static void addToTimeline(Context context, WaGroupStreamCombinationCard card) {
        CardData model = card.mModel;
        if (model == null || model.recommendData == null || model.recommendData.cardState == null) {
            return;
        }
        FansGroupModel group = model.recommendData.cardState.mFromGroup;
        if (group != null) {
            new UgcPostPage(context, group, false).show(null);
        }
    }
}
