/*
 * Adapts RecommendProvider onto a RecommendLoader built for the same callback. loadRecommend
 * stores the message and requests recommendations, and reset asks the loader to refresh. clear
 * detaches the loader's callback and drops the owner, after which loadRecommend does nothing.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import cn.fenbedex.talkmoment.chat.ChatMessage;

public class RecommendPresenter implements RecommendProvider
{
    private RecommendLoader controller;

    private RecommendCallback owner;

    private ChatMessage message;

    public RecommendPresenter( RecommendCallback owner )
    {
        this.owner = owner;
        this.controller = new RecommendLoader( owner );
    }

    public void loadRecommend( ChatMessage message )
    {
        // owner is null after clear, so requests stop there.
        if ( owner == null ) return;

        this.message = message;
        controller.requestRecommend( this.message );
    }


    @Override
    public void reset()
    {
        controller.refresh();
    }

    public void clear()
    {
        controller.setCallback( null );
        owner = null;
    }

    public String getTopic()
    {
        if ( controller == null ) return null;

        return controller.getLastResponse();
    }
}
