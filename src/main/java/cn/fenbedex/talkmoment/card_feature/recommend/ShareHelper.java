/*
 * Builds share text and images from a card's message cards and hands them to ShareManager.
 * buildShareContent walks the cards in order: it takes summary text from text cards and a first
 * image from an image card, and falls back to video or news titles while no text is found.
 * collectImageUrls then gathers up to 8 image and video cover URLs, and the first of these, if
 * any, replaces the image chosen in the loop. The result is an untyped list of summary, cover URL
 * and image list, which share reads back by position. The instance is created lazily with
 * double-checked locking and dropped by clear.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.framework.share.ShareManager;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringUtils;

public class ShareHelper
{
    private static ShareHelper instance;

    public static ShareHelper getInstance()
    {
        if ( instance == null )
        {
            synchronized ( ShareHelper.class )
            {
                if ( instance == null )
                {
                    instance = new ShareHelper();
                }
            }
        }

        return instance;
    }

    /** Drops the helper when the main activity finishes. */
    public static void clear()
    {
        instance = null;
    }

    public void share( RecommendCard feed, int shareType )
    {
        // Indexes 0, 1 and 2 must match the order in which buildShareContent adds summary, cover
        // URL and image list.
        ArrayList params = buildShareContent( feed );
        String summary = (String)params.get( 0 );
        String imageUrl = (String)params.get( 1 );
        ArrayList<String> imageList = (ArrayList<String>)params.get( 2 );

        // The share link carries the card's legoId as a query parameter; the third argument is
        // passed as null.
        ShareManager.getInstance().shareWebImage( summary, "http://social.example/room/?legoid=" + feed.legoId, null, imageUrl, imageList, shareType );
    }

    public ArrayList buildShareContent( RecommendCard feed )
    {
        String summary = "";
        String customImageUrl = null;
        boolean isFoundText = false;
        boolean isFoundImage = false;

        // Requires feed.message and its cards to be non-null; once the summary passes 4
        // characters, later text cards are skipped.
        for ( ChatCard item : feed.message.cards )
        {
            if ( item.getType().equals( "text" ) && !isFoundText )
            {
                String content = item.getData();

                // Text cards may hold JSON, in which case the text field of the parsed audio model
                // replaces the raw data.
                if ( ObjectUtils.isJsonObject( content ) )
                {
                    try
                    {
                        JSONObject detail = new JSONObject( content );
                        AudioDataModel model = new AudioDataModel( detail );
                        content = model.text;
                    }
                    catch ( JSONException e )
                    {
                        e.printStackTrace();
                        // Unparseable JSON yields an empty content string.
                        content = "";
                    }
                }

                // Splits on Chinese and ASCII punctuation and brackets; the delimiters themselves
                // are dropped.
                String[] sentences = content.split( "】|【|:|：|、|，|。|；|？|！|,|\\.|;|\\?|!|]" );
                for ( int i = 0; i < sentences.length; i += 1 )
                {
                    // Every piece is appended, with a comma after it only while the summary is at
                    // most 4 characters; for example, "Hi。Welcome。Bye" becomes "Hi," then
                    // "Hi,Welcome" then "Hi,WelcomeBye".
                    summary += sentences[ i ];
                    if ( summary.length() > 4 )
                    {
                        isFoundText = true;
                    }
                    else
                    {
                        summary += ",";
                    }
                }

                if (summary.length() > 5)
                {
                    isFoundText = true;
                }
            }
            else if ((item.getType().equals("image") || item.getType().equals("multi_image")) && !isFoundImage)
            {
                FireworksImageModel model = new FireworksImageModel(item.getData());
                // Index 0 of the first image or multi_image card gives the provisional cover.
                customImageUrl = model.getUrl(0, true);

                // An image title is used only if no text has been gathered yet.
                if (StringUtils.isEmpty(summary))
                {
                    summary = model.getTitle(0);
                }

                isFoundImage = true;
            }
            else if (!isFoundText && "video".equals(item.getType()))
            {
                // Video and news titles are considered only while no text card has set
                // isFoundText; a video title fills only an empty summary.
                FireworksWebViewModel model = JsonMapper.parse(FireworksWebViewModel.class, item.getData());
                if (model != null && StringUtils.isEmpty(summary))
                {
                    summary = model.getVideoTitle();
                }
            }
            else if (!isFoundText && "news".equals(item.getType()))
            {
                try
                {
                    JSONObject json = new JSONObject(item.getData());
                    // A news title overwrites any summary built so far, and optString gives an
                    // empty string when the title is absent.
                    summary = json.optString("title");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // The loop stops as soon as both text and an image are found.
            if (isFoundText && isFoundImage)
            {
                break;
            }
        }

        ArrayList<String> imageList = collectImageUrls(feed.message.cards);

        if (imageList.size() > 0)
        {
            // The first collected URL takes precedence over the image chosen above; with no URLs,
            // the loop's choice, possibly null, stays.
            customImageUrl = imageList.get(0);
        }

        summary = StringUtils.isEmpty(summary) ? "" : summary;
        if (summary.length() > 30)
        {
            // Example: a 40-character summary becomes its first 30 characters plus "...".
            summary = summary.substring(0, 30) + "...";
        }

        ArrayList result = new ArrayList();
        result.add(summary);
        result.add(customImageUrl);
        result.add(imageList);

        return result;
    }

    private ArrayList<String> collectImageUrls( ArrayList<ChatCard> cards )
    {
        ArrayList<String> urls = new ArrayList<String>();

        for ( ChatCard card : cards )
        {
            switch ( card.getType() )
            {
                case "image":
                {
                    FireworksImageModel model = new FireworksImageModel( card.getData() );
                    String url = model.getUrl( 0, true );

                    urls.add( url );

                    break;
                }
                case "multi_image":
                {
                    FireworksImageModel model = new FireworksImageModel( card.getData() );

                    for ( int i = 0; i < model.count(); i += 1  )
                    {
                        String url = model.getUrl( i, true );

                        urls.add( url );

                        // The cap also applies inside a multi_image card, so a 12-image card that
                        // follows one single image adds 7 URLs.
                        if ( urls.size() >= 8 ) break;
                    }

                    break;
                }
                case "video":
                {
                    try
                    {
                        JSONObject json = new JSONObject( card.getData() );
                        // Only a cover_img object with a non-empty src contributes; for bad JSON
                        // the error is printed and the card is skipped.
                        JSONObject cover = json.optJSONObject( "cover_img" );

                        if ( cover != null )
                        {
                            String url = cover.optString( "src" );

                            if ( ! StringUtils.isEmpty( url ) )
                            {
                                urls.add( url );
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            }

            // Scanning stops once 8 URLs are collected.
            if ( urls.size() >= 8 ) break;
        }

        return urls;
    }
}
