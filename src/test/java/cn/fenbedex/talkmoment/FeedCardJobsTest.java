package cn.fenbedex.talkmoment;

import android.content.Intent;
import android.util.Pair;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.card_feature.recommend.WaRecommendItem;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.chat.data.ChatCardData;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.chat.list.ChatListItem;
import cn.fenbedex.talkmoment.chat.list.WaChatBasicCard;
import cn.fenbedex.talkmoment.chat.list.WaChatListChangeTopicView;
import cn.fenbedex.talkmoment.chat.list.WaChatListRecommendGroupView;
import cn.fenbedex.talkmoment.chat.list.WaChatListView;
import cn.fenbedex.talkmoment.chat.list.WaChatTextCard;
import cn.fenbedex.talkmoment.chat.list.WaRequestCard;
import cn.fenbedex.talkmoment.chat.list.WaSmartCommentCard;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaShareUserCard;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The chat cards of a card's room in the recommendation feed, opened from a pushed
 * recommendation: liking a comment message, and the cards the room's list offers besides messages
 * (load more, reply chips, topics, recommended groups). Nothing in the app makes those cards, so
 * each test puts its card in the room's list as the list takes any card.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedCardJobsTest {
    private static final String PHONE = "13500135004";
    private static final int HOST = 100000;
    private static final String HOME_GROUP = "f84058ae62e593bc2a7837f24bcfcaa8";

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        // The home group's host posts, and answers in the post's room.
        AppLauncher.call("/group/lego/multi/post", new JSONObject().put("uid", HOST)
                .put("groups", new JSONArray().put(HOME_GROUP)).put("R", "今晚看流星雨").toString());
        comment("几点开始");
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    private static void comment(String text) throws Exception {
        AppLauncher.call("/arena/room/lego/comment/post", new JSONObject().put("uid", HOST).put("lego_id", 1).put("content", text).toString());
    }

    /** The user logs in and taps a pushed recommendation about the post; its room shows. */
    private WaRecommendItem openRoom() throws Exception {
        AppLauncher.logIn(main, PHONE);
        AppLauncher.mainController.newIntent(new Intent().putExtra("push", "流星雨"));
        WaRecommendItem room = AppLauncher.shown(decor, WaRecommendItem.class);
        AppLauncher.shown(room, WaChatTextCard.class, "几点开始");
        return room;
    }

    /** A card of the type, with its data and what the card reads besides. */
    private static ChatCardData card(String type, String data, Object extra) {
        ChatCardData card = new ChatCardData();
        card.type = type;
        card.data = data;
        card.extraData = extra;
        return card;
    }

    /** What a topic-change card reads: the topics, each named as its own root. */
    private static RecommendCard topics(String... names) {
        RecommendCard topics = new RecommendCard();
        topics.topicTips = new ArrayList<>();
        for (String name : names) {
            topics.topicTips.add(new WaTopicTipModel(name, name));
        }
        return topics;
    }

    /** The card put at the end of the room's list. */
    private static void add(WaRecommendItem room, ChatCardData card) throws Exception {
        AppLauncher.find(room, WaChatListView.class).getAdapter().add(new ChatListItem(card));
        AppLauncher.idleFor(500);
    }

    private static JSONObject roomMessage(int index) throws Exception {
        return AppLauncher.call("/arena/room/history/list/by/position", new JSONObject().put("room", "lego_1")
                .put("uid", UserManager.getInstance().getUserId()).put("sort", 1).put("start_position", 0).toString())
                .getJSONObject("result").getJSONArray("history_list").getJSONObject(index);
    }

    @Test
    public void likesAndUnlikesACommentMessage() throws Exception {
        WaRecommendItem room = openRoom();
        WaChatTextCard card = AppLauncher.shown(room, WaChatTextCard.class, "几点开始");
        View like = AppLauncher.find(card, Class.forName(WaChatBasicCard.class.getName() + "$CommendView").asSubclass(View.class));
        like.performClick();
        AppLauncher.shown(like, android.widget.TextView.class, "1");
        assertTrue(roomMessage(1).getBoolean("like"));
        AppLauncher.idleFor(1000);
        like.performClick();
        AppLauncher.idleUntil(() -> !AppLauncher.showsText(like, "1"));
        assertEquals(0, roomMessage(1).getInt("likes"));
    }

    @Test
    public void actionCardLoadsTheRoomsNewComments() throws Exception {
        WaRecommendItem room = openRoom();
        comment("十点，东边");
        add(room, card("action", "", new Pair<CharSequence, CharSequence>("有新的回复", "点击查看")));
        AppLauncher.tapText(room, "点击查看");
        assertTrue(AppLauncher.showsText(room, "正在加载中..."));
        AppLauncher.shown(room, WaChatTextCard.class, "十点，东边");
    }

    /** The chips show; the one picked goes to the room as the user's message. */
    @Test
    public void smartCommentCardSendsThePickedChip() throws Exception {
        WaRecommendItem room = openRoom();
        add(room, card(WaChatBasicCard.TYPE_SMART_COMMENT, new JSONArray()
                .put(new JSONObject().put("answer", "我也去").put("legoegg_id", 1).toString())
                .put(new JSONObject().put("answer", "在哪看").put("legoegg_id", 2).toString()).toString(), null));
        WaSmartCommentCard card = AppLauncher.shown(room, WaSmartCommentCard.class, "我要回复");
        assertTrue(AppLauncher.showsText(card, "我也去"));
        AppLauncher.tapText(card, "在哪看");
        AppLauncher.idleUntil(() -> {
            try {
                return roomMessage(2).getJSONObject("content").getString("data").contains("在哪看");
            } catch (Exception e) {
                return false;
            }
        });
        AppLauncher.shown(room, WaRequestCard.class, "在哪看");
    }

    @Test
    public void topicChangeCardPicksATopic() throws Exception {
        WaRecommendItem room = openRoom();
        add(room, card(WaChatBasicCard.TYPE_TOPIC_CHANGE, "", topics("天文", "露营")));
        WaChatListChangeTopicView card = AppLauncher.shown(room, WaChatListChangeTopicView.class, "换换口味?");
        AppLauncher.tapText(card, "露营");
        assertEquals("露营", ReflectionHelpers.getField(RecommendManager.getInstance(), "topic"));
    }

    /** A card of fewer topics, put in the place of one of more, shows only its own topics. */
    @Test
    public void topicChangeCardInPlaceOfAnotherShowsOnlyItsTopics() throws Exception {
        WaRecommendItem room = openRoom();
        add(room, card(WaChatBasicCard.TYPE_TOPIC_CHANGE, "", topics("天文", "露营")));
        AppLauncher.shown(room, WaChatListChangeTopicView.class, "露营");
        // The list takes the card's view back and binds it to the new card.
        WaRecycleAdapter<CardModel, ?> list = AppLauncher.find(room, WaChatListView.class).getAdapter();
        list.remove(list.size() - 1);
        add(room, card(WaChatBasicCard.TYPE_TOPIC_CHANGE, "", topics("潜水")));
        WaChatListChangeTopicView card = AppLauncher.shown(room, WaChatListChangeTopicView.class, "潜水");
        assertFalse(AppLauncher.showsText(card, "露营"));
    }

    @Test
    public void recommendedGroupsCardLoadsRelatedGroups() throws Exception {
        int other = AppLauncher.registerOther("860000000000015", "13500135005");
        for (String name : new String[]{"流星观测站", "流星摄影"}) {
            AppLauncher.call("/group/post", new JSONObject().put("founder_uid", other).put("name", name)
                    .put("desc", "一起看流星").put("visibility", "PUBLIC").toString());
        }
        WaRecommendItem room = openRoom();
        // The card starts with the post's own group; its footer asks for groups related to the post's words.
        ChatCardData groups = card(WaChatBasicCard.TYPE_RECOMMEND_GROUP, new JSONArray().put(new JSONObject()
                .put("group", HOME_GROUP).put("name", "聊点").put("desc", "")).toString(), null);
        groups.summary = "流星";
        groups.sortOrder = 1;
        add(room, groups);
        WaChatListRecommendGroupView card = AppLauncher.shown(room, WaChatListRecommendGroupView.class, "为你推荐");
        // The related groups come after it (the list shows as many as fit).
        AppLauncher.shown(card, WaShareUserCard.class, "流星观测站");
    }
}
