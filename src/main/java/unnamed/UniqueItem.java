/*
 * An Item that exposes a stable long id and an unread-check flag.
 */
package unnamed;

public interface UniqueItem extends Item {
	long getUniqueId();

	boolean didSkipUnReadCheck();
}
