package cn.fenbedex.talkmoment.card_feature.flow;

/**
 * A footer of a flow that asks its owner for more, or for a retry.
 */
public interface FlowActions {

    void setActionInterface(ActionListener listener);

    /**
     * What the footer asks for. Owners implement it as onAction or as onLoadMore; a retry is the
     * same request.
     */
    interface ActionListener {
        default void onRetry() {
            onAction();
        }

        default void onAction() {
            onLoadMore();
        }

        default void onLoadMore() {
        }
    }
}
