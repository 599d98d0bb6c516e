/*
 * Drives a lab room chat against the live server, with the logged-in, online user on the app's
 * socket and a second socket client entered in the same room as uid 7. The test builds the lab
 * model and chat view itself and pushes the page. It then sends a picture through the bar's
 * picture button, the picker and the preview, and checks what the other client receives and that
 * the server's acknowledgement numbers the local message. Last, the other client writes into the
 * room and the test waits for that text on screen.
 */
package cn.fenbedex.talkmoment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.lzy.imagepicker.ui.ImagePreviewActivity;

import cn.fenbedex.talkmoment.chat.bar.ChatBar;
import cn.fenbedex.talkmoment.lab.WaLabModel;
import cn.fenbedex.talkmoment.lab.chat.LabChatView;
import io.socket.client.Socket;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A lab room over the live socket, with another member on a second socket.io client. Nothing in
 * the app opens the lab room's screen: the test builds it and pushes it as the app pushes its
 * other pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LabRoomJobsTest {
    /**
     * Used both as the model's id and in the other client's "enter", so both sides are in one
     * room.
     */
    private static final String ROOM = "lab_tea";
    private WaMainActivity main;
    private Socket other;
    /**
     * Socket callbacks add from the client's own thread while the test thread polls, hence a
     * concurrent list.
     */
    private final List<JSONObject> otherReceived = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        AppLauncher.logInOnline(main, "13800002603");
        other = AppLauncher.otherPhoneSocket();
        other.on("message", args -> otherReceived.add((JSONObject) args[0]));
        other.connect();
        // Waits for the connection before entering, so the other member is in the room before any
        // test sends.
        AppLauncher.idleUntil(other::connected);
        other.emit("enter", new JSONObject().put("uid", 7).put("room", ROOM));
    }

    @After
    public void tearDown() {
        if (other != null) {
            other.close();
        }
        AppLauncher.close(main);
    }

    @Test
    public void sendsAPictureAndHearsTheRoom() throws Exception {
        WaLabModel model = new WaLabModel();
        model.mId = ROOM;
        model.mName = "茶话会";
        LabChatView lab = new LabChatView(main, model);
        AppController.getInstance().pushPage(lab, lab.getChatViewCallback());
        // The bar's children are searched only once the page is shown.
        AppLauncher.idleUntil(lab::isShown);

        // The bar's picture button picks a picture for the room; the other member gets it.
        ChatBar bar = AppLauncher.find(lab, ChatBar.class);
        // Picks the visible image button whose drawable came from the chat-image resource; every
        // match is clicked.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ImageView && child.isShown()
                    && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == R.drawable.ic_chat_image) {
                child.performClick();
            }
        }
        Intent selectIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        WaPictureSelectActivity select = AppLauncher.pickPicture(selectIntent, 0xFF8040A0);
        // Lab pictures pass the preview first.
        Intent previewIntent = shadowOf(select).getNextStartedActivityForResult().intent;
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, previewIntent).setup().get();
        AppLauncher.click(preview.getWindow().getDecorView(), "完成(1)");
        shadowOf(select).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        AppLauncher.idleUntil(() -> !otherReceived.isEmpty());
        JSONObject pic = otherReceived.get(0);
        assertEquals("pic", pic.getString("type"));
        // The data is a server file URL, so the picture was uploaded before the message went out.
        assertTrue(pic.getJSONObject("content").getString("data").contains("/files/"));
        assertEquals("userbot_" + UserManager.getInstance().getUserId(), pic.getJSONObject("content").getString("from"));
        // The server's acknowledgement numbers the sent picture.
        long id = pic.getLong("msg_id");
        // Index 0 of the model's messages is the sent picture; it gets the server's id once the
        // acknowledgement arrives.
        AppLauncher.idleUntil(() -> model.getMessage().get(0).mMessageId == id);

        // The other member answers in the room; the screen shows it.
        other.emit("message", new JSONObject().put("uid", 7).put("room", ROOM)
                .put("content", new JSONObject().put("data", "好看的紫色").put("from", "userbot_7"))
                .put("time", System.currentTimeMillis()));
        AppLauncher.idleUntil(() -> AppLauncher.showsText(lab, "好看的紫色"));
    }
}
