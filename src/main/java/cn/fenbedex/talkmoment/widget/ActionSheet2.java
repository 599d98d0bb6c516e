/*
 * Turns a string list and a select listener into an ActionSheet list sheet. Each setter stores its
 * part and rebuilds the rows, so the two can be set in either order. A picked row closes the sheet
 * and reaches the listener as index, then text.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * A list sheet set up item list first: the picked item goes to the select listener.
 */
public class ActionSheet2 extends ActionSheet {

    public interface PopupSelectListener {
        void onSelect(int index, String item);
    }

    private List<String> list;
    private PopupSelectListener selectListener;

    public ActionSheet2(Context context) {
        super(context);
    }

    public void setList(List<String> list) {
        this.list = list;
        bind();
    }

    public void setList(String[] list) {
        setList(Arrays.asList(list));
    }

    public void setSelectListener(PopupSelectListener listener) {
        selectListener = listener;
        bind();
    }

    /**
     * Does nothing until a list is set. The listener field is read when a row is picked, so the
     * one current at that moment is told.
     */
    private void bind() {
        if (list == null) {
            return;
        }
        setList(null, list, new ListDialogListener() {
            @Override
            public void onItemClick(String title, int index, int id) {
                if (selectListener != null) {
                    selectListener.onSelect(index, title);
                }
            }
        });
    }
}
