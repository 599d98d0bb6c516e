/*
 * Keeps one shared list of hot topics and the callbacks registered for them; register adds a
 * callback and, when topics are already held, hands it a copy at once. A chosen topic or bare
 * keyword is recorded through WaHotTopicModel.insertIfNotExist, and clear drops topics, callbacks
 * and listener together.
 */
package cn.fenbedex.talkmoment.topic;

import java.util.ArrayList;

public class HotTopicManager {

    /**
     * The holder class is loaded only on the first getInstance call, so the JVM creates the
     * instance lazily and exactly once.
     */
    static class InstanceHolder {
        static final HotTopicManager instance = new HotTopicManager();
    }

    public static HotTopicManager getInstance() {
        return InstanceHolder.instance;
    }

    private ArrayList<WaHotTopicModel> topics = new ArrayList<>();
    private ArrayList<TopicsCallback> callbacks = new ArrayList<>();
    private SelectionListener selectionListener;

    public void clear() {
        callbacks.clear();
        topics.clear();
        selectionListener = null;
    }

    public void register(TopicsCallback callback) {
        callbacks.isEmpty();
        callbacks.add(callback);
        if (!topics.isEmpty()) {
            callback.onTopicsReceived(new ArrayList<WaHotTopicModel>(topics));
        }
    }

    /** A hot topic the user sent is remembered as clicked. */
    public void onTopicSelected(WaHotTopicModel topic) {
        WaHotTopicModel.insertIfNotExist(topic);
    }

    public void onKeywordSelected(String keyword) {
        WaHotTopicModel topic = new WaHotTopicModel();
        topic.mName = keyword;
        onTopicSelected(topic);
    }

    public interface TopicsCallback {
        void onTopicsReceived(ArrayList<WaHotTopicModel> topicModels);
    }

    public interface SelectionListener {

    }

}
