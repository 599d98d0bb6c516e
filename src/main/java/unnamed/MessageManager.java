package unnamed;

import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;

/**
 * Shows an image message, such as a group's avatar, in the full-screen viewer; see
 * {@link FireworksManager}.
 */
public class MessageManager {

    private static final MessageManager instance = new MessageManager();

    public static MessageManager getInstance() {
        return instance;
    }

    public void sendMessage(FireworksImageModel model) {
        FireworksManager.getInstance().openImage(model);
    }
}
