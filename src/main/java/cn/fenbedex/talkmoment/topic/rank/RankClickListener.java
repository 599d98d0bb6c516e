package cn.fenbedex.talkmoment.topic.rank;

/**
 * Told which group of a rank list was picked, from a list row or from the top-three podium.
 */
public interface RankClickListener {
    void selectItem(WaGroupRankItemView item);

    default void onRankClick(WaGroupRankItemView item) {
        selectItem(item);
    }
}
