/*
 * Turns the setting row into an on/off row: the constructor puts a Switch in place of the base
 * row's value text, and the checked state is read and set through that Switch.
 */
package cn.fenbedex.talkmoment.activity;

import android.content.Context;
import android.widget.Switch;

/**
 * A setting row with a switch on the right.
 */
public class SwitchSettingItem extends TextSettingItem {

    private final Switch switchView;

    public SwitchSettingItem(Context context) {
        super(context);
        switchView = new Switch(context);
        setValueView(switchView);
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }
}
