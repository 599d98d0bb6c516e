/*
 * Builds a white, vertical settings panel for a vote with three rows, added by the constructor in
 * this order: a vote-type row, an end-time row and an anonymous switch. setModel fills the rows
 * from a WaVoteModel and must run before the type row is tapped, because the tap handler reads and
 * writes model.mMaxChoice. Picking a type writes the chosen maximum back into that same model.
 * isSingle, getEndTime and isAnonymous read the current choices back. setOptionNum tracks the
 * option count that sizes the type list.
 */
package cn.fenbedex.talkmoment.activity.vote;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.activity.TextSettingItem;
import cn.fenbedex.talkmoment.activity.SwitchSettingItem;
import cn.fenbedex.talkmoment.activity.TimeSettingItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.OnSelectChangedListener;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.Selectable;

import java.util.ArrayList;

import unnamed.LayoutUtil;

public class WaVoteSettingView extends LinearLayout {
    private TimeSettingItem timeSetting;
    private TextSettingItem styleSetting;
    private SwitchSettingItem anonymousSetting;

    /**
     * Starts as single choice. It is refreshed by setModel and by each pick in the type popup.
     */
    private boolean isSingle = true;
    /**
     * Number of vote options. The type popup offers one more entry than this, for the no-limit
     * choice.
     */
    private int optionCount;
    private WaVoteModel model;

    public WaVoteSettingView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setOrientation(VERTICAL);

        initStyleSetting();
        initTimeSetting();
        initAnonymousSetting();
    }

    public void setModel(WaVoteModel model) {
        this.model = model;
        this.isSingle = model.mIsSingle;

        // The label follows mIsSingle first and only falls back to the maximum-choice text for
        // multiple-choice votes.
        if (model.mIsSingle) {
            styleSetting.setValue("单选");
        } else {
            styleSetting.setValue(getChoiceText(model.mMaxChoice));
        }

        // Both the initial and the current time take the model's end time, replacing the "now"
        // default set in initTimeSetting.
        timeSetting.setInitTime(model.mEndTime);
        timeSetting.setTime(model.mEndTime);
        anonymousSetting.setChecked(model.mIsAnonymous);

        // A missing or empty option list is treated as the default two options with a maximum of
        // one choice.
        if (this.model.mOptions != null && this.model.mOptions.length() != 0) {
            optionCount = this.model.mOptions.length();
        } else {
            optionCount = 2;
            this.model.mMaxChoice = 1;
        }
    }

    private void initStyleSetting() {
        styleSetting = new TextSettingItem(getContext());
        styleSetting.setDesc("投票类型");
        styleSetting.setValue("单选");
        styleSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every tap, so it always reflects the current optionCount
                // and mMaxChoice.
                WaVoteStyleSelectView styleSelect = new WaVoteStyleSelectView(getContext());

                styleSelect.setOnSelectChangedListener(new OnSelectChangedListener() {
                    @Override
                    public void onSelectChanged(Selectable item, boolean selected) {
                        applyChoice((VoteChoice) item, selected);
                    }

                    public void applyChoice(VoteChoice c, boolean selected) {
                        if (selected) {
                            // A no-limit pick has maxChoice -1, so it counts as multiple choice
                            // here.
                            isSingle = c.maxChoice == 1;
                            model.mMaxChoice = c.maxChoice;
                            styleSetting.setValue(c.label);

                            // Deselect events are ignored, and only a selection closes the popup.
                            AppController.getInstance().dismiss();
                        }
                    }
                });

                // With 3 options this builds 4 entries, with maxima 1, 2, 3 and -1 (no limit). The
                // entry matching the model's current maximum is pre-checked.
                styleSelect.setInitModels(buildChoices(optionCount + 1, model.mMaxChoice));

                AppController.getInstance().show(styleSelect);
            }
        });

        addView(styleSetting, getOptionLp());
    }

    private void initTimeSetting() {
        timeSetting = new TimeSettingItem(getContext());
        // The listener does nothing. The end time is read on demand through getEndTime.
        timeSetting.setTimeChangedListener(new ResultCallback2<Long>() {
            @Override
            public void onResult(Long aLong) {

            }
        });

        timeSetting.setEnableHM(true);
        timeSetting.setDesc("结束时间");

        // Defaults to the current time until setModel supplies the model's end time.
        long now = System.currentTimeMillis();
        timeSetting.setTime(now);
        timeSetting.setInitTime(now);

        addView(timeSetting, getOptionLp());
    }

    private void initAnonymousSetting() {
        anonymousSetting = new SwitchSettingItem(getContext());
        anonymousSetting.setDesc("匿名投票");

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. This row gets a 28 dp left margin, not the
        // 44 dp of the other rows.
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.leftMargin = LayoutUtil.dp(28);

        addView(anonymousSetting, lp);
    }

    private LinearLayout.LayoutParams getOptionLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = LayoutUtil.dp(44);
        lp.rightMargin = LayoutUtil.dp(16);

        return lp;
    }

    public boolean isSingle() {
        return isSingle;
    }

    public long getEndTime() {
        return timeSetting.getTime();
    }

    public boolean isAnonymous() {
        return anonymousSetting.isChecked();
    }

    /**
     * Runs before or after setModel; without a model only the count is stored. If the current
     * maximum exceeds the new count, it is reset to 2 and the label is refreshed. For example, a
     * maximum of 4 with the count dropping to 3 becomes a maximum of 2. A no-limit maximum of -1
     * never exceeds the count, so it is kept.
     */
    public void setOptionNum(int optionCount) {
        this.optionCount = optionCount;
        if (model != null && model.mMaxChoice > optionCount) {
            model.mMaxChoice = 2;
            styleSetting.setValue(getChoiceText(model.mMaxChoice));
        }
    }

    private String getChoiceText(int maxChoice) {
        // Both 0 and 1 map to the single-choice label, and -1 maps to the no-limit label. Any
        // other value is shown as an upper bound.
        if (maxChoice == 1 || maxChoice == 0) {
            return "单选";
        } else if (maxChoice == -1) {
            return "多选，无限制";
        } else {
            return "多选， 最多" + maxChoice + "项";
        }
    }

    /**
     * Entries are indexed from 1 to size, and each maxChoice equals its index except the last,
     * which becomes -1. For example, size 4 with selected 2 gives maxima 1, 2, 3, -1 with the
     * second entry checked.
     */
    private ArrayList<VoteChoice> buildChoices(int size, int selected) {
        ArrayList<VoteChoice> choiceModels = new ArrayList<>();
        for (int index = 1; index <= size; index++) {
            VoteChoice model = new VoteChoice();
            model.index = index;
            model.maxChoice = index;

            // the last entry stands for "no limit"
            if (index == size) {
                model.maxChoice = -1;
                if (selected == -1) {
                    model.setChecked(true);
                }
            }

            // Runs for the last entry too, so a selected value equal to size also checks the
            // no-limit entry.
            if (index == selected) {
                model.setChecked(true);
            }

            model.label = getChoiceText(model.maxChoice);
            choiceModels.add(model);
        }

        return choiceModels;
    }
}
