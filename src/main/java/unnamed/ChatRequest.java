package unnamed;

/**
 * A chat requester under the name ChatRoomController keeps its current request in.
 */
public abstract class ChatRequest extends AbstractChatRequester {

    public ChatRequest(ChatResponseListener listener) {
        super(listener);
    }
}
