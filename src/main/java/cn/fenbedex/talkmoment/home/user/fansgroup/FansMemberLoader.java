/*
 * Pages fans group members into RecommendCard items for the DataProvider base, fetching them
 * through FansGroupRepository. Each page request from the fetcher goes to loadMembers, and refresh
 * is switched off. onNewData stamps every incoming card with a sort value before the base class
 * gets the list.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.home.user.FansGroupRepository;
import unnamed.DataProvider;
import unnamed.Item;
import unnamed.PageFetcher;

public class FansMemberLoader extends DataProvider<RecommendCard> {
    private String groupId;

    FansMemberLoader(String groupId) {
        this.groupId = groupId;
        setFetcher(new PageFetcher() {

            @Override
            public void load(long l, ResultCallback2 resultCallback2) {
                // The repository receives one less than the value the provider passes in; for
                // example, 1 becomes 0.
                loadMembers(l - 1, resultCallback2);
            }

            @Override
            public boolean refresh(long l, ResultCallback2 resultCallback2) {
                return false;
            }

            @Override
            public boolean canRefresh() {
                return false;
            }
        });
    }

    private void loadMembers(long offset, final ResultCallback2 callback) {
        FansGroupRepository.getInstance().loadMembers(groupId, offset, new FansGroupRepository.FansGroupDataCallback() {
            @Override
            public void onDataLoaded(ArrayList<RecommendCard> items, long groupSize) {
                // groupSize is ignored, and only the item list is passed on.
                callback.onResult(items);
            }

            @Override
            public void onError(String errorMsg) {
                // A failed request is reported as a null result.
                callback.onResult(null);
            }
        });
    }

    @Override
    protected void onNewData(ArrayList<Item> newData) {
        // A card whose group status sort value is 0 gets getDefaultOrder(), which is
        // Long.MAX_VALUE. Any other value is copied as it is. Every override is set before the
        // list reaches super.onNewData.
        for (Item item : newData) {
            if (item instanceof RecommendCard) {
                RecommendCard currentCard = (RecommendCard) item;
                if (currentCard.cardState.getmFansGroupStatus().getSortValue() == 0) {
                    currentCard.sortOverride = getDefaultOrder();
                } else {
                    currentCard.sortOverride = currentCard.cardState.getmFansGroupStatus().getSortValue();
                }
            }
        }

        super.onNewData(newData);
    }

    @Override
    protected long getDefaultOrder() {
        return Long.MAX_VALUE;
    }
}
