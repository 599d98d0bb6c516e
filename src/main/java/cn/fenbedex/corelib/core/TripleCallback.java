package cn.fenbedex.corelib.core;

/**
 * A {@link PageCallback} whose users implement it as {@code onResult}.
 */
public interface TripleCallback<A, B, C> extends PageCallback<A, B, C> {

    void onResult(Exception e, A first, B second, C third);

    @Override
    default void onPage(Exception e, A first, B second, C third) {
        onResult(e, first, second, third);
    }
}
