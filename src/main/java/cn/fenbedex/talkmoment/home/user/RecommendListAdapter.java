/*
 * Fits paged loading of recommend cards into a DataProvider by installing a PageLoader that
 * forwards each request to the subclass's loadPage. On success the list goes to the loader
 * callback, the total goes to the listener and loadedPages counts up; an error delivers null.
 * Before cards reach the base class, their sortOverride is set from cursorOf.
 */
package cn.fenbedex.talkmoment.home.user;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.DataProvider;
import unnamed.Item;
import unnamed.PageLoader;

public abstract class RecommendListAdapter extends DataProvider<RecommendCard> {
    protected int loadedPages = 0;

    public interface OnPageLoadedListener {
        void onPageLoaded(long total);
    }

    public RecommendListAdapter(final OnPageLoadedListener listener) {
        setPageLoader(new PageLoader() {
            @Override
            public boolean loadPrevious(long batchId, ResultCallback2 callback) {
                return false;
            }

            @Override
            public void loadPage(long batchId, final ResultCallback2 callback) {
                // Steps forward from batchId when hasMore is true and back otherwise; batchId 3
                // requests page 4 or page 2.
                long page = hasMore() ? batchId + 1 : batchId - 1;
                FansGroupRepository.FansGroupDataCallback c = new FansGroupRepository.FansGroupDataCallback() {
                    @Override
                    public void onSuccess(ArrayList<RecommendCard> list, long total) {
                        callback.onResult(list);
                        if (list != null && !list.isEmpty()) {
                            // The reported total is never below the size of the page just
                            // received: a total of 0 with 5 cards reports 5. An empty or null list
                            // keeps the server's total.
                            total = Math.max(total, list.size());
                        }
                        if(listener != null) {
                            listener.onPageLoaded(total);
                        }
                        // Counted only on success, after both the callback and the listener have
                        // run.
                        loadedPages++;
                    }

                    @Override
                    public void onError(String error) {
                        callback.onResult(null);
                    }
                };
                RecommendListAdapter.this.loadPage(page, c);
            }

            @Override
            public boolean hasMore() {
                return getPageEnd() != Long.MAX_VALUE;
            }
        });

    }

    /**
     * Subclasses override this to supply the sort value; as written, it returns the same field it
     * is written back to.
     */
    protected long cursorOf(RecommendCard item) {
        return item.sortOverride;
    }

    @Override
    protected void onDataLoaded(ArrayList<Item> result) {
        if (result != null) {
            for (Item card : result) {
                if (card instanceof RecommendCard) {
                    ((RecommendCard) card).sortOverride = cursorOf((RecommendCard) card);
                }
            }
        }
        super.onDataLoaded(result);
    }


    @Override
    protected long getPageEnd() {
        return Long.MAX_VALUE;
    }

    protected abstract void loadPage(long page, FansGroupRepository.FansGroupDataCallback callback);
}
