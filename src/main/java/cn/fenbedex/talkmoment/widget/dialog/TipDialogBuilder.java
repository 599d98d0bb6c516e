package cn.fenbedex.talkmoment.widget.dialog;

import android.content.Context;
import android.view.View;

import unnamed.DialogBuilder;

/**
 * Builds a dialog that tells the user something and has them confirm it.
 */
public class TipDialogBuilder {

    private String message;
    private boolean cancelable = true;
    private View.OnClickListener confirmListener;

    public TipDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /** A dialog that is not cancelable closes only through its confirm button. */
    public TipDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TipDialogBuilder setOnConfirmClickListener(View.OnClickListener listener) {
        confirmListener = listener;
        return this;
    }

    /** The dialog, ready to show; its confirm button closes it, then tells the listener. */
    public DialogBuilder create(Context context) {
        final DialogBuilder dialog = new DialogBuilder(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setShowCancel(cancelable);
        dialog.getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
        });
        return dialog;
    }
}
