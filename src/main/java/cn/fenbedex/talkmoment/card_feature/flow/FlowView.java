package cn.fenbedex.talkmoment.card_feature.flow;

/**
 * The footer of a flow under the name some lists use; the same as FlowActions.
 */
public interface FlowView extends FlowActions {

    interface ActionListener extends FlowActions.ActionListener {
    }
}
