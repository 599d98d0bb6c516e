/*
 * Draws a 60dp settings row with an optional circular icon and a label on the left and an inflated
 * Switch on the right. The constructor builds the children and routes the switch's check changes
 * to whichever listener was last set through setOnCheckedChangeListener. That lets the listener be
 * swapped or cleared without touching the Switch. onMeasure gives the icon, switch and label fixed
 * boxes, and onLayout places them in from each edge.
 */
package cn.fenbedex.talkmoment.home;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.R;

import unnamed.LayoutUtil;

/**
 * 带开关且有icon的item view
 */
public class SwitchItemView extends ViewGroup
{
    private ImageView iconView;
    private TextView labelView;
    private Switch switchView;

    private int iconSize;
    private int labelStart;

    private CompoundButton.OnCheckedChangeListener checkedListener;


    public SwitchItemView(Context context, String name)
    {
        this(context, 0, name);
    }

    /**
     * An icon of 0 creates no icon view, and layout then starts the label closer to the left edge.
     */
    public SwitchItemView(Context context, int icon, String name)
    {
        super(context);

        setBackgroundColor(Color.WHITE);

        iconSize = ViewLayoutUtils.dipToPx(getContext(), 32);
        labelStart = ViewLayoutUtils.dipToPx(getContext(), 12);

        if (icon != 0) {
            iconView = new ImageView(getContext());
            iconView.setBackgroundResource(R.drawable.bg_oval_fill);
            iconView.setImageResource(icon);
            // CENTER draws the image unscaled in the middle of the 32dp oval background.
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            addView(iconView);
        }

        labelView = new TextView(getContext());
        labelView.setTextSize(15);
        labelView.setTextColor(getResources().getColor(cn.fenbedex.talkmoment.R.color.name_color));
        labelView.setText(name);
        labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(labelView);

        // Inflated with a null parent, so onMeasure, not XML layout params, decides the switch's
        // size.
        switchView = (Switch) LayoutInflater.from(context).inflate(R.layout.settings_switch_button, null);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // With no listener set, the change is dropped.
                if(checkedListener != null){
                    checkedListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
        addView(switchView);
    }


    public Switch getSwitch()
    {
        return switchView;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        this.checkedListener = listener;
    }


    /**
     * CompoundButton calls its change listener on programmatic changes too, so this also reaches
     * checkedListener when the state actually changes.
     */
    public void setChecked(boolean checked){
        switchView.setChecked(checked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = ViewLayoutUtils.dipToPx(getContext(), 60);

        if (iconView != null) {
            ViewLayoutUtils.measureView(iconView, iconSize, iconSize);
        }

        // The width is UNSPECIFIED so the switch keeps its natural width; the height is exactly
        // 31dp.
        int sw = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int sh = MeasureSpec.makeMeasureSpec(LayoutUtil.dpToPx(31), MeasureSpec.EXACTLY);

        switchView.measure(sw, sh);

        ViewLayoutUtils.measureView(labelView, ViewLayoutUtils.dipToPx(getContext(), 240), hSize);


        // The row's height is always 60dp, whatever height spec is passed in.
        setMeasuredDimension(wSize, hSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Trace: with an icon, the icon sits at 12dp and the label at 12 + 32 + 4 = 48dp; without
        // one, the label sits at 16dp.
        int caY = 0;
        int caX = labelStart;
        if (iconView != null) {
            caY = (getMeasuredHeight() - iconView.getMeasuredHeight()) / 2;
            ViewLayoutUtils.layoutAt(iconView, caX, caY);
            caX = caX + iconView.getMeasuredWidth();
        }

        caX += ViewLayoutUtils.dipToPx(getContext(), 4);

        ViewLayoutUtils.layoutAt(labelView, caX, 0);

        int sw = switchView.getMeasuredWidth();
        // The switch's right edge sits labelStart (12dp) in from the right, and the switch is
        // centred vertically.
        caX = getMeasuredWidth() - sw - labelStart;
        caY = (getMeasuredHeight() - switchView.getMeasuredHeight()) / 2;

        ViewLayoutUtils.layoutAt(switchView, caX, caY);
    }
}
