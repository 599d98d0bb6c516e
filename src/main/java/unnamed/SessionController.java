/*
 * Wires a fetcher, a consumer thread and a loader around one shared queue, and exposes the session
 * operations. onSessionChanged tells the consumer about the new request before the fetcher clears
 * the queue and starts requesting for it. fetchSessionsAsync and loadSessionAsync run their work
 * on two separate named dispatchers.
 */
package unnamed;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.JsonConverter;
import cn.fenbedex.talkmoment.chat.ChatMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SessionController implements SessionCallbacks {
    private ChatSessionLoader loader;
    private SessionFetcher fetcher;
    private MessageConsumer dataStore;
    private TaskDispatcher dispatcher;
    private TaskDispatcher backgroundDispatcher;

    /**
     * The fetcher puts the server's responses on a queue, the consumer (on a thread of its own)
     * takes those of the current request to the loader, which hands the messages out.
     */
    public SessionController() {
        BlockingQueue queue = new LinkedBlockingQueue();
        loader = new ChatSessionLoader(this);
        fetcher = new SessionFetcher(queue);
        dataStore = new MessageConsumer(queue);
        dispatcher = new TaskDispatcher("session");
        backgroundDispatcher = new TaskDispatcher("session_load");
        Thread consumer = new Thread(dataStore, "session_consumer");
        // Daemon thread, so the blocking consumer does not keep the process alive.
        consumer.setDaemon(true);
        consumer.start();
    }

    @Override
    public void onSessionChanged(final ChatMessage message) {
        dataStore.setRequest(message);
        fetcher.restartSession(message);
    }

    @Override
    public void fetchSessionsAsync(final ResponseListener listener) {
        logSession("dev +++ pre get session ");
        dispatcher.post(new DelayedTask() {
            @Override
            public void run() {
                dataStore.setSession(listener);
            }
        });
    }

    @Override
    public void reset() {
        // Clears the fetcher's stopped flag and requests the current session again, then resumes
        // the consumer.
        fetcher.resumeSession();
        dataStore.resume();
    }

    public void setSessionParams(final JsonConverter params){
        fetcher.setParamBuilder(params);
        // A null converter also stops the loader. The fetcher then sends nothing, because
        // sendRequest and onResponse both return early while the converter is null.
        if (params == null) {
            loader.stop();
        }
    }

    public void loadSessionAsync(final ChatMessage message, final boolean retry, final ResultCallback2<ChatMessage> callback) {
        backgroundDispatcher.post(new DelayedTask() {
            @Override
            public void run() {
                loader.request(message, retry, callback);
            }
        });
    }

    /**
     * Controller and fetcher share the "DEV_SESSION" tag, so their messages can be read together.
     */
    public static void logSession(String message){
        Logger2.log("DEV_SESSION",message);
    }

}
