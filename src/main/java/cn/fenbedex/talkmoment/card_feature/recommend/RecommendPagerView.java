/*
 * A full-size view with a card ViewPager above a chat input bar. Without a topic id it uses a
 * RecommendPresenter and registers it with RecommendManager; with one it uses a
 * TopicRecommendSource. Loaded cards are posted as a task and inserted before the last adapter
 * slot, which is rendered by the shared loading view, so the loading page stays at the end.
 * Selecting a card removes it and every earlier entry from the cards list. onMeasure gives the
 * chat bar its own height at the bottom and the pager the rest.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.framework.yang.viewpager.AttachAwareViewPager;
import cn.fenbedex.talkmoment.framework.yang.viewpager.PageSelectionTracker;
import cn.fenbedex.talkmoment.framework.yang.viewpager.WaBaseViewPagerItem;
import cn.fenbedex.talkmoment.framework.yang.viewpager.WaViewPagerAdapter;

import java.util.ArrayList;

import unnamed.EventTracker;
import unnamed.LayoutUtil;
import unnamed.RecommendInputView;

public class RecommendPagerView extends FrameLayout implements RecommendCallback, RecommendHost
{
    private AttachAwareViewPager<RecommendCard> pager;

    private RecommendInputView chatBar;

    private WaViewPagerAdapter<RecommendCard> adapter;

    /**
     * Cards delivered by the provider; removeThrough trims this list from the front as cards get
     * selected.
     */
    private ArrayList<RecommendCard> cards;

    /**
     * isItemStale treats any page whose model is in this list as stale.
     */
    private ArrayList<RecommendCard> readCards;

    private RecommendProvider presenter;

    private WaRecommendLoadingView loadingView;

    private int cardPadding;

    private int currentPosition;

    private int positionOffset;

    private int scrollState;

    private int downX, downY;

    /**
     * Guards cards in removeThrough.
     */
    private final Object lock = new Object();

    public RecommendPagerView( @NonNull Context context, final String topicId )
    {
        super( context );

        setBackgroundColor( LayoutUtil.getBackgroundColor() );

        cards = new ArrayList<RecommendCard>();

        readCards = new ArrayList<RecommendCard>();

        cardPadding = LayoutUtil.dp( 24 );

        if ( topicId == null )
        {
            presenter = new RecommendPresenter( this );
            // Only the general feed registers its presenter with RecommendManager, replacing any
            // presenter registered earlier.
            RecommendManager.getInstance().setListener( (RecommendPresenter)presenter );
        }
        else
        {
            presenter = new TopicRecommendSource( this, topicId );
        }

        loadingView = new WaRecommendLoadingView( context, this.presenter );

        if ( topicId == null )
        {
            // Automatic loading is turned off only for the general feed.
            loadingView.setAutoLoading( false );
        }

        loadingView.setOnRetryClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                EventTracker.getInstance().track(getContext(), "reload_btn");

                // The retry shows the loading state first and then asks the provider to reload.
                loadingView.startLoading();
                presenter.reset();
            }
        } );

        chatBar = new RecommendInputView( context );
        loadingView.setChatBar(chatBar);

        pager = new AttachAwareViewPager<RecommendCard>( context )
        {
            @Override
            protected WaBaseViewPagerItem<RecommendCard> createItem( Context context, int type )
            {
                // Type 2 always returns the single shared loadingView instance rather than a new
                // item.
                if ( type == 2 ) return loadingView;

                if ( topicId == null )
                {
                    return new WaRecommendItem( context );
                }

                return new WaRecommendItem( context, true );
            }

            @Override
            protected boolean isItemStale( Object value )
            {
                // The loading page is reported stale every time it is checked.
                if ( value instanceof WaRecommendLoadingView ) return true;

                if ( value instanceof WaRecommendItem )
                {
                    WaRecommendItem item = (WaRecommendItem)value;
                    RecommendCard model = item.getModel();

                    if ( model != null )
                    {
                        return readCards.contains( model );
                    }
                }

                return super.isItemStale( value );
            }

            @Override
            protected int getItemType( int pos )
            {
                // Example: with 3 entries, positions 0 and 1 are card pages and position 2 is the
                // loading page.
                return pos == adapter.size() - 1 ? 2 : 1;
            }

            @Override
            protected void bindItem( WaBaseViewPagerItem<RecommendCard> child, RecommendCard model )
            {
                if ( child instanceof WaRecommendItem )
                {
                    ( (WaRecommendItem)child ).setChatBar( chatBar );
                }
            }
        };

        pager.setChildAttachListener( new PageSelectionTracker<>( pager, new PageSelectionTracker.SelectionListener<RecommendCard>()
        {
            @Override
            public void onItemSelectionChanged( RecommendCard child, boolean selected )
            {
                if ( child != null )
                {
                    child.notifySelectedChanged( selected );

                    // Selecting a card prunes it and everything before it from cards.
                    if ( selected ) removeThrough( child );
                }
            }
        } ) );

        pager.setOnPageChangeListener( new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
            {
                currentPosition = position;
                // The float offset lies in [0,1), so the int cast stores 0 in practice.
                RecommendPagerView.this.positionOffset = (int)positionOffset;
            }

            @Override
            public void onPageSelected( int position )
            {
            }

            @Override
            public void onPageScrollStateChanged( int state )
            {
                scrollState = state;
            }
        } );

        addView( pager );
        addView( chatBar );

        adapter = pager.getAdapter();

        // A blank placeholder card keeps the adapter non-empty; it sits in the last slot and is
        // shown by the loading view.
        adapter.add( new RecommendCard() );
    }

    @Override
    public boolean onInterceptTouchEvent( MotionEvent event )
    {
        // The base decision is returned unchanged; the tracking below only records touch
        // positions.
        boolean first =  super.onInterceptTouchEvent( event );

        switch ( event.getAction() )
        {
            case MotionEvent.ACTION_DOWN:
            {
                downX = (int)event.getRawX();
                downY = (int)event.getRawY();

                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                int deltaX = (int)event.getRawX() - downX;
                int deltaY = (int)event.getRawY() - downY;

                // A rightward drag of more than 16dp, more than twice as horizontal as vertical,
                // while the pager is idle.
                if ( deltaX > LayoutUtil.dp( 16 ) && Math.abs(deltaX) > Math.abs( deltaY ) * 2 && scrollState == ViewPager.SCROLL_STATE_IDLE )
                {
                    int position = currentPosition;
                }

                break;
            }
        }

        return first;
    }

    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int w = MeasureSpec.getSize( widthMeasureSpec );
        int h = MeasureSpec.getSize( heightMeasureSpec );

        setMeasuredDimension( w, h );

        // A height spec of 0 is MeasureSpec.UNSPECIFIED, so the bar takes its natural height.
        chatBar.measure( widthMeasureSpec, 0 );

        // Example: a 1920 px view with a 150 px bar leaves 1770 px for the pager.
        int contentHeight = h - chatBar.getMeasuredHeight();

        LayoutUtil.setSize( pager, w, contentHeight );
    }

    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        LayoutUtil.setPosition( pager, 0, 0 );

        LayoutUtil.setPosition( chatBar, 0, getMeasuredHeight() - chatBar.getMeasuredHeight() );
    }

    @Override
    public void onLoaded( final ArrayList<RecommendCard> value, boolean notify )
    {
        // The insertion runs as a posted task instead of on the caller's thread.
        AppController.getInstance().post( new DelayedTask()
        {
            public void run()
            {
                // Inserting at size-1 keeps the loading page last; with only the placeholder, size
                // 1 gives index 0.
                int idx = adapter.isEmpty() ? 0 : adapter.size() - 1;


                // Null or empty results leave both cards and the adapter untouched.
                if ( value != null && ! value.isEmpty() )
                {
                    cards.addAll( value );
                    adapter.addAll( idx, value );
                }
            }
        } );
    }

    @Override
    public void onError()
    {
        AppController.getInstance().post( new DelayedTask()
        {
            public void run()
            {
                loadingView.onErr();
            }
        } );
    }

    // Drops every pending card up to and including the given one.
    public void removeThrough( RecommendCard remove )
    {
        synchronized ( lock )
        {
            // A card not in the list leaves it unchanged.
            if ( !cards.contains( remove ) ) return;

            // Iterates a copy so removing from cards does not disturb the loop; for example, cards
            // [A, B, C] and removeThrough(B) leave [C].
            ArrayList<RecommendCard> copy = new ArrayList<>( cards );

            for ( RecommendCard item : copy )
            {
                cards.remove( item );

                if ( item == remove ) break;
            }
        }
    }

    public String getCurrentTopic()
    {
        WaViewPagerAdapter< RecommendCard > adapter = pager.getAdapter();

        try
        {
            // Any failure, such as an index out of range or the placeholder card with no topicTip,
            // ends in null.
            RecommendCard model = adapter.get( pager.getCurrentItem() );

            return model == null ? null : model.topicTip.getTopic();
        }
        catch ( Exception e )
        {

        }

        return null;
    }
}
