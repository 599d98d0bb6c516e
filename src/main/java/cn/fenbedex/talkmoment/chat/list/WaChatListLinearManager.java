/*
 * A linear layout manager whose smooth scroll brings the target item to the bottom edge of the
 * list. When the scroll stops, it reports the target position to an optional listener.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class WaChatListLinearManager extends LinearLayoutManager {

    public interface OnScrollStopListener {
        void onScrollStopped(int position);
    }

    private Context                    mContext;
    private OnScrollStopListener       mListener;

    public WaChatListLinearManager(Context context, OnScrollStopListener stopListener) {
        super(context);

        mContext = context;
        mListener = stopListener;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       final int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_END lines up the target's bottom with the list's bottom when scrolling
                // to it.
                return SNAP_TO_END;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // This is 25 ms per inch. At 480 dpi that is about 0.052 ms per pixel, so 1000
                // pixels take about 52 ms.
                return 25f / displayMetrics.densityDpi;
            }

            @Override
            protected void onStop() {
                super.onStop();

                // Without a listener the stop is simply not reported.
                if(mListener == null)
                    return;

                // Reports the requested position, not where scrolling ended. onStop also runs when
                // the scroll is cut short.
                mListener.onScrollStopped(position);
            }
        };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
