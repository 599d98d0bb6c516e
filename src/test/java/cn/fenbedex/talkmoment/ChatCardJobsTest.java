/*
 * Checks how the private chat with the home group's host shows and handles cards, on top of
 * HostChatFixture's chat setup. Incoming messages come from hostSays, either as plain text or as a
 * JSON string whose keys decide the card. Each test waits with AppLauncher.shown for the card's
 * class before acting on its parts. Media that Robolectric cannot drive is set up by hand:
 * ShadowMediaPlayer is given media info for the URLs first, the video's TextureView is handed a
 * surface, and the web card's URL and script are read back from the WebView shadow. Private state
 * is read through ReflectionHelpers.
 */
package cn.fenbedex.talkmoment;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import cn.fenbedex.talkmoment.chat.bar.AudioBarView;
import cn.fenbedex.talkmoment.chat.list.CachedImageView;
import cn.fenbedex.talkmoment.chat.list.ChatListItem;
import cn.fenbedex.talkmoment.chat.list.WaAudioCard;
import cn.fenbedex.talkmoment.chat.list.WaImagesCard;
import cn.fenbedex.talkmoment.chat.list.WaLabChatListView;
import cn.fenbedex.talkmoment.chat.list.WaNewsCard;
import cn.fenbedex.talkmoment.chat.list.WaNotificationCard;
import cn.fenbedex.talkmoment.chat.list.WaRequestCard;
import cn.fenbedex.talkmoment.chat.list.WaTextCard;
import cn.fenbedex.talkmoment.chat.list.WaVideoCard;
import cn.fenbedex.talkmoment.chat.list.WaWebViewCard;
import cn.fenbedex.talkmoment.framework.media.MediaPlayerManager;
import cn.fenbedex.talkmoment.framework.media.VideoPlayerView;
import cn.fenbedex.talkmoment.home.user.profile.UserProfileCardView;
import unnamed.ChatView;
import unnamed.HttpClient;
import unnamed.ImageDetailView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The cards of the private chat with the home group's host: what the host's phone sends (texts,
 * news, notices, images, videos, web videos, voice) as the user reads, opens and plays it, and
 * what the user does with the cards (profiles, copy, selection, a failed upload tried again).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatCardJobsTest extends HostChatFixture {
    @Override
    String phone() {
        // This class's login number, distinct from the other job classes.
        return "13500135003";
    }

    /** Each message of the private chat is one card (the room shows a message's first card). */
    @Test
    public void readsTheHostsMessagesAsTypedCards() throws Exception {
        ChatView chat = openChat();
        hostSays("周末有展");
        AppLauncher.shown(chat, WaTextCard.class, "周末有展");
        // A title and url with no type make a news card.
        hostSays(new JSONObject().put("title", "城市影像展").put("url", "http://social.example/show").toString());
        AppLauncher.shown(chat, WaNewsCard.class, "城市影像展");
        hostSays(new JSONObject().put("type", "notification").put("text", "圈主开启了提醒").toString());
        AppLauncher.shown(chat, WaNotificationCard.class, "圈主开启了提醒");
    }

    @Test
    public void opensAChatImage() throws Exception {
        String url = upload("sunset", 0xFFE07020);
        ChatView chat = openChat();
        // The size is sent with the image. Tapping the card's CachedImageView then opens
        // ImageDetailView.
        hostSays(new JSONObject().put("type", "image").put("src", url).put("width", 64).put("height", 48).toString());
        AppLauncher.find(AppLauncher.shown(chat, WaImagesCard.class), CachedImageView.class).performClick();
        AppLauncher.idleFor(1000);
        assertNotNull(AppLauncher.find(decor, ImageDetailView.class));
    }

    @Test
    public void playsAnInlineVideo() throws Exception {
        String video = System.getProperty(HttpClient.SERVER_PROPERTY) + "/files/clip.mp4";
        // Robolectric's player needs media info registered for a source before it will play it.
        // Here that is a 5000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ChatView chat = openChat();
        hostSays(new JSONObject().put("type", "video").put("source", video)
                .put("cover_img", new JSONObject().put("src", upload("cover", 0xFF303060))).toString());
        VideoPlayerView player = AppLauncher.find(AppLauncher.shown(chat, WaVideoCard.class), VideoPlayerView.class);
        // The screen's surface for the video (Robolectric's drawing makes none).
        TextureView texture = AppLauncher.find(player, TextureView.class);
        // A 320 by 180 surface. Without it, the player has nowhere to draw and the tap would not
        // start playback.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        player.performClick();
        AppLauncher.idleFor(500);
        assertTrue(player.isPlaying());
    }

    @Test
    public void playsAWebVideo() throws Exception {
        String page = System.getProperty(HttpClient.SERVER_PROPERTY) + "/files/page.html";
        ChatView chat = openChat();
        hostSays(new JSONObject().put("type", "web_url").put("webviewUrl", page).put("title", "现场").toString());
        WaWebViewCard card = AppLauncher.shown(chat, WaWebViewCard.class);
        WebView web = AppLauncher.find(card, WebView.class);
        // The card loads the message's webviewUrl into its WebView.
        assertEquals(page, org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
        AppLauncher.find(card, ImageButton.class).performClick();
        // The card's play button runs a script that calls video.play() in the page.
        assertTrue(org.robolectric.Shadows.shadowOf(web).getLastEvaluatedJavascript().contains("video.play()"));
    }

    @Test
    public void playsAVoiceCard() throws Exception {
        String voice = System.getProperty(HttpClient.SERVER_PROPERTY) + "/files/voice.m4a";
        // The registered 3000 ms matches the 3-second duration in the message.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatView chat = openChat();
        hostSays(new JSONObject().put("type", "audio").put("url", voice).put("duration", 3).put("text", "早点休息").toString());
        WaAudioCard card = AppLauncher.shown(chat, WaAudioCard.class);
        // The card's length label comes from the duration field, shown as 3".
        AppLauncher.idleUntil(() -> AppLauncher.showsText(card, "3\""));
        AppLauncher.find(card, AudioBarView.AudioBarContentView.class).performClick();
        AppLauncher.idleFor(500);
        // Whether the voice plays is read from the manager's private engine field and its
        // isPlaying method.
        Object engine = ReflectionHelpers.getField(MediaPlayerManager.getInstance(), "engine");
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(engine, "isPlaying"));
    }

    @Test
    public void opensTheHostsProfileFromTheCard() throws Exception {
        ChatView chat = openChat();
        hostSays("看看我的主页");
        WaTextCard card = AppLauncher.shown(chat, WaTextCard.class);
        card.getAvatar().performClick();
        AppLauncher.idleFor(1000);
        UserProfileCardView profile = AppLauncher.find(decor, UserProfileCardView.class);
        assertNotNull(profile);
        // The profile opened from the avatar is HOST's.
        assertEquals(HOST, (int) ReflectionHelpers.<Integer>getField(profile, "userId"));
    }

    @Test
    public void copiesTheUsersOwnMessage() throws Exception {
        ChatView chat = openChat();
        send(chat, "明天九点集合");
        // The user's own message appears as a WaRequestCard.
        WaRequestCard card = AppLauncher.shown(chat, WaRequestCard.class);
        AppLauncher.findText(card, "明天九点集合").performLongClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("明天九点集合", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A long press on the text copies it to the clipboard and shows the "复制成功" toast.
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    /** Nothing in the chat turns selection on (only the bot room sets its other mode): the test sets it on the list's state. */
    @Test
    public void selectsSeveralCards() throws Exception {
        ChatView chat = openChat();
        hostSays("第一条");
        hostSays(new JSONObject().put("type", "notification").put("text", "提醒").toString());
        WaTextCard card = AppLauncher.shown(chat, WaTextCard.class, "第一条");
        WaNotificationCard notice = AppLauncher.shown(chat, WaNotificationCard.class, "提醒");
        // Setting the list bridge's state shows the cards' check boxes.
        AppLauncher.find(chat, WaLabChatListView.class).mListBridge.setState(1, true);
        AppLauncher.idleFor(500);
        CheckBox box = AppLauncher.find(card, CheckBox.class);
        assertTrue(box.isShown());
        box.performClick();
        // Ticking the box is recorded on the card's model, in its mVisible field.
        assertTrue(((ChatListItem) ReflectionHelpers.getField(card, "mModel")).mVisible);
        // A notice is not a message one selects.
        assertFalse(AppLauncher.find(notice, CheckBox.class).isShown());
    }

    @Test
    public void retriesAFailedImageUpload() throws Exception {
        ChatView chat = openChat();
        // The real server address is saved so it can be put back for the retry.
        String server = System.getProperty(HttpClient.SERVER_PROPERTY);
        // The network fails while the picture uploads.
        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:9");
        // Reuses the chat bar test's lookup for the picture button.
        ChatBarJobsTest.button(chat, R.drawable.ic_chat_image).performClick();
        pickPicture(0xFF4060A0);
        AppLauncher.idleUntil(() -> AppLauncher.showsText(chat, "重新上传"));
        // The address is restored before the retry, so the second upload reaches the test server.
        System.setProperty(HttpClient.SERVER_PROPERTY, server);
        AppLauncher.tapText(chat, "重新上传");
        AppLauncher.idleUntil(() -> !hostReceived.isEmpty());
        assertEquals("pic", hostReceived.get(0).getString("type"));
        // After a successful retry the card no longer offers "重新上传".
        assertFalse(AppLauncher.showsText(chat, "重新上传"));
    }
}
