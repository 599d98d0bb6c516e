package cn.fenbedex.corelib.core;

/**
 * A callback typed by an item and its checked state. Its users only declare fields of this type;
 * no one calls it yet.
 */
public interface ItemCheckedCallback<A, B> {
}
