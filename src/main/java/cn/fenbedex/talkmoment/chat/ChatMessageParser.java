/*
 * Turns raw chat message strings into typed card entries (ChatCardInfo), and adds sender or
 * recipient fields to message JSON. Content is split on "||", and each part goes to
 * parseSingleMessage, which tries an ordered list of CardParser instances and takes the first
 * whose matchesType accepts the part, falling back to the text parser. parseMessageList then
 * reshapes the result: runs of images become one multi_image card, only the first video is kept,
 * and news images get an extra image card. getPlainText, getFirstMediaSource, mergeNewsAndImages
 * and isSameMessageContent all build on that list. wrapWithSender, attachSender and
 * attachRecipient write "from", "avatar" or "to" fields into JSON data, wrapping non-JSON text as
 * {"text": ...} first. The only shared mutable state is the static colorIndex behind
 * nextThemeColor.
 */
package cn.fenbedex.talkmoment.chat;

import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.activity.vote.WaVoteModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomManager;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.home.user.ugc.WaTodoListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringUtils;

public class ChatMessageParser {
    public static int[] chatColors = new int[]{
            -303774, -219479, -73246, -33536, -18317, -6192, -12336127, -6758796, -2296624,
            -13780314, -7546418, -2559250, -10640641, -5845761, -1970433, -8886273, -5331715, -1777410, -8680804,
            -4735031, -1578515
    };
    /**
     * Public, static and mutable: nextThemeColor both reads and advances it, so any other writer
     * shifts which color comes next.
     */
    public static int colorIndex = 0;
    public static int[] bubbleColors = new int[]{
            -23001, -12860929, -39385, -13771901, -9538817
    };

    /**
     * The palette nextThemeColor cycles through; its length sets where the index wraps back to 0.
     */
    public static int[] themeColors = new int[]{
            -219479, -18317, -6758796, -5845761, -5331715
    };

    /**
     * Advances the index before reading it, so from the initial 0 the first call returns
     * themeColors[1]; with five entries, successive calls use indices 1, 2, 3, 4, 0, 1 and so on.
     */
    public static int nextThemeColor() {
        int next = colorIndex + 1;
        if (next >= themeColors.length) {
            next = 0;
        }
        colorIndex = next;
        return themeColors[colorIndex];
    }

    /**
     * Builds a preview string for a message, from its content or its cards depending on the index.
     */
    public static String extractSummary(ChatMessage msg) {
        String newStr = "";
        // A message with index 0 returns its raw content at once, without looking at its cards, so
        // it can return null or text even when cards exist.
        if (msg.index == 0) {
            return msg.content;
        }
        if (msg.cards == null || msg.cards.isEmpty()) {
            return null;
        }
        // Non-null card summaries are joined with no separator; if every summary is null the
        // result is an empty string, not null.
        for (ChatCard card : msg.cards) {
            if (card.getSummary() != null) {
                newStr = newStr + card.getSummary();
            }
        }
        return newStr;
    }

    //将图片合并进无图的图文消息
    public static ArrayList<ChatCardInfo> mergeNewsAndImages(String content) {
        ArrayList<ChatCardInfo> data = parseMessageList(content, "", true);
        ChatCardInfo lastNews = null;
        ChatCardInfo lastPic = null;
        for (ChatCardInfo chat : data) {
            if ("news".equals(chat.key)) {
                AudioDataModel news = (AudioDataModel) chat.payload;
                if (news.images.getCount() == 0) {
                    lastNews = chat;
                }
            } else if ("image".equals(chat.key)) {
                lastPic = chat;
            } else if ("multi_image".equals(chat.key)) {
                lastPic = chat;
            }
        }
        if (lastNews == null) {
            return data;
        }
        if (lastPic == null) {
            return data;
        }
        AudioDataModel news = (AudioDataModel) lastNews.payload;
        // The picture card's FireworksImageModel is merged into the news images, so those images
        // now live inside the news model.
        news.images.merge((FireworksImageModel) lastPic.payload);
        // value is rebuilt from the model so the string form carries the merged images.
        lastNews.value = news.toString();
        // Dropping the picture card keeps its images from appearing twice, once in the news and
        // once on their own.
        data.remove(lastPic);
        return data;
    }

    /**
     * Default entry point with no merge flag set: a news card that has images gets an extra image
     * card after it.
     */
    public static ArrayList<ChatCardInfo> parseMessages(String content, String id) {
        return parseMessageList(content, id, false);
    }

