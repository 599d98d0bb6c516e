package cn.fenbedex.talkmoment;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.fenbedex.talkmoment.chat.bar.ChatBar;
import io.socket.client.Socket;
import unnamed.ChatView;
import unnamed.HttpClient;
import unnamed.UserManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The private chat with the home group's host, as the user opens it from the home group's "私聊",
 * with the host on a second socket.io client (the host's phone) in the same room.
 */
abstract class HostChatFixture {
    /** The home group's host, whom "私聊" on the home page writes to. */
    static final int HOST = 100000;

    WaMainActivity main;
    View decor;
    Socket host;
    final List<JSONObject> hostReceived = new CopyOnWriteArrayList<>();
    String room;

    /** The phone the test's user registers with (its own per class, as tests share the server). */
    abstract String phone();

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        // The account the user registers on this phone keeps the phone's uid.
        room = "private_" + HOST + "_" + UserManager.getInstance().getUserId();

        host = AppLauncher.otherPhoneSocket();
        host.on("message", args -> hostReceived.add((JSONObject) args[0]));
        host.connect();
        AppLauncher.idleUntil(host::connected);
        host.emit("register", new JSONObject().put("uid", HOST));
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
        AppLauncher.close(main);
    }

    /** The user logs in and taps the home group's "私聊" (once the phone is online for the user's messages). */
    ChatView openChat() throws Exception {
        AppLauncher.logInOnline(main, phone());
        // The room of the account now logged in (the phone's own uid, once its start-up is answered).
        room = "private_" + HOST + "_" + UserManager.getInstance().getUserId();
        AppLauncher.tapText(decor, "私聊");
        return AppLauncher.find(decor, ChatView.class);
    }

    EditText input(ChatView chat) {
        return AppLauncher.find(AppLauncher.find(chat, ChatBar.class), EditText.class);
    }

    void send(ChatView chat, String text) throws Exception {
        input(chat).setText(text);
        AppLauncher.tapText(chat, "发送");
    }

    /** The host writes in the room from their phone (one card's data, as the chat sends it); the server has it. */
    void hostSays(String data) throws Exception {
        int stored = history().length();
        host.emit("message", new JSONObject().put("uid", HOST).put("room", room)
                .put("content", new JSONObject().put("data", data).put("from", "userbot_" + HOST))
                .put("time", System.currentTimeMillis()));
        AppLauncher.idleUntil(() -> {
            try {
                return history().length() > stored;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        AppLauncher.idleFor(500);
    }

    /** A picture of one colour as PNG bytes. */
    static byte[] picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A picture the host's phone uploads, as its chat does before sending it; its URL. */
    static String upload(String key, int color) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(HttpClient.SERVER_PROPERTY)
                + "/upload?key=" + key).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "image/png");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(picture(color));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("url");
        }
    }

    /** Picks a picture in the picker the chat started, as the user taps it. */
    void pickPicture(int color) throws Exception {
        AppLauncher.pickPicture(shadowOf(main).getNextStartedActivityForResult().intent, color);
    }

    JSONArray history() throws Exception {
        return AppLauncher.call("/arena/room/history/list/by/created_at", new JSONObject().put("room", room)
                .put("uid", UserManager.getInstance().getUserId()).put("limit", 10).toString())
                .getJSONObject("result").getJSONArray("history_list");
    }
}
