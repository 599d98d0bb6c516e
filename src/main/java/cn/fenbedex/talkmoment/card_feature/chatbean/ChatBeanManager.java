package cn.fenbedex.talkmoment.card_feature.chatbean;

import cn.fenbedex.corelib.core.BiCallback;
import cn.fenbedex.talkmoment.AppController;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.UserManager;

/**
 * The user's chat-bean balance. It is fetched from the server when someone starts listening and
 * follows every change the app reports through AppController.updateBeans.
 */
public class ChatBeanManager {

    private static final String BEAN_URL = "https://api.service.example/points_center/user/bean/get?uid=";

    private static final ChatBeanManager instance = new ChatBeanManager();

    /** Hears the balance (onCountChanged), each change (onDismissed, the delta) and bean levels. */
    public interface Callback {
        void onListLoaded(ArrayList<ChatBeanModel> list);

        void onCountChanged(int current);

        void onDismissed(int value);
    }

    /** The same listener with the names other views use. */
    public interface ChatBeanListener extends Callback {
        void onBeanCountChanged(int chatBeanCount);

        void onBeanListChanged(ArrayList<ChatBeanModel> list);

        void onBeanUpdate(int delta);

        @Override
        default void onListLoaded(ArrayList<ChatBeanModel> list) {
            onBeanListChanged(list);
        }

        @Override
        default void onCountChanged(int current) {
            onBeanCountChanged(current);
        }

        @Override
        default void onDismissed(int value) {
            onBeanUpdate(value);
        }
    }

    private final ArrayList<Callback> callbacks = new ArrayList<>();
    private int beanCount = -1;
    /** Hears every change the app reports; joins each controller (a new one comes with a new main page). */
    private final BiCallback<Integer, Integer> beanListener = new BiCallback<Integer, Integer>() {
        @Override
        public void onCallback(Integer delta, Integer total) {
            onBeansChanged(delta == null ? 0 : delta, total == null ? beanCount : total);
        }
    };

    public static ChatBeanManager getInstance() {
        return instance;
    }

    public void addListener(ChatBeanListener listener) {
        addCallback(listener);
    }

    public void removeListener(ChatBeanListener listener) {
        removeCallback(listener);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        AppController.getInstance().addBeanListener(beanListener);
        if (beanCount >= 0) {
            callback.onCountChanged(beanCount);
        }
        fetchBalance();
    }

    private void fetchBalance() {
        if (!UserManager.getInstance().isLogined()) {
            return;
        }
        HttpClient.get(BEAN_URL + UserManager.getInstance().getUserId(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String body) {
                if (e != null || body == null) {
                    return;
                }
                try {
                    JSONObject reply = new JSONObject(body);
                    if (reply.optInt("err_no", -1) != 0) {
                        return;
                    }
                    JSONObject result = reply.optJSONObject("result");
                    if (result != null && result.has("total_bean")) {
                        // Every bean listener of the app hears the balance, this one included.
                        AppController.getInstance().updateBeans(0, result.getInt("total_bean"));
                    }
                } catch (Exception ignored) {
                    // the balance stays as it was
                }
            }
        });
    }

    private void onBeansChanged(int delta, int total) {
        beanCount = total;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCountChanged(total);
            if (delta != 0) {
                callback.onDismissed(delta);
            }
        }
    }
}