    /**
     * Returns an empty list, never null, for null content. Otherwise each part is parsed and then
     * regrouped around images, videos and news, in the order the parts appear.
     */
    public static ArrayList<ChatCardInfo> parseMessageList(String content, String id, boolean ignoreNewsImgMerge) {
        ArrayList<ChatCardInfo> messages = new ArrayList<ChatCardInfo>();
        if (content == null) {
            return messages;
        }
        // The pipes are escaped because an unescaped "||" would be an alternation of empty
        // patterns and split between every character; "a||||b" gives "a", "", "b", and the empty
        // middle part is skipped below.
        String[] parts = content.split("\\|\\|");
        // Happens when every piece is empty, e.g. content "||", because split drops trailing empty
        // strings.
        if (parts.length == 0) {
            return messages;
        }
        // lastPic holds an image run that has not been added yet. lastText is the summary of the
        // latest text part and is never cleared, so it may come from any earlier part. videoFound
        // limits the output to the first video.
        ChatCardInfo lastPic = null;
        String lastText = null;
        boolean videoFound = false;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (ObjectUtils.isEmpty(part)) {
                continue;
            }
            //解析单条消息
            ChatCardInfo chat = parseSingleMessage(part, id);
            if ("text".equals(chat.key)) {
                lastText = chat.summary;
            }
            // Example: parts text "A", image1, image2, text "B" give text A, then one multi_image
            // card holding image1 and image2 with description "A", then text B.
            if ("image".equals(chat.key)) {
                if (lastPic == null) {
                    FireworksImageModel imgData = (FireworksImageModel) chat.payload;

                    // Only the first image of a run takes the latest text as its description;
                    // value is re-serialized so the string form includes it.
                    if (lastText != null) {
                        imgData.setDescription(lastText);
                        chat.value = chat.payload.toString();
                    }
                    lastPic = chat;
                } else {
                    // Later images are merged into the first image's model, and the card is
                    // relabelled multi_image; the later image's own card is dropped.
                    FireworksImageModel imgData = (FireworksImageModel) lastPic.payload;
                    FireworksImageModel tmpData = (FireworksImageModel) chat.payload;
                    imgData.merge(tmpData);
                    lastPic.value = imgData.toString();
                    lastPic.key = "multi_image";
                }
                // Images are not added here; the run is added when a non-image part arrives or
                // after the loop ends.
                continue;
            }
            // Any non-image part, including a card already keyed multi_image by its parser, closes
            // the pending image run first, so the run keeps its place before this part.
            if (lastPic != null) {
                messages.add(lastPic);
                lastPic = null;
            }
            if ("video".equals(chat.key)) {
                // A second or later video is skipped entirely and does not appear in the output.
                if (videoFound) {
                    continue;
                }
                FireworksWebViewModel webData = (FireworksWebViewModel) chat.payload;
                if (!ObjectUtils.isEmpty(webData.mTitle)) {
                    // A titled video gets a separate text card carrying the title, placed just
                    // before the video card.
                    ChatCardInfo textChat = new ChatCardInfo();
                    textChat.value = webData.mTitle;
                    textChat.key = "text";
                    // The inserted card's createdAt is one less than the video's, so its time also
                    // puts it before the video.
                    textChat.createdAt = chat.createdAt - 1;
                    textChat.summary = webData.mTitle;
                    messages.add(textChat);
                } else if (!StringUtils.isEmpty(lastText)) {
                    // An untitled video borrows the latest text as its title instead, and value is
                    // rebuilt to include it.
                    webData.mTitle = lastText;
                    chat.value = webData.toString();
                }
                videoFound = true;
            }
            ChatCardInfo attached = null;
            // Skipped when the flag is set, as in mergeNewsAndImages, which needs news cards
            // intact.
            if (!ignoreNewsImgMerge && "news".equals(chat.key)) {
                //图文消息,将图片部分从图文消息中拆出来
                AudioDataModel news = (AudioDataModel) chat.payload;

                try {
                    if (news.images.getCount() > 0) {
                        // The news card itself is still added unchanged; the new card only carries
                        // a serialized copy of its image set.
                        attached = new ChatCardInfo();
                        attached.value = news.images.toString();
                        attached.key = "image";
                        // createdAt one above the news card's, and the fixed image summary, place
                        // it right after the news card.
                        attached.createdAt = chat.createdAt + 1;
                        attached.summary = "[图片]";
                    }
                } catch (NullPointerException npe) {
                    attached = null;
                }
            }
            messages.add(chat);
            if (attached != null) {
                messages.add(attached);
            }
        }
        // An image run at the very end has no following part to close it, so it is added here.
        if (lastPic != null) {
            messages.add(lastPic);
        }
        return messages;
    }

    /**
     * Joins non-empty summaries, each followed by a space: "hi" and "[图片]" give "hi [图片] ".
     * Returns null only when no card was parsed; if every summary is empty the result is "", which
     * isEmptyText counts as not empty.
     */
    public static String getPlainText(String content) {
        ArrayList<ChatCardInfo> chats = parseMessages(content, "");
        if (chats == null || chats.isEmpty()) {
            return null;
        }
        String text = "";
        for (int i = 0; i < chats.size(); i++) {
            String content1 = chats.get(i).summary;
            if (StringUtils.isEmpty(content1)) {
                continue;
            }
            text = text + content1 + " ";
        }
        return text;
    }

    //获取内容中第一个图片URL或视频预览图
    public static String getFirstMediaSource(String content) {
        ArrayList<ChatCardInfo> data = parseMessages(content, "");
        if (data == null || data.isEmpty()) {
            return null;
        }
        for (int i = 0; i < data.size(); i++) {
            ChatCardInfo chat = data.get(i);
            if ("image".equals(chat.key)
                    || "multi_image".equals(chat.key)) {
                // An entry whose payload is not a FireworksImageModel is passed over even when its
                // key says image.
                if (chat.payload instanceof FireworksImageModel) {
                    FireworksImageModel img = (FireworksImageModel) chat.payload;
                    String src = img.getSource(0);
                    if (!StringUtils.isEmpty(src)) {
                        return src;
                    }
                }
            } else if ("video".equals(chat.key)) {
                // The cover is read from the video card's serialized value, not from its payload.
                String src = parseCoverImage(chat.value);
                if (!StringUtils.isEmpty(src)) {
                    return src;
                }
            }
        }
        return null;
    }

    /**
     * Reads "cover_img" from JSON, accepting either an object with a src or source field, or a
     * plain string.
     */
    public static String parseCoverImage(String content) {
        String src = null;
        try {
            JSONObject json = new JSONObject(content);
            JSONObject img = json.optJSONObject("cover_img");
            // optString gives "" for a missing key, so an object with neither src nor source
            // yields "", not null.
            if (img != null) {
                src = img.optString("src");
                if (StringUtils.isEmpty(src)) {
                    src = img.optString("source");
                }
            } else {
                // A missing cover_img key yields null through the explicit default.
                src = json.optString("cover_img", null);
            }
        } catch (JSONException e) {
            // Invalid JSON is logged and the method returns null.
            e.printStackTrace();
        }
        return src;
    }

    /**
     * Builds a fresh list of parsers on every call and returns the first match's card; list order
     * decides between parsers that would both accept a part.
     */
    public static ChatCardInfo parseSingleMessage(String value, String id) {

        ArrayList<CardParser> parserList = new ArrayList<CardParser>();
        CardParser textParser = null;

        textParser = createTextHandler();
        parserList.add(createTextBoardHandler());
        parserList.add(createNotificationHandler());
        // The text matcher accepts anything not starting with "{", so only text_board and
        // notification can claim such a part ahead of it, and every later parser sees only
        // "{"-prefixed input.
        parserList.add(textParser);

        parserList.add(createVideoHandler());
        parserList.add(createAudioHandler());
        parserList.add(createWebViewHandler());
        parserList.add(createNewsHandler());
        parserList.add(createImageHandler());
        parserList.add(createMultiImageHandler());
        parserList.add(createGiftHandler());
        parserList.add(createAnswerHandler());
        parserList.add(createGroupNotificationHandler());
        parserList.add(createActivityEditHandler());
        parserList.add(createActivityHandler());
        parserList.add(createVoteEditHandler());
        parserList.add(createVoteHandler());
        parserList.add(createTodoHandler());

        for (CardParser parser : parserList) {
            // First match wins. Some matchers also store the model they parsed in cachedModel when
            // they accept.
            if (parser.matchesType(value, id)) {
                return parser.createInfo(value);
            }
        }
        // A "{" part that no matcher accepts, such as malformed JSON or an unknown type, still
        // becomes a text card.
        return textParser.createInfo(value);
    }

    /**
     * Wraps non-JSON content as {"text": content}, adds the bot avatar when ChatRoomManager knows
     * the id, and sets "from".
     */
    public static String wrapWithSender(String content, String id) {
        try {
            JSONObject json;
            if (StringUtils.isJson(content)) {
                json = new JSONObject(content);
            } else {
                json = new JSONObject();
                json.put("text", content);
            }
            ChatBot bot = ChatRoomManager.getInstance().getBot(id);
            if (bot != null) {
                json.put("avatar", bot.getAvatar());
            }
            json.put("from", id);
            // content is replaced only after every put succeeds, so on any exception the original
            // string comes back unchanged.
            content = json.toString();
        } catch (Exception ignored) {
        }
        return content;
    }

    /**
     * Stamps the session id as sender; does nothing when there are no cards or no session id.
     */
    public static void attachSender(ChatMessage message) {
        if (message.cards == null || message.cards.isEmpty()) {
            return;
        }
        String id = message.sessionId;
        if (id == null) {
            return;
        }
        // Only the first card gets the sender; later cards keep their data as is.
        ChatCard segment = message.cards.get(0);
        attachSenderToSegment(segment, id);
    }

    /**
     * Writes "from" into a card's JSON data, wrapping plain text as {"text": ...} first.
     */
    public static void attachSenderToSegment(ChatCard segment, String id) {
        try {
            JSONObject json = new JSONObject();
            if (ObjectUtils.isJson(segment.getData())) {
                json = new JSONObject(segment.getData());
            } else {
                json.put("text", segment.getData());
            }
            json.put("from", id);
            // setData runs only after parsing and the put succeed; on a JSONException the segment
            // keeps its old data.
            segment.setData(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static CardParser createTextHandler() {
        CardParser textParser = new CardParser("text") {
            @Override
            boolean matchesType(String value, String id) {
                // "hello" and " {...}" (with a leading space) match; "{\"text\":\"x\"}" does not,
                // and is left to the JSON matchers or the final fallback.
                return value.indexOf("{") != 0;
            }

            @Override
            public String normalize(String content) {
                if (ObjectUtils.isJson(content)) {
                    return content;
                }
                JSONObject newJson = new JSONObject();
                try {
                    newJson.put("text", content);
                    return newJson.toString();
                } catch (JSONException e) {
                    return super.normalize(content);
                }
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                AudioDataModel model = (AudioDataModel) data.payload;
                if (model == null) {
                    try {
                        JSONObject json = new JSONObject(data.value);
                        return json.getString("text");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return data.value;
                }
                return model.text;
            }
        };
        return textParser;
    }

    private static CardParser createVideoHandler() {
        CardParser videoParser = new CardParser("video") {

            @Override
            boolean matchesType(String value, String id) {
                // Accepts when type is "video", or when type is "web_url" and source is non-empty;
                // "web_url" with an empty source is rejected.
                FireworksWebViewModel webViewData = parseWebViewModel(value);
                if (ObjectUtils.isEmpty(webViewData.mSource) || !"web_url".equals(webViewData.mType)) {
                    if (!"video".equals(webViewData.mType)) {
                        return false;
                    }
                }
                // The parsed model is kept in cachedModel.
                cachedModel = webViewData;
                return true;
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                FireworksWebViewModel viewData = (FireworksWebViewModel) data.payload;
                // Summary is the video prefix plus the title, or the bare prefix when there is no
                // title.
                if (!StringUtils.isEmpty(viewData.mTitle)) {
                    return "[视频]" + viewData.mTitle;
                }
                return "[视频]";
            }
        };
        return videoParser;
    }

    private static CardParser createAudioHandler() {
        CardParser audioParser = new CardParser("audio") {

            @Override
            boolean matchesType(String value, String id) {
                try {
                    JSONObject json = new JSONObject(value);
                    // Any JSON object is read as an AudioDataModel; only a type of "audio" is
                    // accepted.
                    AudioDataModel model = new AudioDataModel(json);
                    if ("audio".equals(model.type)) {
                        cachedModel = model;
                        return true;
                    }
                } catch (JSONException ignored) {
                }
                return false;
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                AudioDataModel model = (AudioDataModel) data.payload;
                // The summary is the audio prefix plus the model title.
                return "[语音]" + model.title;
            }
        };
        return audioParser;
    }

    private static CardParser createTextBoardHandler() {
        CardParser boardParser = new CardParser("text_board") {
            @Override
            boolean matchesType(String value, String id) {
                try {
                    JSONObject json = new JSONObject(value);
                    // opt returns the raw value, so only a string "text_board" matches; a missing
                    // type gives null and fails.
                    Object type = json.opt("type");
                    if ("text_board".equals(type)) {
                        return true;
                    }
                } catch (JSONException e) {
                }
                return false;
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                // Summary is the JSON "text" field, or the raw value if that field is missing or
                // the value is not JSON.
                try {
                    JSONObject json = new JSONObject(data.value);
                    return json.getString("text");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return data.value;
            }
        };
        return boardParser;
    }

    private static CardParser createWebViewHandler() {
        CardParser webviewParser = new CardParser("webview") {
            @Override
            boolean matchesType(String value, String id) {
                // Reached only for parts the earlier matchers declined, so a part that qualifies
                // as video never becomes webview.
                FireworksWebViewModel webViewData = parseWebViewModel(value);
                // Any part whose model has a non-empty web view URL matches, whatever its type.
                if (ObjectUtils.isEmpty(webViewData.mWebViewUrl)) {
                    return false;
                }
                cachedModel = webViewData;
                return true;
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                FireworksWebViewModel webViewData = (FireworksWebViewModel) data.payload;
                // Falls back to the video title only when the title is null; an empty title is
                // still returned.
                return webViewData.mTitle != null ? webViewData.mTitle : webViewData.mVideoTitle;
            }
        };
        return webviewParser;
    }

    /**
     * Never returns null: unparseable input yields an empty model, so callers read its fields
     * without a null check.
     */
    private static FireworksWebViewModel parseWebViewModel(String value) {
        FireworksWebViewModel webViewData = JsonMapper.fromJson(FireworksWebViewModel.class, value);
        if (webViewData == null) {
            webViewData = new FireworksWebViewModel();
        }
        return webViewData;
    }

    private static CardParser createNewsHandler() {
        CardParser webviewParser = new CardParser("news") {
            @Override
            boolean matchesType(String value, String id) {
                try {
                    JSONObject object = new JSONObject(value);
                    // The title must be present and non-empty; an empty or absent title, or
                    // non-JSON input, gives false.
                    if (object.has("title") && !ObjectUtils.isEmpty(object.getString("title"))) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                AudioDataModel model = (AudioDataModel) data.payload;
                return model.title;
            }
        };
        return webviewParser;
    }

    private static CardParser createImageHandler() {
        CardParser imageParser = new CardParser("image") {
            @Override
            boolean matchesType(String value, String id) {
                try {
                    JSONObject json = new JSONObject(value);
                    // Three ways to match: type "image", exactly one image in the parsed model, or
                    // non-empty src, width and height at the top level.
                    if (json.optString("type", "").equals("image")) {
                        return true;
                    }
                    FireworksImageModel img = new FireworksImageModel(value);
                    if (img.getCount() == 1) {
                        return true;
                    }
                    return !ObjectUtils.isAnyEmpty(
                            json.optString("src"),
                            json.optString("width"),
                            json.optString("height"));
                } catch (JSONException e) {
                    // Non-JSON input fails at the first parse and is rejected before the image
                    // model is built.
                    return false;
                }
            }

            @Override
            protected Object parseModel(String value) {
                // The payload is rebuilt from the value rather than taken from matching.
                return new FireworksImageModel(value);
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                return "[图片]";
            }
        };
        return imageParser;
    }

    private static CardParser createMultiImageHandler() {
        CardParser multiParser = new CardParser("multi_image") {

            @Override
            boolean matchesType(String value, String id) {
                // Builds the image model without a JSON check first; only two or more images
                // match, because the image parser earlier in the list already takes exactly one.
                FireworksImageModel img = new FireworksImageModel(value);
                if (img.getCount() > 1) {
                    return true;
                }
                return false;
            }

            @Override
            protected Object parseModel(String value) {
                return new FireworksImageModel(value);
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                return "[多图]";
            }
        };
        return multiParser;
    }

    private static CardParser createGiftHandler() {
        // Has no summarize override, so the base parser's summary applies.
        CardParser giftParser = new CardParser("gift") {
            @Override
            boolean matchesType(String value, String id) {
                try {
                    JSONObject json = new JSONObject(value);
                    String type = json.optString("type", "");
                    if (type.equals("gift")) {
                        return true;
                    }
                } catch (JSONException ignored) {
                }
                return false;
            }
        };
        return giftParser;
    }

    private static CardParser createAnswerHandler() {
        CardParser quizParser = new CardParser("answer") {
            @Override
            boolean matchesType(String value, String id) {
                try {
                    JSONObject json = new JSONObject(value);
                    String type = json.optString("type", "");
                    // A "quiz" type maps to the "answer" key.
                    if (type.equals("quiz")) {
                        return true;
                    }
                } catch (JSONException ignored) {
                }
                return false;
            }
        };
        return quizParser;
    }

    private static CardParser createNotificationHandler() {
        CardParser notiParser = new CardParser("notification") {
            @Override
            boolean matchesType(String value, String id) {
                try {
                    // For the id "pangbai" every part matches without parsing; only text_board,
                    // which comes first in the list, can still take such a part.
                    if (id != null && id.equals("pangbai")) {
                        return true;
                    }
                    JSONObject json = new JSONObject(value);
                    String type = json.optString("type", "");
                    return type.equals("notification");
                } catch (JSONException ignored) {

                }
                return false;
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                // Summary is the JSON "text" field (empty if missing), or the raw value when it is
                // not JSON.
                if (StringUtils.isJson(data.value)) {
                    try {
                        JSONObject json = new JSONObject(data.value);
                        return json.optString("text");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return data.value;
            }
        };
        return notiParser;
    }

    private static CardParser createGroupNotificationHandler() {
        CardParser notiParser = new CardParser("group_notification") {
            @Override
            boolean matchesType(String value, String id) {
                try {
                    JSONObject json = new JSONObject(value);
                    String type = json.optString("type", "");
                    // A "moment" type maps to the "group_notification" key.
                    return type.equals("moment");
                } catch (JSONException ignored) {

                }
                return false;
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                if (StringUtils.isJson(data.value)) {
                    try {
                        JSONObject json = new JSONObject(data.value);
                        String event = json.optString("event");
                        String name = json.optString("name");
                        // event and name are joined with no separator; a missing field contributes
                        // "".
                        return event + name;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return data.value;
            }
        };
        return notiParser;
    }

    private static CardParser createActivityEditHandler() {
        CardParser notiParser = new CardParser("activity_edit") {
            @Override
            boolean matchesType(String value, String id) {
                if (StringUtils.isJson(value)) {
                    try {
                        JSONObject json = new JSONObject(value);
                        // getBoolean throws when is_edit is absent; the exception is caught and
                        // the part is rejected, so only an explicit true matches here.
                        if ("activity".equals(json.getString("type")) && json.getBoolean("is_edit")) {
                            return true;
                        }
                    } catch (Exception ignored) {

                    }
                }
                return false;
            }

            @Override
            protected Object parseModel(String value) {
                return JsonMapper.fromJson(WaActivityModel.class, value);
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                if (data.payload instanceof WaActivityModel) {
                    return "[编辑活动] " + ((WaActivityModel) data.payload).mContent;
                }
                return "[编辑活动] ";
            }
        };
        return notiParser;
    }

    private static CardParser createActivityHandler() {
        CardParser notiParser = new CardParser("activity") {
            @Override
            boolean matchesType(String value, String id) {
                if (StringUtils.isJson(value)) {
                    try {
                        JSONObject json = new JSONObject(value);
                        // optBoolean defaults to false, so an activity with no is_edit lands here;
                        // the two activity matchers split parts on that flag.
                        if ("activity".equals(json.getString("type")) && !json.optBoolean("is_edit")) {
                            return true;
                        }
                    } catch (Exception ignored) {

                    }
                }
                return false;
            }

            @Override
            protected Object parseModel(String value) {
                // The mapped model gets its users filled by hand from the "users" array, reading
                // uid, avatar and name for each entry.
                WaActivityModel model = JsonMapper.fromJson(WaActivityModel.class, value);
                try {
                    JSONObject json = new JSONObject(value);
                    JSONArray array = json.getJSONArray("users");
                    for(int i =0; i< array.length(); i++){
                        JSONObject object = array.getJSONObject(i);
                        WaUserModel userModel = new WaUserModel();
                        userModel.mUid = object.optInt("uid");
                        userModel.mAvatar = object.optString("avatar");
                        userModel.mName = object.optString("name");
                        model.mUsers.add(userModel);
                    }
                } catch (Exception ignored) {

                }
                // Any exception, such as a missing users array, stops the filling but keeps the
                // users added so far. If the mapper returned null, adding a user throws, that
                // exception is swallowed too, and null is returned.
                return model;
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                // A payload that is not a WaActivityModel, such as null, gives the bare prefix.
                if (data.payload instanceof WaActivityModel) {
                    return "[活动] " + ((WaActivityModel) data.payload).mContent;
                }
                return "[活动] ";
            }
        };
        return notiParser;
    }


    private static CardParser createVoteEditHandler() {
        CardParser notiParser = new CardParser("vote_edit") {
            @Override
            boolean matchesType(String value, String id) {
                if (StringUtils.isJson(value)) {
                    try {
                        JSONObject json = new JSONObject(value);
                        // Same split as for activities: only an explicit is_edit true makes a
                        // vote_edit card.
                        if ("vote".equals(json.getString("type")) && json.getBoolean("is_edit")) {
                            return true;
                        }
                    } catch (Exception ignored) {

                    }
                }
                return false;
            }

            @Override
            protected Object parseModel(String value) {
                return JsonMapper.fromJson(WaVoteModel.class, value);
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                if (data.payload instanceof WaVoteModel) {
                    return "[编辑投票] " + ((WaVoteModel) data.payload).mContent;
                }
                return "[编辑投票] ";
            }
        };
        return notiParser;
    }

    private static CardParser createVoteHandler() {
        CardParser notiParser = new CardParser("vote") {
            @Override
            boolean matchesType(String value, String id) {
                if (StringUtils.isJson(value)) {
                    try {
                        JSONObject json = new JSONObject(value);
                        // A missing is_edit defaults to false here, so such votes become plain
                        // vote cards.
                        if ("vote".equals(json.getString("type")) && !json.optBoolean("is_edit", false)) {
                            return true;
                        }
                    } catch (Exception ignored) {

                    }
                }
                return false;
            }

            @Override
            protected Object parseModel(String value) {
                // Users are filled in as for activities, with the same behaviour on exceptions.
                WaVoteModel model = JsonMapper.fromJson(WaVoteModel.class, value);
                try {
                    JSONObject json = new JSONObject(value);
                    JSONArray array = json.getJSONArray("users");
                    for(int i =0; i< array.length(); i++){
                        JSONObject object = array.getJSONObject(i);
                        WaUserModel userModel = new WaUserModel();
                        userModel.mUid = object.optInt("uid");
                        userModel.mAvatar = object.optString("avatar");
                        userModel.mName = object.optString("name");
                        model.mUsers.add(userModel);
                    }
                } catch (Exception ignored) {

                }
                return model;
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                if (data.payload instanceof WaVoteModel) {
                    return "[投票] " + ((WaVoteModel) data.payload).mContent;
                }
                return "[投票] ";
            }
        };
        return notiParser;
    }

    private static CardParser createTodoHandler() {
        CardParser todoParser = new CardParser("todo") {
            @Override
            boolean matchesType(String value, String id) {
                if (StringUtils.isJson(value)) {
                    try {
                        JSONObject json = new JSONObject(value);
                        if ("todo".equals(json.getString("type"))) {
                            return true;
                        }
                    } catch (Exception ignored) {

                    }
                }
                return false;
            }

            @Override
            protected Object parseModel(String value) {
                // Items in "list" are mapped one by one and appended to the model's list; a
                // failure stops adding, keeping the items added so far.
                WaTodoListView.WaTodoListModel model = JsonMapper.fromJson(WaTodoListView.WaTodoListModel.class, value);
                try {
                    JSONObject json = new JSONObject(value);
                    JSONArray array = json.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        WaTodoListView.WaTodoListItemModel item = JsonMapper.fromJsonObject(WaTodoListView.WaTodoListItemModel.class, object);
                        model.getList().add(item);
                    }
                } catch (Exception ignored) {

                }
                return model;
            }

            @Override
            protected String summarize(ChatCardInfo data) {
                // Summary is every item's content followed by a space, e.g. "buy milk call mom ";
                // it is empty for a payload of another type.
                StringBuilder builder = new StringBuilder();
                if (data.payload instanceof WaTodoListView.WaTodoListModel) {
                    for (WaTodoListView.WaTodoListItemModel model : ((WaTodoListView.WaTodoListModel) data.payload).getList()) {
                        builder.append(model.getContent()).append(" ");
                    }
                }
                return builder.toString();
            }
        };
        return todoParser;
    }

    /**
     * Expects a JSON array of strings and turns each into a list model; a JSON error is logged and
     * the items built so far are returned.
     */
    public static ArrayList<CardModel> buildChatListItems(String message) {
        ArrayList<CardModel> chatListItems = new ArrayList<CardModel>();
        try {
            JSONArray array = new JSONArray(message);
            for (int i = 0; i < array.length(); i++) {
                // With a null id the notification matcher's id rule never applies.
                ChatCardInfo chat = parseSingleMessage(array.getString(i), null);
                CardData data = new CardData(chat);
                CardModel model = new CardModel(data);
                chatListItems.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return chatListItems;
    }

    public static void attachRecipient(CardData e, String id) {
        // An empty id or "*" leaves the data untouched.
        if (ObjectUtils.isEmpty(id) || "*".equals(id)) {
            return;
        }
        String value = e.data;
        // JSON data gets a "to" field; plain text is first wrapped as {"text": ..., "to": id}. If
        // building the JSON fails, the data stays as it was.
        if (ObjectUtils.isJson(value)) {
            try {
                JSONObject json = new JSONObject(value);
                json.put("to", id);
                e.data = json.toString();
            } catch (JSONException e1) {
            }
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("text", e.data);
                json.put("to", id);
                e.data = json.toString();
            } catch (JSONException e1) {
            }
        }
    }

    /**
     * True only when getPlainText returns null, i.e. no card was parsed at all.
     */
    public static boolean isEmptyText(String content) {
        String ret = getPlainText(content);
        if (ret == null) {
            return true;
        }
        return false;
    }

    /**
     * Compares two messages card by card in order, using rules that depend on each card's type;
     * the first difference returns false.
     */
    public static boolean isSameMessageContent(String content1, String content2) {
        // Both sides go through the merge, so a news card followed by a picture matches a news
        // card that already holds those images.
        ArrayList<ChatCardInfo> list1 = mergeNewsAndImages(content1);
        ArrayList<ChatCardInfo> list2 = mergeNewsAndImages(content2);
        if (list1.size() != list2.size()) {
            return false;
        }
        for (int i = 0; i < list1.size(); i++) {
            ChatCardInfo chat1 = list1.get(i);
            ChatCardInfo chat2 = list2.get(i);

            CardData e1 = new CardData(chat1);
            CardData e2 = new CardData(chat2);
            String type1 = e1.getType();
            String type2 = e2.getType();
            if (!type1.equals(type2)) {
                return false;
            }
            // Text compares the text and its size; a size that is missing, empty or not given in
            // JSON counts as "M".
            if (type1.equals("text")) {
                String con1 = e1.getData();
                // "hi" as plain data equals {"text":"hi","size":"M"}, but differs from
                // {"text":"hi","size":"L"}.
                String font1 = "M";
                if (ObjectUtils.isJson(con1)) {
                    try {
                        JSONObject jsonObject = new JSONObject(con1);
                        con1 = jsonObject.optString("text");
                        font1 = jsonObject.optString("size");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        con1 = "";
                    }
                }
                if (font1.equals("")) {
                    font1 = "M";
                }
                String con2 = e2.getData();
                String font2 = "M";
                if (ObjectUtils.isJson(con2)) {
                    try {
                        JSONObject jsonObject = new JSONObject(con2);
                        con2 = jsonObject.optString("text");
                        font2 = jsonObject.optString("size");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        con2 = "";
                    }
                }
                if (font2.equals("")) {
                    font2 = "M";
                }
                if (con1.equals(con2) == false) {
                    return false;
                }
                if (font1.equals(font2) == false) {
                    return false;
                }
            } else if (type1.equals("image") || type1.equals("multi_image")) {
                // Images compare by their lists of source URLs, which must match in count and
                // order.
                FireworksImageModel d1 = new FireworksImageModel(e1.getData());
                FireworksImageModel d2 = new FireworksImageModel(e2.getData());

                ArrayList<String> imgUrls1 = new ArrayList<String>();
                for (int j = 0; j < d1.getCount(); j++) {
                    String imgUrl = d1.getSourceUrl(j, true);
                    imgUrls1.add(imgUrl);
                }
                ArrayList<String> imgUrls2 = new ArrayList<String>();
                for (int j = 0; j < d2.getCount(); j++) {
                    String imgUrl = d2.getSourceUrl(j, true);
                    imgUrls2.add(imgUrl);
                }
                if (imgUrls1.size() != imgUrls2.size()) {
                    return false;
                }
                for (int j = 0; j < imgUrls1.size(); j++) {
                    if (!imgUrls1.get(j).equals(imgUrls2.get(j))) {
                        return false;
                    }
                }
            } else if (type1.equals("news")) {
                // A news card whose data fails to parse keeps the url "", so two unparseable news
                // cards compare equal.
                String con1 = e1.getData();
                String con2 = e2.getData();
                String url1 = "";
                String url2 = "";
                try {
                    JSONObject json1 = new JSONObject(con1);
                    url1 = json1.optString("url");
                    JSONObject json2 = new JSONObject(con2);
                    url2 = json2.optString("url");
                } catch (Exception ignored) {

                }
                if (!url1.equals(url2)) {
                    return false;
                }
                // News cards are compared by URL only. Cards after it are still compared.
                continue;
            } else if (type1.equals("video")) {
                String con1 = e1.getData();
                String con2 = e2.getData();
                String src1 = "";
                String src2 = "";
                // The mapper's null for bad data counts as "", so only the source URLs decide the
                // result.
                FireworksWebViewModel data1 = JsonMapper.fromJson(FireworksWebViewModel.class, con1);
                if (data1 != null) {
                    src1 = data1.getUrl();
                }
                FireworksWebViewModel data2 = JsonMapper.fromJson(FireworksWebViewModel.class, con2);
                if (data2 != null) {
                    src2 = data2.getUrl();
                }
                if (!src1.equals(src2)) {
                    return false;
                }
            } else if ("activity_edit".equals(type1) || "activity".equals(type1)) {
                // Activity and vote cards are compared by exact string equality of the data, and
                // later cards are still compared.
                if (!e1.getData().equals(e2.getData())) {
                    return false;
                }
            } else if ("vote_edit".equals(type1) || "vote".equals(type1)) {
                if (!e1.getData().equals(e2.getData())) {
                    return false;
                }
            }
        }
        // Any type without a branch above counts as equal once the types match, whatever its data
        // holds.
        return true;
    }

}
