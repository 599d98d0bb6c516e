/*
 * Inserts divider rows into a page of chat cards wherever two neighbouring cards are more than a
 * minute apart. It also remembers boundary times so the next page can be divided against what is
 * already shown. appendDividers handles a newer page and prependDividers an older one. Both go
 * through insertDividers and share newestTime and oldestTime, so pages must be passed in the order
 * they are displayed.
 */
package cn.fenbedex.talkmoment.chat;

import cn.fenbedex.corelib.core.utils.DateUtils;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.chat.list.ChatListItem;

import java.util.ArrayList;
import java.util.List;

public class TimeDividerHelper {
    private long newestTime;
    private long oldestTime;

    public ArrayList<CardModel> insertDividers(ArrayList<CardModel> cards, boolean isNewer) {
        // Null or empty input is returned as it is, and leaves the stored times unchanged.
        if (cards == null || cards.isEmpty()) {
            return cards;
        }

        ArrayList<CardModel> copy = new ArrayList<>(cards);
        ArrayList<CardModel> result = new ArrayList<>();
        long prevTime = 0;
        long start = 0;
        int counter = 0;

        for (CardModel card : copy) {
            counter++;

            if (counter == 1) {
                start = card.getTime();
                // An older page's first card is compared with the last time of the previous older
                // page, so a gap across the boundary gets a divider.
                if (!isNewer) {
                    prevTime = oldestTime;
                }
            }

            addDividerIfNeeded(result, prevTime, card, false);
            prevTime = card.getTime();
            result.add(card);

            // After a newer page's last card, a divider stamped with newestTime is added if that
            // time is over a minute away.
            if (counter == copy.size() && isNewer) {
                addDividerIfNeeded(result, newestTime, card, true);
            }
        }

        // For example, a newer page with cards at 100000 and 200000 ms gets a divider before the
        // second card, stamped 200000. newestTime then becomes 100000.
        if (isNewer) {
            newestTime = start;
        } else {
            oldestTime = prevTime;
        }

        long newestDefault = newestTime;
        // On the first non-empty call both fields start at 0, so the field not set above is filled
        // too.
        if (newestDefault == 0) {
            newestTime = start;
        }

        long oldestDefaultTime = oldestTime;
        if (oldestDefaultTime == 0) {
            oldestTime = prevTime;
        }

        return result;
    }

    public ArrayList<CardModel> appendDividers(ArrayList<CardModel> messages) {
        return insertDividers(messages, true);
    }

    public ArrayList<CardModel> prependDividers(ArrayList<CardModel> messages) {
        return insertDividers(messages, false);
    }

    /** An older page of a private chat's rows, with its dividers. */
    @SuppressWarnings("unchecked")
    public ArrayList<ChatListItem> groupHistory(ArrayList<ChatListItem> items) {
        return (ArrayList) prependDividers((ArrayList) items);
    }

    /** The first rows of a private chat, with their dividers. */
    @SuppressWarnings("unchecked")
    public ArrayList<ChatListItem> groupInitial(ArrayList<ChatListItem> items) {
        return (ArrayList) appendDividers((ArrayList) items);
    }

    private void addDividerIfNeeded(List<CardModel> result, long prevTime, CardModel next, boolean isNewer) {
        // A prevTime of 0 means there is no earlier card; a gap of exactly 60000 ms adds no
        // divider.
        if (prevTime == 0 || isWithinMinute(next.getTime(), prevTime)) {
            return;
        }

        CardData divider = new CardData();
        divider.type = "new_line";

        // The divider takes the earlier time in the trailing case, and the next card's time
        // otherwise.
        if (isNewer) {
            divider.createTime = prevTime;
            divider.data = DateUtils.formatTime(prevTime);
        } else {
            divider.createTime = next.getTime();
            divider.data = DateUtils.formatTime(next.getTime());
        }

        result.add(new ChatListItem(divider));
    }

    private boolean isWithinMinute(long next, long current) {
        long gap = Math.abs(next - current);

        return gap <= 60 * 1000;
    }
}
