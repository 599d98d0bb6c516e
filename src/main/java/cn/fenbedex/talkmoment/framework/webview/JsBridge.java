package cn.fenbedex.talkmoment.framework.webview;

import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries messages from a page's script to the app: the page calls
 * window.JsBridge.send(handlerName, name, data), and the handler registered under handlerName
 * gets the message on the main thread.
 */
public class JsBridge {

    /** The name under which pages find the bridge. */
    public static final String JS_NAME = "JsBridge";

    /** A message from the page. */
    public static class Message {
        public final String name;
        public final String data;

        public Message(String name, String data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + ": " + data;
        }
    }

    public interface Handler {
        void handle(Message message);
    }

    private final Map<String, Handler> handlers = new HashMap<>();
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

    public void registerHandler(String handlerName, Handler handler) {
        handlers.put(handlerName, handler);
    }

    /** Called by the page's script; a message without a name reaches its handler as null. */
    @JavascriptInterface
    public void send(String handlerName, final String name, final String data) {
        final Handler handler = handlers.get(handlerName);
        if (handler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.handle(name == null ? null : new Message(name, data));
            }
        });
    }
}
