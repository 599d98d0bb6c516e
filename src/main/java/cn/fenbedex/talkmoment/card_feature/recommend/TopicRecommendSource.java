/*
 * Supplies recommendations for one topic in two phases. First it reads from a TopicFlowLoader
 * whose request body holds the user id, the topic and single=true. When that flow returns an empty
 * list, it switches to a RecommendLoader. The exhausted flag records the switch and is set only
 * once and never cleared, so every later load or reset goes to the loader. Until then, flow
 * results go to the view's onLoaded with notify false.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowLoader;
import cn.fenbedex.talkmoment.chat.ChatMessage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringUtils;
import unnamed.UserManager;

public class TopicRecommendSource implements RecommendProvider
{
    private String topic;

    private RecommendCallback view;

    private final RecommendLoader controller;

    private final TopicFlowLoader flow;

    private boolean exhausted = false;

    public TopicRecommendSource( RecommendCallback view, final String topic )
    {
        this.view = view;
        this.topic = topic;
        this.flow = new TopicFlowLoader( "https://chatbot.api.social.example/converse/topic/session/recommend" )
        {
            protected String getRequestUrl()
            {
                JSONObject json = new JSONObject();
                try
                {
                    json.put( "uid", UserManager.getInstance().getUserId() );
                    json.put( "topic", topic );
                    // A JSONException here leaves the body with whatever fields were already put.
                    json.put( "single", true );
                }
                catch (JSONException e)
                {
                }

                return json.toString();
            }
        };

        this.controller = new RecommendLoader( view );
    }

    @Override
    public void loadRecommend( ChatMessage message )
    {
        if ( exhausted )
        {
            // After the switch, a blank ChatMessage is sent and the message passed in is not used.
            this.controller.requestRecommend( new ChatMessage() );
        }
        else
        {
            this.flow.load(new TopicFlowLoader.LoadCallback()
            {
                public void onLoaded(ArrayList<RecommendCard> models)
                {
                    // Only an empty, non-null list causes the switch; a null list is passed to the
                    // view as it is.
                    if (models != null && models.isEmpty())
                    {
                        exhausted = true;
                        ChatMessage message = new ChatMessage();
                        // With no topic, the fallback asks for a random recommendation; otherwise
                        // it asks for the topic, using the same session ids RecommendManager uses.
                        if ( StringUtils.isEmpty( TopicRecommendSource.this.topic ) )
                        {
                            message.sessionId = "user_random";
                            message.content = "1";
                        }
                        else
                        {
                            message.content = TopicRecommendSource.this.topic;
                            message.sessionId = "user_topic";
                        }

                        controller.requestRecommend(message);
                    }
                    else
                    {
                        view.onLoaded(models, false);
                    }
                }
            });
        }
    }

    @Override
    public void reset()
    {
        if ( exhausted )
        {
            this.controller.refresh();
        }
        else
        {
            // Before the switch, reset reloads the flow and forwards even an empty list to the
            // view, without switching to the loader as loadRecommend does.
            flow.load( new TopicFlowLoader.LoadCallback() {
                @Override
                public void onLoaded( ArrayList<RecommendCard> models )
                {
                    view.onLoaded( models, false );
                }
            } );
        }
    }
}
