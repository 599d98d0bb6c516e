package cn.fenbedex.talkmoment.home.user;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.group.CardData;

import unnamed.ChatSessionLoader;
import unnamed.HttpClient;

/**
 * Loads the post ("lego") lists of groups and of the user from the server, a page at a time, and
 * turns posts into the items the lists show. Pages are counted from 0, PAGE_SIZE posts each.
 */
public class FansGroupRepository {

    public static final int PAGE_SIZE = 20;

    static final String GROUP_HOST = "https://chatbot.api.groupapp.example";
    static final String LIKE_HOST = "https://chatbot.api.chatapp.example";

    /**
     * A page of posts and the total the server counts, or an error message. Callers override
     * either name of the page method.
     */
    public interface FansGroupDataCallback {
        default void onSuccess(ArrayList<RecommendCard> cards, long total) {
            onDataLoaded(cards, total);
        }

        default void onDataLoaded(ArrayList<RecommendCard> cards, long total) {
            onSuccess(cards, total);
        }

        void onError(String message);
    }

    private static FansGroupRepository instance;

    public static synchronized FansGroupRepository getInstance() {
        if (instance == null) {
            instance = new FansGroupRepository();
        }
        return instance;
    }

    /** A group's posts; source 0 all, 1 newest first, 2 only the owner's. */
    public void loadGroupPosts(String group, int source, long page, FansGroupDataCallback callback) {
        loadPosts(GROUP_HOST + "/group/lego/list?uid=" + AppPrefs.getUid() + "&group=" + group
                + "&source=" + source, page, callback);
    }

    /** A group's essence posts. */
    public void loadSelectedPosts(String group, long page, FansGroupDataCallback callback) {
        loadPosts(GROUP_HOST + "/group/lego/selected/list?uid=" + AppPrefs.getUid() + "&group=" + group, page, callback);
    }

    /** A group's posts waiting for an admin's PICK or DISS; the total is the pending count. */
    public void loadPendingPosts(String group, long page, FansGroupDataCallback callback) {
        loadPosts(GROUP_HOST + "/group/lego/unaudited/list?uid=" + AppPrefs.getUid() + "&group=" + group, page, callback);
    }

    /** The pinned and hot posts shown above a group's list. */
    public void loadHotCards(String group, FansGroupDataCallback callback) {
        loadPosts(GROUP_HOST + "/group/lego/hot/list?uid=" + AppPrefs.getUid() + "&group=" + group, 0, callback);
    }

    /** A group's posts with pictures or videos, for the album. */
    public void loadMembers(String group, long page, FansGroupDataCallback callback) {
        loadPosts(GROUP_HOST + "/group/lego/media/list?uid=" + AppPrefs.getUid() + "&group=" + group, page, callback);
    }

    /** The posts the user wrote. */
    public void loadUserPosts(long page, FansGroupDataCallback callback) {
        loadPosts(GROUP_HOST + "/group/lego/list/by/author?uid=" + AppPrefs.getUid()
                + "&author_uid=" + AppPrefs.getUid(), page, callback);
    }

    /** The posts a user liked. */
    public void loadLikedPosts(int uid, long page, FansGroupDataCallback callback) {
        loadPosts(LIKE_HOST + "/like_center/user/like/list?uid=" + uid, page, callback);
    }

    /** The posts the user keeps as favourites. */
    public void loadFavoritePosts(long page, FansGroupDataCallback callback) {
        loadPosts(LIKE_HOST + "/like_center/user/favorite/list?uid=" + AppPrefs.getUid(), page, callback);
    }

    /** The posts the user commented on. */
    public void loadCommentedPosts(long page, FansGroupDataCallback callback) {
        loadPosts(GROUP_HOST + "/arena/room/lego/comment/list/by/user?uid=" + AppPrefs.getUid(), page, callback);
    }

