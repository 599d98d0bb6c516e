/*
 * Loads chat sessions from a paged source, parses the JSON into ChatMessage lists and hands them
 * out one message at a time. request either drains the buffered pendingSessions or clears them and
 * asks the requester for a fresh fetch. Results come back through onResponse, which parses them
 * with parseSessions, appends them under lock and calls dispatch to give one message to the stored
 * callback. The static helpers (addSessions, fillTopic, buildSession, buildComment) turn each
 * session's theme and comments into ChatMessage objects for both the session list and
 * RecommendCard paths. stop makes later request and dispatch calls do nothing.
 */
package unnamed;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.card_feature.recommend.ActorInfo;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.ChatMessageParser;
import cn.fenbedex.talkmoment.chat.SessionCardBuilder;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.danmu.Danmu;
import cn.fenbedex.talkmoment.danmu.DanmuCornerHelper;
import cn.fenbedex.talkmoment.danmu.DanmuPosition;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResponseListener so the requester can hand fetched JSON back through onResponse; the
 * loader passes itself to fetchSessionsAsync.
 */
public class ChatSessionLoader implements ResponseListener {
    /**
     * One-shot receiver: set by request, cleared right after one message is delivered. While it is
     * null, dispatch returns at once, so responses that arrive with no waiting caller only fill
     * the buffer.
     */
    private ResultCallback2<ChatMessage> callback;

    private SessionCallbacks requester;

    /**
     * FIFO buffer of parsed sessions not yet delivered; dispatch takes from index 0 and addItems
     * appends at the end, both inside lock.
     */
    private ArrayList<ChatMessage> pendingSessions;
    /**
     * Set only by stop and never reset, so a stopped loader ignores every later request and
     * response.
     */
    private boolean stopped;
    private Object lock;

    public ChatSessionLoader(SessionCallbacks requester) {
        this.requester = requester;
        pendingSessions = new ArrayList<>();
        lock = new Object();
    }

    /**
     * A message with index 0 means "continue" and serves from the buffer; a null message or any
     * other index means "start over": the buffer is dropped, the requester is told, and a new
     * fetch begins.
     */
    public void request(final ChatMessage message, final boolean merge, final ResultCallback2<ChatMessage> callback) {
        if (stopped) {
            return;
        }
        // Stored before dispatch or the fetch so the result has a target; a newer request replaces
        // any callback that was still waiting.
        this.callback = callback;
        if (message != null && message.index == 0) {
            //继续读，pendingSessions里面可能有积压
            SessionController.logSession("manager request " + pendingSessions.size());
            // With merge true and an empty buffer, dispatch resets the requester and refetches
            // instead of delivering.
            dispatch(merge);
        } else {
            //重新读，状态重置
            synchronized (lock) {
                // Cleared under the same lock that addItems and dispatch use, so a late response
                // cannot interleave with the reset.
                pendingSessions.clear();
            }
            // The requester is notified of the new message before the fetch starts; the fetched
            // data returns through onResponse, which calls dispatch(false) to serve the stored
            // callback.
            requester.onSessionChanged(message);
            requester.fetchSessionsAsync(this);
        }
    }

