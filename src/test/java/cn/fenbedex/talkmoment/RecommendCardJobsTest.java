/*
 * Seeds a post by the host in the home group and one comment on it, then opens the pushed
 * recommendation as a logged-in user. The test taps like and favourite on the card's action bar.
 * It then checks the user's like and favourite lists held by the server, and the like count on the
 * bar.
 */
package cn.fenbedex.talkmoment;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import cn.fenbedex.talkmoment.card_feature.recommend.WaRecommendItem;
import cn.fenbedex.talkmoment.chat.list.WaChatTextCard;
import unnamed.CommentActionBar;
import unnamed.UserManager;

import static org.junit.Assert.assertTrue;

/**
 * A pushed recommendation's card: its action bar's like and favourite, as the user acts on the
 * card the push opened (its comment, picture and share: RecommendJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendCardJobsTest {
    private static final String PHONE = "13500135027";
    private static final int HOST = 100000;
    private static final String HOME_GROUP = "f84058ae62e593bc2a7837f24bcfcaa8";

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        // The post is made before the comment so it takes id 1, the lego_id that the comment and
        // userMarked both name.
        AppLauncher.call("/group/lego/multi/post", new JSONObject().put("uid", HOST)
                .put("groups", new JSONArray().put(HOME_GROUP)).put("R", "今晚看流星雨").toString());
        AppLauncher.call("/arena/room/lego/comment/post", new JSONObject().put("uid", HOST).put("lego_id", 1).put("content", "几点开始").toString());
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    /**
     * Logging in first makes the marks belong to the user whose id userMarked queries; waiting for
     * the comment's card means the room has loaded before the bar is used.
     */
    private WaRecommendItem openCard() throws Exception {
        AppLauncher.logIn(main, PHONE);
        AppLauncher.mainController.newIntent(new Intent().putExtra("push", "流星雨"));
        WaRecommendItem room = AppLauncher.shown(decor, WaRecommendItem.class);
        AppLauncher.shown(room, WaChatTextCard.class, "几点开始");
        return room;
    }

    /**
     * True only when the user's list, named by the path segment list ("like" or "favorite"), holds
     * exactly one session and that session is post 1; a duplicate mark or another post makes it
     * false.
     */
    private static boolean userMarked(String list) throws Exception {
        JSONArray sessions = AppLauncher.call("/like_center/user/" + list + "/list?uid=" + UserManager.getInstance().getUserId(), null)
                .getJSONObject("result").getJSONArray("sessions");
        return sessions.length() == 1 && sessions.getJSONObject(0).getLong("lego_id") == 1;
    }

    @Test
    public void likesAndFavouritesTheCard() throws Exception {
        openCard();
        CommentActionBar bar = AppLauncher.find(decor, CommentActionBar.class);
        AppLauncher.tapText(bar, "点赞");
        AppLauncher.tapText(bar, "收藏");
        // The favourite's success toast is awaited before the server is read, so the checks do not
        // run before that request is answered.
        AppLauncher.idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(userMarked("like"));
        assertTrue(userMarked("favorite"));
        // The label now carries the count 1, from the one like just made.
        assertTrue(AppLauncher.showsText(bar, "点赞 1"));
    }
}
