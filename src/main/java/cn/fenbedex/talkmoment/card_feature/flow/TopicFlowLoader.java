/*
 * Fetches recommendation cards for one cache key from a URL that each subclass supplies. It hands
 * the parsed list, or null on failure, to a callback through the app's posted-task queue. The
 * loading flag is true when idle: requestLoad clears it and a matching response sets it back, so a
 * load made while a request is pending sends nothing new. requestTime tags each request so that
 * only the response to the newest one is used.
 */
package cn.fenbedex.talkmoment.card_feature.flow;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import java.util.ArrayList;

import unnamed.ChatSessionLoader;
import unnamed.HttpClient;

public abstract class TopicFlowLoader {

    private String cacheKey;
    private LoadCallback listener;
    private long requestTime;
    private boolean loading = true;

    public TopicFlowLoader(String key) {
        cacheKey = key;
    }

    public void load(LoadCallback listener) {
        this.listener = listener;
        requestLoad(System.currentTimeMillis());
    }

    private void requestLoad(final long time) {
        if (!loading) {
            return;
        }
        loading = false;
        requestTime = time;

        HttpClient.request(cacheKey, getRequestUrl(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(final Exception error, final String response) {

                // A response whose start time differs from the latest request is stale. It is
                // dropped without setting the flag back.
                if (time != requestTime) {
                    return;
                }
                loading = true;
                if (listener == null) {
                    return;
                }
                // A failure delivers null and keeps the listener. A success delivers the list once
                // and then clears the listener, so later responses reach no one until load is
                // called again.
                if (error != null || ChatSessionLoader.hasNoSessions(response)) {

                    AppController.getInstance().post(new DelayedTask() {
                        @Override
                        public void run() {
                            listener.onLoaded(null);
                        }
                    });
                    return;
                }

                final ArrayList<RecommendCard> list = ChatSessionLoader.parseRecommendations(response);

                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (listener != null) {
                            listener.onLoaded(list);
                            listener = null;
                        }
                    }
                });

            }
        });
    }

    protected abstract String getRequestUrl();

    public interface LoadCallback {
        void onLoaded(ArrayList<RecommendCard> recommends);
    }

}
