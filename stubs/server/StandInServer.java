// Stands in for the app's servers on 127.0.0.1: one port serves the HTTP endpoints (Api), the
// uploaded files and a socket.io room server (netty-socketio, Engine.IO v3, the protocol of the
// app's socket.io client) for LabSocket/LabManager. The app reaches it through the setting
// talkmoment.server=http://127.0.0.1:PORT. Standalone: StandInServer [port].
package server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

public final class StandInServer {
    private static final String SOCKET_PATH = "/socket.io";
    private static StandInServer running;

    private final SocketIOServer io;
    private final String base;
    private volatile Api api;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<Integer, Long> appStarts = new HashMap<>();
    /** Message ids go on from the clock, so a restarted server reuses none a client has kept. */
    private long nextMessageId = System.currentTimeMillis();

    private StandInServer(int port) {
        base = "http://127.0.0.1:" + port;
        api = new Api(base);
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // A restarted server can take its port again at once (as the app's socket expects).
        config.getSocketConfig().setReuseAddress(true);
        config.setContext(SOCKET_PATH);
        config.setMaxHttpContentLength(64 << 20);
        config.setMaxFramePayloadLength(1 << 20);
        // A short heartbeat: a phone whose connection was lost notices it within half a minute and comes back.
        config.setPingInterval(10000);
        config.setPingTimeout(20000);
        io = new SocketIOServer(config);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(AUTHORIZE_HANDLER, "standInHttp", new HttpHandler());
            }
        });
        io.addEventListener("register", Object.class, (client, data, ack) -> {
            int uid = json(data).optInt("uid");
            client.set("uid", uid);
            client.joinRoom("user_" + uid);
        });
        io.addEventListener("enter", Object.class, (client, data, ack) -> client.joinRoom(json(data).optString("room")));
        io.addEventListener("exit", Object.class, (client, data, ack) -> client.leaveRoom(json(data).optString("room")));
        io.addEventListener("enter_session", Object.class,
                (client, data, ack) -> client.joinRoom("session_" + json(data).optLong("lego_id")));
        io.addEventListener("exit_session", Object.class,
                (client, data, ack) -> client.leaveRoom("session_" + json(data).optLong("lego_id")));
        io.addEventListener("message", Object.class, (client, data, ack) -> message(client, json(data)));
        io.addEventListener("state", Object.class, (client, data, ack) -> {
            JSONObject state = json(data);
            io.getRoomOperations(state.optString("room")).sendEvent("state", client, map(state));
        });
        io.addEventListener("app_start", Object.class, (client, data, ack) -> appState(json(data).optInt("uid"), true));
        io.addEventListener("app_end", Object.class, (client, data, ack) -> appState(json(data).optInt("uid"), false));
    }

    /** Starts the server on port (0: a free one) and returns its base URL, e.g. http://127.0.0.1:PORT. */
    public static synchronized String start(int port) {
        if (running != null) {
            throw new IllegalStateException("already running");
        }
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        StandInServer server = new StandInServer(port);
        server.io.start();
        running = server;
        return "http://127.0.0.1:" + port;
    }

    /**
     * Forgets all it holds, as a new server on the same port would (the sockets stay connected);
     * returns its base URL, or null when none is running. Quicker than stop and start, whose
     * socket threads take seconds to end.
     */
    public static synchronized String reset() {
        if (running == null) {
            return null;
        }
        synchronized (running) {
            running.api = new Api(running.base);
            running.appStarts.clear();
        }
        return running.base;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.io.stop();
            running = null;
        }
    }

    /** The verification code last sent to phone: the text message a real server would send. */
    public static synchronized String sentCode(String phone) {
        return running == null ? null : running.api.sentCode(phone);
    }

    /**
     * Publishes a new app version for a channel, as the team would on the real server; a test's
     * own call (the app has no route to it). The update check then offers it.
     */
    public static synchronized void publishVersion(String channel, int versionCode, String des, String downloadUrl) {
        running.api.publishVersion(channel, versionCode, des, downloadUrl);
    }

    /** Gives the user beans, as the team would by hand; a test's own call (the app has no route to it). */
    public static synchronized void giveBeans(int uid, int beans) {
        synchronized (running.api) {
            running.api.points.giveBeans(uid, beans);
        }
    }

    /** Prepaid phone credit (yuan) for the user's top-ups; a test's own call (the app has no route to it). */
    public static synchronized void giveCredit(int uid, int yuan) {
        synchronized (running.api) {
            running.api.points.giveCredit(uid, yuan);
        }
    }

    /** Chips of the named prize for the user, as the team would give them by hand; a test's own call (the app has no route to it). */
    public static synchronized void giveChips(int uid, String prize, int count) {
        synchronized (running.api) {
            running.api.points.giveChips(uid, prize, count);
        }
    }

    /** A place the map search finds, as the map's data holds it; a test's own call (the app has no route to it). */
    public static synchronized void addPlace(String name, String address) throws JSONException {
        synchronized (running.api) {
            running.api.places.add(new JSONObject().put("name", name).put("address", address));
        }
    }

    /** Puts the group in a category of the directory, as the team would by hand; a test's own call (the app has no route to it). */
    public static synchronized void putInCategory(String group, String category) throws JSONException {
        synchronized (running.api) {
            running.api.groups.get(group).info.put("category", category);
        }
    }

    /** Leaves the group without a host (a group the team runs), as the team would by hand; a test's own call (the app has no route to it). */
    public static synchronized void dropHost(String group) throws JSONException {
        synchronized (running.api) {
            running.api.groups.get(group).info.put("host_uid", 0);
        }
    }

    /** Whether a phone of the user is online: its socket has registered, so the user's messages reach it. */
    public static synchronized boolean online(int uid) {
        return !running.io.getRoomOperations("user_" + uid).getClients().isEmpty();
    }

    /** A topic of the topic map under the root, as the team would add it by hand; its id. A test's own call (the app has no route to it). */
    public static synchronized int addTopic(String root, String text) throws JSONException {
        synchronized (running.api) {
            return area(Topics.class).add(root, text);
        }
    }

    /** Links the source group as one whose posts the observer group takes in, as the team would by hand; a test's own call. */
    public static synchronized void takeInPosts(String observer, String source) {
        synchronized (running.api) {
            running.api.groups.get(observer).sources.put(source, Api.now() / 1000);
        }
    }

    /** A WeChat official account the account search finds, by name and link; a test's own call (the app has no route to it). */
    public static synchronized void addOfficialAccount(String name, String link) {
        synchronized (running.api) {
            area(OfficialAccounts.class).accounts.put(name, link);
        }
    }

    private static <T> T area(Class<T> type) {
        for (Api.Endpoints area : running.api.areas) {
            if (type.isInstance(area)) {
                return type.cast(area);
            }
        }
        throw new IllegalStateException(type.getSimpleName());
    }

    /** A career the profile offers, its field as its tag; a test's own call (the app has no route to it). */
    public static synchronized long addCareer(String name, String tag) throws JSONException {
        synchronized (running.api) {
            return area(ProfileChoices.class).addCareer(name, tag);
        }
    }

    /** The usage reports the app has sent to a stats path (what the team's dashboards read). */
    public static synchronized List<JSONObject> stats(String path) {
        return running.api.stats(path);
    }

    /** What the user's device last reported about itself (device_info), as the team's tools read it; null when none. */
    public static synchronized JSONObject deviceInfo(int uid) throws JSONException {
        synchronized (running.api) {
            JSONObject user = running.api.users.get(uid);
            return user == null || !user.has("device_info") ? null : new JSONObject(user.getString("device_info"));
        }
    }

    /** The key of the user's newest notification of the type, as the push of it carries it; null when none. */
    public static synchronized String notificationKey(int uid, String type) throws JSONException {
        synchronized (running.api) {
            return running.api.notifications.newestKey(uid, type);
        }
    }

    /** How many requests the path has had since the server was emptied, as its access log tells. */
    public static synchronized int requests(String path) {
        synchronized (running.api) {
            return running.api.requests.getOrDefault(path, 0);
        }
    }

    /** The uploaded files whose content type starts with type, as the team's storage lists them. */
    public static synchronized List<byte[]> files(String type) {
        synchronized (running.api) {
            List<byte[]> found = new ArrayList<>();
            for (Map.Entry<String, String> file : running.api.fileTypes.entrySet()) {
                if (file.getValue().startsWith(type)) {
                    found.add(running.api.files.get(file.getKey()));
                }
            }
            return found;
        }
    }

    public static void main(String[] args) {
        String base = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + base + "; run the app with -Dtalkmoment.server=" + base);
    }

    // ---- socket

    /**
     * A room message: numbered, kept, acknowledged to its sender and delivered to the room; a
     * private room's message also reaches the other member wherever they are, unless blocked, and
     * an expert room's reaches all its members.
     */
    private void message(SocketIOClient client, JSONObject message) throws JSONException {
        String room = message.optString("room");
        JSONObject ack;
        Set<SocketIOClient> to = new LinkedHashSet<>(io.getRoomOperations(room).getClients());
        Api api = this.api;
        synchronized (api) {
            int[] members = Api.privateMembers(room);
            if (members != null) {
                int from = message.optInt("uid");
                int other = members[0] == from ? members[1] : members[0];
                if (api.reaches(from, other)) {
                    to.addAll(io.getRoomOperations("user_" + other).getClients());
                }
            }
            for (int member : api.expertRooms.members(room)) {
                to.addAll(io.getRoomOperations("user_" + member).getClients());
            }
            long time = message.optLong("time");
            if (Rooms.isPostRoom(room)) {
                message = api.rooms.say(message);
                if (message == null) {
                    return;
                }
            } else {
                List<JSONObject> messages = api.roomMessages.computeIfAbsent(room, r -> new ArrayList<>());
                message.put("msg_id", nextMessageId++).put("position", (double) messages.size() + 1)
                        .put("created_at", System.currentTimeMillis())
                        .put("likes", 0).put("like", false);
                messages.add(message);
            }
            ack = new JSONObject().put("time", time).put("msg_id", message.getLong("msg_id"))
                    .put("position", message.getDouble("position"));
        }
        client.sendEvent("message_ack", map(ack));
        to.remove(client);
        for (SocketIOClient other : to) {
            other.sendEvent("message", map(message));
        }
    }

    private synchronized void appState(int uid, boolean start) {
        if (start) {
            appStarts.put(uid, System.currentTimeMillis());
        } else {
            appStarts.remove(uid);
        }
    }

    /** An event's payload as JSON: the app sends JSON objects, and some JSON text. */
    private JSONObject json(Object data) throws Exception {
        if (data instanceof String) {
            return new JSONObject((String) data);
        }
        return new JSONObject(mapper.writeValueAsString(data));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> map(JSONObject json) {
        try {
            return mapper.readValue(json.toString(), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP

    /** Answers every request outside the socket.io path through Api. */
    private final class HttpHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest) || ((FullHttpRequest) msg).uri().startsWith(SOCKET_PATH)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            Api.Reply reply;
            try {
                QueryStringDecoder uri = new QueryStringDecoder(request.uri());
                Map<String, String> query = new HashMap<>();
                for (Map.Entry<String, List<String>> entry : uri.parameters().entrySet()) {
                    query.put(entry.getKey(), entry.getValue().get(0));
                }
                reply = api.handle(request.method().name(), uri.path(), query,
                        ByteBufUtil.getBytes(request.content()), request.headers().get(HttpHeaderNames.CONTENT_TYPE));
            } finally {
                request.release();
            }
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(reply.body));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.type)
                    .setInt(HttpHeaderNames.CONTENT_LENGTH, reply.body.length);
            if (keepAlive) {
                response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                ctx.writeAndFlush(response);
            } else {
                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }
}
