package cn.fenbedex.talkmoment.chat.list;

/**
 * The states of a room: made as ChatEvents, and told as a line for the state bar.
 */
public class LabStateFormatter extends ChatEvent {

    /** The line the state bar shows for a member's state, e.g. "小明 正在输入…". */
    public static String describeAction(String nickname, String state, String data) {
        String who = nickname == null || nickname.isEmpty() ? "对方" : nickname;
        switch (state) {
            case "keyboard_show":
                return who + " 正在输入…";
            case "keyboard_hide":
                return who + " 停止了输入";
            case "enter_room":
                return who + " 进入了房间";
            case "exit_room":
                return who + " 离开了房间";
            case "action_img_start":
                return who + " 正在看图";
            case "action_img_end":
                return who + " 看完了图";
            case "action_read_start":
                return who + " 正在阅读";
            case "action_like":
                return who + " 点了赞";
            default:
                return data == null || data.isEmpty() ? who + " " + state : who + "：" + data;
        }
    }
}
