package cn.fenbedex.corelib.core;

/**
 * Hands back one page of a paged request: the error (null on success) and three values, e.g.
 * the items, the total count and an extra.
 */
public interface PageCallback<A, B, C> {

    void onPage(Exception e, A first, B second, C third);
}
