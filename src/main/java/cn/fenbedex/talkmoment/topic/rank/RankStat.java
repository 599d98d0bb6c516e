/*
 * Plain fields for a ranked entry: rank, name, heat, count, iconRes, price.
 */
package cn.fenbedex.talkmoment.topic.rank;

public class RankStat {

    int rank;
    String name;
    int heat;
    int count;
    int iconRes;
    int price;
}
