/*
 * Builds the state JSON string for a session card of one of four known types. It fills a
 * WaBasicCardStateModel from the arguments and, when given, from the session's first message.
 */
package cn.fenbedex.talkmoment.chat;

import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;

public class SessionCardBuilder {
    private static final String[] SESSION_TYPES = {
        "SESSION_BEGIN",
        "SESSION_COMMENT",
        "SESSION_CHATBOT",
        "SESSION_USERBOT"
    };

    public static String buildSessionState(String type, String from, WaTopicTipModel tipModel, ChatMessage firstMsg, String sessionString, long actionNum, long likeNum, boolean liked) {
        String valid = null;
        // Linear lookup: valid ends as the matching name, or null if type matches none, and
        // unknown types yield the empty object "{}".
        for (int i = 0; i < SESSION_TYPES.length; i++) {
            valid = SESSION_TYPES[i];
            if (valid.equals(type)) {
                break;
            }
            valid = null;
        }
        if (valid == null) {
            return "{}";
        }
        WaBasicCardStateModel state = new WaBasicCardStateModel();
        state.setStateType(valid);
        state.setFrom(from);
        state.setSessionString(sessionString);
        state.setMsgTotal(actionNum);
        state.setLikeNum(likeNum);
        state.setStar(liked);

        // Values from the first message take precedence; its likeNum replaces the likeNum
        // argument.
        if (firstMsg != null) {
            state.setLikeNum(firstMsg.likeNum);
            state.setLegoId(firstMsg.legoId);
            state.setMsgId(firstMsg.legoId);
            state.setCommonId(firstMsg.commonId);
            state.setBrickId(firstMsg.brickId);
            state.mIsTheme = firstMsg.theme;
            state.setLiked(liked);
            state.setNewCreateAt(firstMsg.newCreateAt);
            state.setTopicFollowable(firstMsg.topicFollowable);
            state.setGroupId(firstMsg.groupId);
        }

        // SESSION_BEGIN also calls ChatMessageParser.nextThemeColor on every build, USERBOT is a
        // comment with right gravity, and SESSION_CHATBOT sets no extra flag.
        switch (valid) {
            case "SESSION_BEGIN":
                ChatMessageParser.nextThemeColor();
                state.setBegin(true);
                break;
            case "SESSION_USERBOT":
                state.setComment(true);
                state.setGravityRight(true);
                break;
            case "SESSION_COMMENT":
                state.setComment(true);
                break;
            default:
                break;
        }
        return state.toString();
    }
}
