/*
 * Pages through a keyword search of groups on top of DataProvider, with paging turned on. The data
 * listener always allows loading, never serves a cache, and sends each page index to loadPage.
 * Responses for a keyword other than the current one are dropped before reaching the callback.
 * Each loaded item is given a 1-based position offset by pageOffset.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback2;
import unnamed.DataListener;
import unnamed.DataProvider;
import unnamed.Item;

public class FansGroupSearchList extends DataProvider<FansGroupModel> {
    private String keyword;

    public FansGroupSearchList(String keyword) {
        super();
        this.keyword = keyword;
        this.pagingEnabled = true;
        this.setDataListener(new DataListener() {
            @Override
            public boolean canLoad() {
                return true;
            }

            @Override
            public boolean onLoadCache(long index, ResultCallback2 callback2) {
                return false;
            }

            @Override
            public void onLoad(long index, ResultCallback2 callback2) {
                loadPage(FansGroupSearchList.this.keyword, index, callback2);
            }
        });
    }

    /**
     * Clears before swapping the keyword and reloading, so old items disappear and any replies
     * still pending for the old keyword fail the check in loadPage.
     */
    public void setKeyword(String keyword) {
        this.clear();
        this.keyword = keyword;
        this.reload();
    }

    /**
     * The keyword is captured when the request is sent and compared with the field when the reply
     * arrives; a dropped reply never calls callback.
     */
    private void loadPage(final String keyword, long currentPage, final ResultCallback2 callback) {
        FansGroupManager.searchGroupsPage(keyword, new ResultCallback2<ArrayList<FansGroupModel>>() {
            @Override
            public void onResult(ArrayList<FansGroupModel> result) {
                // Drop results that belong to an outdated keyword
                if (!keyword.equals(FansGroupSearchList.this.keyword)) {
                    return;
                }
                callback.onResult(result);
            }
        }, currentPage);
    }

    @Override
    protected long getStartIndex() {
        return 0;
    }

    @Override
    protected void onItemsLoaded(ArrayList<Item> data) {
        // position = pageOffset + index in this batch + 1. With pageOffset 20, the third item gets
        // 23.
        for (Item item : data) {
            FansGroupModel group = (FansGroupModel) item;
            group.position = pageOffset + data.indexOf(item) + 1L;
        }

        super.onItemsLoaded(data);
    }


}
