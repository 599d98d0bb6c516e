/*
 * Draws one fixed-height settings row: an optional circular icon and a label laid out from the
 * left, and an arrow plus an optional extra view packed in from the right. The constructor creates
 * the children once. onMeasure gives each child a fixed dp box and sizes the row to the parent's
 * width and 60dp height. onLayout then places the children by moving a cursor caX in from each
 * edge. setAddOn attaches a view that is measured from its own layout params and placed to the
 * left of the arrow.
 */
package cn.fenbedex.talkmoment.home;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.R;

/**
 * 带箭头和图标的item view
 */
public class ArrowItemView extends ViewGroup
{

    private int paddingStart;
    private int rowHeight;
    private int arrowSize;
    private int iconSize;

    private ImageView iconView;
    private TextView labelView;
    private ImageView arrowView;

    private View addOn;

    public ArrowItemView(Context context, String title)
    {
        this(context, 0, title);
    }

    /**
     * An icon of 0 creates no icon view, so iconView stays null and both onMeasure and onLayout
     * skip it.
     */
    public ArrowItemView(Context context, int icon, String title)
    {
        super(context);

        setBackgroundColor(Color.WHITE);

        iconSize = ViewLayoutUtils.dipToPx(getContext(), 18);
        paddingStart = ViewLayoutUtils.dipToPx(getContext(), 16);
        rowHeight = ViewLayoutUtils.dipToPx(getContext(), 60);

        arrowSize = ViewLayoutUtils.dipToPx(getContext(), 18);

        if (icon != 0) {
            iconView = new ImageView(getContext());
            iconView.setBackgroundResource(R.drawable.bg_oval_fill);
            iconView.setImageResource(icon);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(iconView);
        }

        labelView = new TextView(getContext());
        labelView.setTextSize(15);
        labelView.setTextColor(getResources().getColor(cn.fenbedex.talkmoment.R.color.name_color));
        labelView.setText(title);
        labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(labelView);

        arrowView = new ImageView(getContext());
        arrowView.setImageResource(cn.fenbedex.talkmoment.R.drawable.right_row_arrow_48);
        addView(arrowView);

    }


    public void setName(String name)
    {
        labelView.setText(name);
    }


    /**
     * Hiding uses GONE because onLayout checks visibility to decide whether to reserve arrow
     * space; when the arrow is hidden, the add-on's right edge moves to 14dp from the row's edge.
     */
    public void setArrowVisible(boolean visible)
    {
        if (visible) {
            arrowView.setVisibility(VISIBLE);
        } else {
            arrowView.setVisibility(GONE);
        }
    }

    /**
     * A view added without layout params gets the ViewGroup defaults (wrap content both ways),
     * which onMeasure then reads.
     */
    public void setAddOn(View addOn)
    {
        this.addOn = addOn;
        addView(this.addOn);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int wSize = MeasureSpec.getSize(widthMeasureSpec);


        if (iconView != null) {
            ViewLayoutUtils.measureView(iconView, iconSize, iconSize);
        }

        // The label gets a 240dp by row-height box, and its vertical-center gravity lets onLayout
        // place it at y=0.
        ViewLayoutUtils.measureView(labelView, ViewLayoutUtils.dipToPx(getContext(), 240), rowHeight);

        ViewLayoutUtils.measureView(arrowView, arrowSize, arrowSize);

        if(addOn != null){
            ViewGroup.LayoutParams params = addOn.getLayoutParams();


            // WRAP_CONTENT becomes an UNSPECIFIED spec, so the add-on picks its own size;
            // MATCH_PARENT takes the whole row width; any other value is an exact pixel size.
            int w = 0;
            if(params.width == LayoutParams.WRAP_CONTENT){
                w = MeasureSpec.UNSPECIFIED;
            }else if(params.width == LayoutParams.MATCH_PARENT){
                w = MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.EXACTLY);
            }else{
                w = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
            }


            int h = 0;
            if(params.height == LayoutParams.WRAP_CONTENT){
                h = MeasureSpec.UNSPECIFIED;
            }else if(params.height == LayoutParams.MATCH_PARENT){

                // This uses the incoming spec's height, not rowHeight, so it can exceed the 60dp
                // row.
                h = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);

            }else{
                h = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            }

            addOn.measure(w, h);
        }


        setMeasuredDimension(wSize, rowHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Trace with an icon: the icon sits at 16dp, and the label starts at 16 + 18 + 12 = 46dp.
        int caY = 0;
        int caX = paddingStart;
        if (iconView != null) {
            caY = (getMeasuredHeight() - iconView.getMeasuredHeight()) / 2;
            ViewLayoutUtils.layoutAt(iconView, caX, caY);
            caX = caX + iconView.getMeasuredWidth() + ViewLayoutUtils.dipToPx(getContext(), 12);
        }

        ViewLayoutUtils.layoutAt(labelView, caX, 0);

        caX = getMeasuredWidth();



        if (arrowView.getVisibility() == VISIBLE) {
            // The arrow's right edge sits paddingStart in from the right, so x = width - 18dp -
            // 16dp.
            caX -= arrowView.getMeasuredWidth() + paddingStart;
            caY = (getMeasuredHeight() - arrowView.getMeasuredHeight()) / 2;

            ViewLayoutUtils.layoutAt(arrowView, caX, caY);
        }else{
            caX -= ViewLayoutUtils.dipToPx(getContext(), 4);
        }


        if(addOn != null){
            // The add-on's right edge sits 10dp left of the cursor, which is either the arrow's
            // left edge or 4dp in from the row's edge.
            caX = caX - (ViewLayoutUtils.dipToPx(getContext(), 10) + addOn.getMeasuredWidth());
            caY = (getMeasuredHeight() - addOn.getMeasuredHeight()) / 2;

            ViewLayoutUtils.layoutAt(addOn, caX, caY);
        }

    }
}