    /** Fetches one page of a list answering {err_no, result:{sessions, total}}. */
    private void loadPosts(String url, long page, final FansGroupDataCallback callback) {
        url += "&offset=" + page * PAGE_SIZE + "&limit=" + PAGE_SIZE;
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String body) {
                if (e != null || ChatSessionLoader.isErrorResponse(body)) {
                    callback.onError(e != null ? e.getMessage() : "网络错误");
                    return;
                }
                ArrayList<RecommendCard> cards = ChatSessionLoader.hasNoSessions(body)
                        ? new ArrayList<RecommendCard>() : ChatSessionLoader.parseRecommendations(body);
                long total = cards.size();
                try {
                    total = new JSONObject(body).getJSONObject("result").optLong("total", total);
                } catch (Exception ignored) {
                }
                callback.onSuccess(cards, total);
            }
        });
    }

    /** The posts the album can show: those whose first card is a picture, video or web video. */
    public List filterItems(List items) {
        ArrayList<Object> result = new ArrayList<>();
        for (Object item : items) {
            ChatMessage message = item instanceof RecommendCard ? ((RecommendCard) item).message : null;
            if (message == null || message.cards == null || message.cards.isEmpty()) {
                continue;
            }
            Object first = message.cards.get(0);
            String type = first instanceof cn.fenbedex.talkmoment.chat.data.CardData
                    ? ((cn.fenbedex.talkmoment.chat.data.CardData) first).type : null;
            if ("image".equals(type) || "multi_image".equals(type) || "video".equals(type)
                    || "webview".equals(type) || "full_webview".equals(type)) {
                result.add(item);
            }
        }
        return result;
    }

    /** The first cards of the posts (at most max of size) as card models; each keeps its post in mTag. */
    public ArrayList<CardModel> toCardModels(ArrayList<RecommendCard> cards, int size, int max) {
        ArrayList<CardModel> models = new ArrayList<>();
        for (int i = 0; i < Math.min(Math.min(size, max), cards.size()); i++) {
            RecommendCard card = cards.get(i);
            if (card.message == null || card.message.cards == null || card.message.cards.isEmpty()) {
                continue;
            }
            CardModel model = new CardModel((ChatCard) card.message.cards.get(0));
            model.mIndex = i;
            model.mTag = card;
            models.add(model);
        }
        return models;
    }

    /** Redraws the feed item that shows the post, after its state changed. */
    public static void refreshCard(WaRecycleAdapter adapter, RecommendCard card) {
        for (int i = 0; i < adapter.size(); i++) {
            Object item = adapter.get(i);
            if (item instanceof CardData && ((CardData) item).recommendData == card) {
                ((CardData) item).changed = true;
                adapter.updatePosition(i);
            }
        }
    }

    /**
     * The first count posts of the list as the feed's items; a post's recommended groups
     * (jump_groups) and banner follow it as cards of their own.
     */
    public static ArrayList trim(ArrayList list, int count) {
        ArrayList<CardData> items = new ArrayList<>();
        for (int i = 0; i < Math.min(count, list.size()); i++) {
            Object item = list.get(i);
            if (item instanceof CardData) {
                items.add((CardData) item);
            } else if (item instanceof RecommendCard) {
                RecommendCard card = (RecommendCard) item;
                CardData data = new CardData();
                data.recommendData = card;
                data.state = card.cardState;
                data.groupUser = card.fansGroup;
                data.read = card.read;
                data.setTitle(card.title);
                items.add(data);
                // The groups the post points to and its banner follow it as cards of their own.
                if (card.extraArray != null && card.extraArray.length() > 0) {
                    items.add(insert(card, 1, card.extraArray.toString()));
                }
                if (card.extra != null) {
                    items.add(insert(card, 2, card.extra.toString()));
                }
            }
        }
        return items;
    }

    /** A card of the post's stream that is not the post: its view type and the JSON it shows. */
    private static CardData insert(RecommendCard card, int priority, String title) {
        CardData data = new CardData();
        data.recommendData = card;
        data.priority = priority;
        data.setTitle(title);
        return data;
    }
}