    /**
     * Decides whether to refill, prefetch or deliver, and delivers at most one message per call.
     */
    private synchronized void dispatch(boolean merge) {
        synchronized (lock) {
            if (callback == null) {
                return;
            }
            if (stopped) {
                return;
            }
            // 没余粮了，重新开始
            if (merge && pendingSessions.isEmpty()) {
                requester.reset();
                requester.fetchSessionsAsync(this);
                return;
            }
            // Prefetch when fewer than 10 are buffered and not merging. With 3 buffered, a fetch
            // starts and one of the 3 is still delivered now; with merge true and 3 buffered, no
            // fetch is made.
            if (pendingSessions.size() < 10 && !merge) {
                requester.fetchSessionsAsync(this);
            }

            // Buffer empty without merge: the callback is kept and the fetch started above will
            // serve it when onResponse runs.
            if (pendingSessions.isEmpty()) {
                return;
            }
            try {
                // Oldest first; the callback is cleared after use, so a later response does not
                // deliver again until request is called.
                ChatMessage msg = pendingSessions.remove(0);
                callback.onResult(msg);
                callback = null;
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }


    /**
     * Appends a parsed batch in order behind anything already buffered.
     */
    private synchronized void addItems(ArrayList<ChatMessage> list) {
        synchronized (lock) {
            pendingSessions.addAll(list);
        }
    }

    /**
     * Parses the response, buffers it and tries to deliver. If the response holds no sessions and
     * a callback is still waiting, dispatch(false) sees fewer than 10 buffered and starts another
     * fetch.
     */
    @Override
    public void onResponse(String response) {
        SessionController.logSession("alex +++ callback data " + response);
        addItems(parseSessions(response));
        SessionController.logSession("manager onSessionBack " + pendingSessions.size());

        dispatch(false);
    }

    static public ArrayList<ChatMessage> parseSessions(String response) {

        // Delegates with pending false, so every parsed message gets pending false.
        return parseSessionList(response, false);
    }

    /**
     * Builds one flat list of theme and comment messages from result.sessions. It returns an empty
     * list when result is missing. If the whole response fails to parse, the JSONException is
     * caught and the list built so far is returned. Then it reorders "answer" messages and settles
     * which message keeps the tag array.
     */
    static public ArrayList<ChatMessage> parseSessionList(String response, boolean pending) {
        ArrayList<ChatMessage> cards = new ArrayList<>();
        try {

            JSONObject jObj = new JSONObject(response);

            // optJSONObject gives null for a missing or non-object result, which ends parsing with
            // an empty list.
            JSONObject results = jObj.optJSONObject("result");
            if (results == null) {
                return cards;
            }

            JSONArray list = results.optJSONArray("sessions");

            // Each session is parsed by addSessions, which catches its own JSON errors, so one bad
            // session does not stop the rest.
            for (int i = 0; list != null && i < list.length(); i++) {
                addSessions(cards, list.getJSONObject(i), pending);
            }

            // optLong yields 0 when the key is absent, so only a real id updates the
            // ChatRoomController singleton.
            long chatroomMessageId = results.optLong("chatroom_message_id");
            if (chatroomMessageId != 0) {
                ChatRoomController chatroom = ChatRoomController.getInstance();
                chatroom.setLastUpdate(chatroomMessageId);
            }

            if (cards.isEmpty()) {
                return cards;
            }

            ArrayList<ChatMessage> answers = new ArrayList<>();
            // Ends up holding the tag array of the last message, in list order, whose array has at
            // least 2 entries; shorter arrays are ignored.
            JSONArray tagArray = null;
            for (ChatMessage card : cards) {
                if (card.tagArray != null && card.tagArray.length() >= 2) {
                    tagArray = card.tagArray;
                }
                if (card.cards != null) {
                    for (ChatCard ca : card.cards) {
                        // A message counts as an answer if any one of its cards has type "answer";
                        // the break keeps it from being added twice.
                        if (ca.getType().equals("answer")) {
                            answers.add(card);
                            break;
                        }
                    }
                }
            }

            if (!answers.isEmpty()) {
                // All answer messages are removed and only the first is appended at the end. For
                // example, [A, B(answer), C, D(answer)] becomes [A, C, B].
                cards.removeAll(answers);
                if (answers.size() > 0) {
                    cards.add(answers.get(0));
                }
            }

            // Every message first gets an empty tag array, so at most one message keeps real tags
            // after the step below.
            for (ChatMessage cc : cards) {
                cc.tagArray = new JSONArray();
            }

            // The saved tags go only to the final message, and only when no answer message was
            // found; with answers present, every tag array stays empty.
            if (tagArray != null && answers.isEmpty()) {
                cards.get(cards.size() - 1).tagArray = tagArray;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cards;
    }

    /**
     * Parses each session into a RecommendCard with parseTopic and drops the nulls that fillTopic
     * returns. Those come from a theme without content, an answer card, or a JSON error in that
     * session.
     */
    public static ArrayList<RecommendCard> parseRecommendations(String response) {

        ArrayList<RecommendCard> cards = new ArrayList<>();
        try {

            JSONObject jObj = new JSONObject(response);

            JSONObject results = jObj.optJSONObject("result");

            JSONArray list = results.optJSONArray("sessions");

            for (int i = 0; i < list.length(); i++) {
                RecommendCard card = parseTopic(list.getJSONObject(i));
                if (card != null) {
                    cards.add(card);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cards;
    }

    /**
     * Returns true for an empty string, unparseable JSON, an err_no that is absent (default -1) or
     * non-zero, or a result that is null, missing or not an object. It returns false only when
     * err_no is 0 and result is an object.
     */
    public static boolean isErrorResponse(String response) {
        if (StringUtils.isEmpty(response)) {
            return true;
        }

        try{
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.optInt("err_no", -1) != 0) {
                return true;
            }

            if (jsonObject.isNull("result")) {
                return true;
            }

            JSONObject result = jsonObject.optJSONObject("result");

            if (result == null) {
                return true;
            }

        }catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Same checks as isErrorResponse, plus true when result.sessions is missing or JSON null;
     * isNull covers both cases.
     */
    public static boolean hasNoSessions(String response) {
        if (StringUtils.isEmpty(response)) {
            return true;
        }

        try{
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.optInt("err_no", -1) != 0) {
                return true;
            }

            if (jsonObject.isNull("result")) {
                return true;
            }

            JSONObject result = jsonObject.optJSONObject("result");
            if (result == null || result.isNull("sessions")) {
                return true;
            }
        }catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    public static RecommendCard parseTopic(JSONObject obj) {
        // Delegates with pending false.
        return parseTopic(obj, false);
    }

    /**
     * Always starts from a new RecommendCard; use fillTopic directly to refill an existing card.
     */
    public static RecommendCard parseTopic(JSONObject obj, boolean pending) {
        RecommendCard card = new RecommendCard();
        return fillTopic(obj, pending, card);
    }

    /**
     * Fills the given card in place: it clears and reuses its messages and history lists and keeps
     * its existing cardState object. It returns null, leaving the card partly filled, when the
     * theme has no content, any theme or comment card is an "answer", or a JSON error occurs.
     * "theme" and "comments" are required, since getJSONObject and getJSONArray throw when they
     * are missing.
     */
    public static RecommendCard fillTopic(JSONObject obj, boolean pending, RecommendCard card) {
        ArrayList<ChatMessage> sessions = card.messages;
        sessions.clear();

        card.history.clear();
        try {
            JSONObject theme = obj.getJSONObject("theme");
            JSONArray comments = obj.getJSONArray("comments");

            boolean comment_liked = false;
            if (obj.has("like")) {
                comment_liked = obj.getBoolean("like");
            }
            String originalContent = obj.toString();
            boolean flowable = false;
            String subroot = "";
            JSONArray tagArray;
            JSONArray subroot_topics;
            long theme_likes = 0;
            long theme_favorites = 0;
            long cmt_count = 0;
            long pop_score = 0;

            boolean theme_favorited = false;
            boolean theme_liked = false;
            // Starts blank and is filled only when a "topic" object exists. The same instance is
            // shared by the theme message, every comment and card.topicTip.
            WaTopicTipModel jumpTopic = new WaTopicTipModel("", "");

            JSONObject jump = obj.optJSONObject("topic");
            if (jump != null) {
                String display = jump.optString("display");
                jumpTopic.setText(display);

                jumpTopic.setTopicId(jump.optInt("topic_id"));

                String phrase = jump.optString("text");
                jumpTopic.setTopic(phrase);

                jumpTopic.setHot(jump.optBoolean("hot"));
                jumpTopic.setRootTopic(jump.optString("subroot"));
            }
            tagArray = new JSONArray();

            subroot_topics = new JSONArray();
            if (obj.has("other_topics")) {
                subroot_topics = obj.optJSONArray("other_topics");
            }

            // Prefers "timestamp" and falls back to "created_at". If both are absent, createdAt is
            // 0 and card.time later falls back to the theme's own created_at.
            long createdAt = obj.optLong("timestamp");
            if (!obj.has("timestamp")) {
                createdAt = obj.optLong("created_at");
            }

            subroot = obj.optString("subroot_topic");
            subroot_topics = obj.optJSONArray("subroot_topics");

            //是否关注
            flowable = false;
            if (obj.has("topic_followable")) {
                flowable = obj.getBoolean("topic_followable");
            }

            // All counters stay 0 and flags false when theme_status is absent.
            JSONObject themeStatus = obj.optJSONObject("theme_status");
            if (themeStatus != null) {
                theme_liked = themeStatus.optBoolean("liked");//观点是否被喜欢
                theme_likes = themeStatus.optLong("likes");//观点的喜欢个数
                theme_favorites = themeStatus.optLong("favorites");//观点的收藏个数
                theme_favorited = themeStatus.optBoolean("favorited");//观点是否被收藏
                cmt_count = themeStatus.optLong("comments_total");//观点的总评论数目
                pop_score = themeStatus.optLong("pop_score");//观点的热度
            }

            ChatMessage themeMessage = buildSession(theme, obj.optJSONArray("topics"), jumpTopic, flowable, subroot, originalContent, theme_likes, comment_liked, pending);

            ChatMessageParser.attachSender(themeMessage);

            // card.message stays null unless the theme has content, and the null check after the
            // comments and jump topics makes fillTopic return null.
            card.message = null;
            if (!ObjectUtils.isEmpty(themeMessage.content)) {
                themeMessage.timestamp = createdAt;
                card.message = themeMessage;
                card.legoId = theme.optLong("lego_id");
            }
            // A theme card of type "group_notification" marks the card read; a "moment_status"
            // object further down can also set read to true.
            boolean hasTag = false;
            if (themeMessage.cards != null) {
                for (ChatCard chatCard : themeMessage.cards) {
                    if ("group_notification".equals(chatCard.getType())) {
                        hasTag = true;
                    }
                }
            }
            card.read = hasTag;

            String msgAuthor = obj.optString("author");
            if (!StringUtils.isEmpty(msgAuthor)) {
                // Assigned after attachSender, so a non-empty author string parsed by JsonMapper
                // takes precedence over whatever sender was attached.
                themeMessage.sender = JsonMapper.fromJson(WaUserInfoModel.class, msgAuthor);
            }

            // Comments share the theme's jump topic, createdAt timestamp and followable flag, and
            // point to the theme through its brickId. Only comments with content are kept in
            // card.messages.
            for (int i = 0; i < comments.length(); i++) {
                JSONObject comment = comments.getJSONObject(i);
                ChatMessage commentMessage = buildComment(comment, jumpTopic, flowable, subroot, themeMessage.brickId, pending);
                commentMessage.topicTip = jumpTopic;
                commentMessage.timestamp = createdAt;
                commentMessage.topicFollowable = flowable;
                if (!ObjectUtils.isEmpty(commentMessage.content)) {
                    ChatMessageParser.attachSender(commentMessage);
                    sessions.add(commentMessage);
                }
            }

            if (obj.has("jump_topics")) {
                ArrayList<WaTopicTipModel> jumpTopics = new ArrayList<>();
                JSONArray jump_topics = obj.optJSONArray("jump_topics");
                for (int i = 0; i < jump_topics.length(); i++) {
                    JSONObject json = (JSONObject) jump_topics.get(i);

                    WaTopicTipModel model = new WaTopicTipModel();
                    model.setTopicId(json.optInt("topic_id"));
                    model.setTopic(json.optString("text"));
                    model.setRootTopic(json.optString("subroot"));
                    model.setText(json.optString("display"));
                    model.setHot(json.optBoolean("hot"));
                    jumpTopics.add(model);
                }

                card.topicTips = jumpTopics;
            }
            card.extraArray = obj.optJSONArray("jump_groups");

            card.extra = obj.optJSONObject("banner");

            if (card.message == null) {
                return null;
            }

            // Collects the theme's cards followed by every kept comment's cards, in order, to look
            // for an answer card and to derive source.
            ArrayList<ChatCard> cccards = new ArrayList();
            cccards.addAll(card.message.cards);

            for (ChatMessage mess : card.messages) {
                cccards.addAll(mess.cards);
            }

            String source = "";
            boolean answerCard = false;
            // source comes from the first collected card: its summary for a "text" card, or the
            // AudioDataModel text for a "news" card. A null result is turned into "". Finding an
            // "answer" card anywhere stops the loop.
            for (ChatCard cc : cccards) {
                //是否有回答
                ChatCard card1 = cccards.get(0);
                if (source != null && source.length() == 0) {
                    if ("text".equals(card1.getType())) {
                        source = card1.getSummary();
                    } else if ("news".equals(card1.getType())) {
                        AudioDataModel audioDataModel = (AudioDataModel) card1.getDataModel();
                        source = audioDataModel.text;
                    }
                }
                if (source == null) {
                    source = "";
                }

                if (cc.getType().equals("answer")) {
                    answerCard = true;
                    break;
                }
            }

            if (answerCard) {
                return null;
            }

            // Actors map one-to-one to ActorInfo. A missing array gives an empty list rather than
            // null.
            ArrayList<ActorInfo> actorInfos = new ArrayList<ActorInfo>();
            JSONArray actors = obj.optJSONArray("actors");
            if (actors != null) {
                for (int i = 0; i < actors.length(); i++) {
                    JSONObject json = (JSONObject) actors.get(i);

                    int uid = json.optInt("uid");
                    String name = json.optString("name");
                    String avatar = json.optString("avatar");
                    int priority = json.optInt("action_type");

                    ActorInfo info = new ActorInfo();
                    info.setUid(uid);
                    info.setName(name);
                    info.setAvatar(avatar);
                    info.setActionType(priority);

                    actorInfos.add(info);
                }
            }
            card.relatedCards = actorInfos;

            // Defaults used when "author" is missing or not an object: uid 0, name null, level 1,
            // empty avatar.
            int uid = 0;
            String uname = null;
            int ulevel = 1;
            String uavatar = "";
            if (obj.has("author")) {
                JSONObject user = obj.optJSONObject("author");
                if (user != null) {
                    uid = user.optInt("uid");
                    uname = user.optString("name");
                    ulevel = user.optInt("level");
                    uavatar = user.optString("avatar");
                }
            }

            JSONObject group = obj.optJSONObject("from_group");
            // An empty FansGroupModel is still created and stored in the state when from_group is
            // absent.
            FansGroupModel fansGroup = new FansGroupModel();
            if (group != null) {
                FansGroupManager.fillGroup(group, fansGroup);
            }

            JSONObject status = obj.optJSONObject("group_status");
            FansGroupStatus fansGroupStatus = new FansGroupStatus();
            if (status != null) {
                fansGroupStatus.setToppedAt(status.optLong("topped_at"));
                fansGroupStatus.setSelectedAt(status.optLong("selected_at"));
                fansGroupStatus.setPublish(status.optLong("publish"));
                fansGroupStatus.setUnaudit(status.optBoolean("unaudit"));
                fansGroupStatus.setPublishedAt(status.optLong("published_at"));
                // card.selected is set only when group_status exists; otherwise it keeps its
                // previous value.
                card.selected = fansGroupStatus.build();
            }

            JSONObject creatorTemp = obj.optJSONObject("creator");
            WaUserModel creator = new WaUserModel();
            if (creatorTemp != null) {
                creator.mName = creatorTemp.optString("name");
                creator.mAvatar = creatorTemp.optString("avatar");
                creator.mUid = creatorTemp.optInt("uid");
            }

            JSONObject readTemp = obj.optJSONObject("moment_status");
            if (readTemp != null) {
                card.read = true;
                card.label = readTemp.optString("name");
            }

            JSONObject auditorTemp = obj.optJSONObject("auditor");
            WaUserModel auditor = new WaUserModel();
            if (auditorTemp != null) {
                auditor.mName = auditorTemp.optString("name");
                auditor.mAvatar = auditorTemp.optString("avatar");
                auditor.mUid = auditorTemp.optInt("uid");
            }

            JSONArray sourceTemp = obj.optJSONArray("sources");
            ArrayList<FansGroupModel> sources = new ArrayList<>();
            // A source entry without a "group" object still yields a model, with empty strings
            // from optString on an empty object.
            for (int i = 0; sourceTemp != null && i < sourceTemp.length(); i++) {
                JSONObject fromGroup = sourceTemp.getJSONObject(i).optJSONObject("group");
                if (fromGroup == null) {
                    fromGroup = new JSONObject();
                }
                FansGroupModel temp = new FansGroupModel();
                temp.name = fromGroup.optString("name");
                temp.backgroundUrl = fromGroup.optString("background");
                temp.avatarUrl = fromGroup.optString("avatar");
                temp.groupId = fromGroup.optString("group");
                sources.add(temp);
            }

            // Reusing the card's existing state object keeps its identity for holders of the old
            // reference; every field below is overwritten.
            WaBasicCardStateModel state = new WaBasicCardStateModel();
            if (card.cardState != null) {
                state = card.cardState;
            }
            state.setLiked(theme_liked);
            state.setLikeNum(theme_likes);
            state.setFavoriteNum(theme_favorites);
            state.setPopScore(pop_score);
            state.setFavorite(theme_favorited);
            state.setCommentNum(cmt_count);
            state.setAuthor(uid);
            state.setAuthorName(uname);
            state.setAuthorLevel(ulevel);
            state.setAuthorAvatar(uavatar);
            state.setGroupId(themeMessage.groupId);
            state.setFromGroup(fansGroup);
            state.setmFansGroupStatus(fansGroupStatus);
            state.setCreator(creator);
            state.setAuditor(auditor);
            state.setSources(sources);
            state.setForwardGroupModels(sourceTemp);

            // Uses the theme's created_at only when neither timestamp nor created_at was present
            // at the top level.
            if (createdAt == 0) {
                card.time = theme.optLong("created_at");
            } else {
                card.time = createdAt;
            }

            card.cardState = state;
            // topic holds the state's string form and summary the raw session JSON, so the card
            // carries its full source data.
            card.topic = state.toString();
            card.title = theme.optString("created_at");
            card.summary = obj.toString();
            card.topicTip = jumpTopic;
            card.source = source;
            JSONArray danmuInfo = obj.optJSONArray("danmus");
            ArrayList<Danmu> danmus = new ArrayList<>();
            // Each danmu copies its scalar fields; a missing "danmus" array gives an empty list.
            for (int i = 0; danmuInfo != null && i < danmuInfo.length(); i++) {
                JSONObject danmuObj = danmuInfo.getJSONObject(i);
                Danmu danmu = new Danmu();
                danmu.did = danmuObj.optInt("did");
                danmu.uid = danmuObj.optInt("uid");
                danmu.createdAt = danmuObj.optLong("created_at");
                danmu.legoId = danmuObj.optInt("lego_id");
                danmu.text = danmuObj.optString("text");
                danmu.foreground = danmuObj.optInt("foreground");
                danmu.background = danmuObj.optInt("background");
                danmu.bubble = danmuObj.optInt("bubble");
                danmu.animation = danmuObj.optInt("animation");

                JSONArray positions = danmuObj.optJSONArray("positions");
                ArrayList<DanmuPosition> danmuPositionList = new ArrayList<>();
                for (int j = 0; positions != null && j < positions.length(); j++) {
                    JSONObject positionObj = positions.getJSONObject(j);
                    String extras = positionObj.optString("extras");
                    DanmuPosition position = new DanmuPosition();
                    position.anchor = positionObj.optString("anchor");
                    // Corner danmus are written onto the danmu by DanmuCornerHelper and are not
                    // added to positions. Any other anchor parses "extras" as JSON, so an extras
                    // string that is not JSON throws and fillTopic returns null.
                    if ("corner".equals(position.anchor)) { // 角落弹幕
                        DanmuCornerHelper.fillCorner(danmu, positionObj);
                    } else {
                        JSONObject extrasObject = new JSONObject(extras);
                        position.src = extrasObject.optString("src");
                        position.frame = extrasObject.optString("frame");
                        position.frameIndex = (extrasObject.optInt("frameIndex"));
                        position.x = positionObj.optInt("x");
                        position.y = positionObj.optInt("y");
                        position.xRatio = (float) positionObj.optDouble("x_ratio");
                        position.yRatio = (float) positionObj.optDouble("y_ratio");
                        danmuPositionList.add(position);
                    }
                }
                danmu.positions = danmuPositionList;
                danmus.add(danmu);
            }
            card.danmus = danmus;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return card;
    }


    /**
     * Appends one session to the shared list: the theme message first, then its comments. "theme",
     * "comments" and "author" are read before the first add, so if any of them is missing the list
     * is left unchanged. An error while reading comments can leave the theme and earlier comments
     * already added.
     */
    static public void addSessions(ArrayList<ChatMessage> sessions, JSONObject obj, boolean pending) {

        try {
            JSONObject theme = obj.getJSONObject("theme");
            JSONArray comments = obj.getJSONArray("comments");

            boolean comment_liked = false;
            if (obj.has("like")) {
                comment_liked = obj.getBoolean("like");
            }
            String originalContent = obj.toString();


            String topic1 = obj.optString("topic");

            long timestamp = obj.optLong("timestamp");


            String subroot = obj.optString("subroot_topic");
            JSONArray subroot_topics = obj.optJSONArray("subroot_topics");

            boolean hasFlowable = false;
            if (obj.has("topic_followable")) {
                hasFlowable = obj.getBoolean("topic_followable");
            }
            long likes = obj.optLong("likes");
            JSONObject user = obj.getJSONObject("author");

            WaUserModel sender = new WaUserModel();
            sender.mAvatar = user.optString("avatar");
            sender.mName = user.optString("name");
            sender.mUid = user.optInt("uid");


            // Every message built here shares this blank tip, unlike fillTopic, which fills it
            // from "topic".
            WaTopicTipModel jumpTip = new WaTopicTipModel();

            ChatMessage themeMessage = buildSession(theme, obj.optJSONArray("topics"), jumpTip, hasFlowable, subroot, originalContent, likes, comment_liked, pending);

            ChatMessageParser.attachSender(themeMessage);

            // Size before adding, so the tagging below affects only what this call appended.
            int sizeBefore = sessions.size();
            if (!ObjectUtils.isEmpty(themeMessage.content)) {
                themeMessage.timestamp = timestamp;
                sessions.add(themeMessage);
            }

            for (int i = 0; i < comments.length(); i++) {

                JSONObject comment = comments.getJSONObject(i);
                ChatMessage commentMessage = buildComment(comment, jumpTip, hasFlowable, subroot, themeMessage.brickId, pending);
                commentMessage.topicTip = jumpTip;
                commentMessage.timestamp = timestamp;
                commentMessage.topicFollowable = hasFlowable;
                if (!ObjectUtils.isEmpty(themeMessage.content)) {
                    ChatMessageParser.attachSender(commentMessage);
                    sessions.add(commentMessage);
                }
            }
            if (sessions.size() > sizeBefore) {
                // Tags the last element of the whole shared list, which is this session's last
                // message, only when it added anything. parseSessionList later keeps only arrays
                // with at least 2 entries.
                sessions.get(sessions.size() - 1).tagArray = subroot_topics;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the theme message from the theme object: lego_id, answer text, brick_id, likes and
     * creation time. title comes from subroot, theme is true, and the state is SESSION_BEGIN with
     * msg_total as the unread count and subtotal as the likes. buildCards runs last, after
     * stateJson, time and topicTip are set.
     */
    static private ChatMessage buildSession(JSONObject message, JSONArray commentArray, WaTopicTipModel jumpTopic, boolean flowable, String subroot, String originalContent, long subtotal, boolean like, boolean pending) {
        ChatMessage themeMessage = new ChatMessage();
        themeMessage.pending = pending;

        themeMessage.legoId = message.optLong("lego_id");
        themeMessage.content = message.optString("answer");
        themeMessage.brickId = message.optLong("brick_id");
        themeMessage.commentArray = commentArray;
        themeMessage.likeNum = message.optLong("likes");
        themeMessage.topicFollowable = flowable;
        //title信息
        themeMessage.title = subroot;
        themeMessage.theme = true;

        themeMessage.sessionId = message.optString("from");
        long unreadNum = message.optLong("msg_total");
        if (message.has("created_at")) {
            // newCreateAt is set only when created_at is present, so it otherwise keeps the
            // ChatMessage default.
            themeMessage.newCreateAt = message.optLong("created_at", 0);
        }

        // "other" holds a JSON string, not an object; isNull is also true for a missing key. A
        // parse failure is caught and only leaves groupId unset, and the message is still built.
        if (!message.isNull("other")) {
            try {
                JSONObject jObj = new JSONObject(message.optString("other"));

                if (jObj != null) {
                    int pubStatus = jObj.optInt("publish", -1);

                    themeMessage.groupId = jObj.optString("group");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        themeMessage.stateJson = SessionCardBuilder.buildSessionState("SESSION_BEGIN", themeMessage.sessionId, jumpTopic, themeMessage, originalContent, unreadNum, subtotal, like);
        themeMessage.time = System.currentTimeMillis();
        themeMessage.topicTip = jumpTopic;
        themeMessage.buildCards();
        return themeMessage;
    }

    /**
     * Builds one comment message. Its legoId comes from msg_id, and its brickId is the theme's
     * brick id passed in, which links it to the theme. sender and receiver are built from author
     * and refer_author.
     */
    static private ChatMessage buildComment(JSONObject comment, WaTopicTipModel jumpTip, boolean hasFlowable, String topic, long referLegoId, boolean pending) {
        long comment_likes = comment.optLong("likes");
        String comment_state = "SESSION_COMMENT";

        boolean comment_liked = comment.optBoolean("liked");
        long comment_unread_num = comment.optLong("msg_total");

        ChatMessage commentMessage = new ChatMessage();
        commentMessage.pending = pending;
        commentMessage.content = comment.optString("answer");
        commentMessage.commentArray = null;
        commentMessage.sessionId = comment.optString("from");
        commentMessage.legoId = comment.optLong("msg_id");
        commentMessage.brickId = referLegoId;
        commentMessage.commonId = comment.optLong("comment_id");

        commentMessage.topicTip = jumpTip;
        commentMessage.topicFollowable = hasFlowable;
        //title信息
        commentMessage.title = topic;
        commentMessage.likeNum = comment_likes;

        commentMessage.sender = new WaUserInfoModel(comment.optJSONObject("author"));
        commentMessage.receiver = new WaUserInfoModel(comment.optJSONObject("refer_author"));

        // Comments from the current user's bot get a distinct state. For example, with uid 42 a
        // "from" of "userbot_42" gives SESSION_USERBOT; anything else stays SESSION_COMMENT.
        if (commentMessage.sessionId.equals("userbot_" + AppPrefs.getUid()))
            comment_state = "SESSION_USERBOT";

        commentMessage.stateJson = SessionCardBuilder.buildSessionState(comment_state, commentMessage.sessionId, jumpTip, commentMessage, "", comment_unread_num, comment_likes, comment_liked);

        commentMessage.time = System.currentTimeMillis();

        commentMessage.buildCards();
        return commentMessage;
    }

    /**
     * Permanent: there is no way to restart, so a new loader is needed after stopping.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Fetches up to 4 related items for the text and lego id, passing the result to the caller's
     * callback. A null text becomes the string "null" through String.valueOf. The text is
     * form-encoded as UTF-8, so "a b" is sent as "a+b". If encoding throws, the raw text is used.
     */
    public static void requestRelatedList(String text, long legoId, HttpClient.ResponseCallback callback) {
        String encodedText = String.valueOf(text);
        try {
            encodedText = URLEncoder.encode(encodedText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String URI = "https://chatbot.api.service.example/group/related/list?uid=" + AppPrefs.getUid() + "&text=" + encodedText + "&limit=4&lego_id=" + legoId;
        HttpClient.get(URI, callback);
    }

}
