/*
 * Timestamped message record whose time is both its time and sort value; it never reports skipping
 * the unread check.
 */
package unnamed;

public class CardMessage implements UniqueItem {
    public long time;
    public long uniqueId;
    public String extraData;

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public long getSortValue() {
        return time;
    }

    @Override
    public long getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean didSkipUnReadCheck() {
        return false;
    }
}
