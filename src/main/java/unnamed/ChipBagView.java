/*
 * Data moves one way: the constructor builds the views and starts loadChips, the server reply is
 * posted to the UI thread, showChips turns it into the chips list and saves a copy with
 * ChipManager, and grid.bind rebuilds one cell per chip. Taps go back through onChipClick, which
 * either toggles a chip in the selected list or opens its exchange page. The chips, selected and
 * editing fields are shared by the outer view, the grid and the discard button, and every change
 * to them is followed by grid.bind so the outlines and counts match. Discarding sends one server
 * request per selected chip and reloads the bag after the last reply. The title bar sits at the
 * top, the discard button at the bottom, and the scroll view and empty text share the space
 * between.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChipManager;
import cn.fenbedex.talkmoment.topic.rank.PrizeItem;
import cn.fenbedex.talkmoment.widget.TitleBar2;

/**
 * The lottery's chip bag ("碎片背包"): the user's prize chips from the server in a three-column
 * grid, each with its icon, name and owned/required count. A tap on a chip opens its exchange
 * page. "编辑" switches to edit mode, where taps select chips and "丢弃" throws the selected ones
 * away on the server; back leaves edit mode first.
 */
public class ChipBagView extends ViewGroup {

    /**
     * Used both to split the width into cells and to count rows, so a different value changes both
     * together.
     */
    private static final int COLUMNS = 3;
    /**
     * Each cell is shrunk by this gap and offset by half of it, which leaves a full gap between
     * neighbouring cells.
     */
    private final int gap = LayoutUtil.dp(8);

    private final TitleBar2 titleBar;
    private final ScrollView scrollView;
    private final ChipGrid grid;
    private final TextView emptyView;
    private final TextView discardButton;

    /**
     * The chips as last loaded, in server order, and the selected subset of them; selection is
     * matched with equals through contains and remove.
     */
    private final List<PrizeItem> chips = new ArrayList<>();
    private final List<PrizeItem> selected = new ArrayList<>();
    /**
     * True in edit mode, where taps select chips instead of opening them.
     */
    private boolean editing;

    public ChipBagView(Context context) {
        super(context);
        setBackgroundColor(LayoutUtil.getPageBackgroundColor());

        titleBar = new TitleBar2(context);
        titleBar.setTitle("碎片背包");
        titleBar.setActionText("编辑");
        // The one title-bar action toggles the mode; leaving goes through exitEditing so the
        // selection is dropped as well.
        titleBar.setAction(new DelayedTask() {
            @Override
            public void execute() {
                if (editing) {
                    exitEditing();
                } else {
                    setEditing(true);
                }
            }
        });
        addView(titleBar);

        grid = new ChipGrid(context);
        scrollView = new ScrollView(context);
        scrollView.addView(grid);
        addView(scrollView);

        emptyView = new TextView(context);
        emptyView.setText("背包里还没有碎片");
        emptyView.setTextSize(14);
        emptyView.setTextColor(0xFF999999);
        emptyView.setGravity(Gravity.CENTER);
        // Hidden until the first reply, so an empty bag is not shown while the load is still
        // running.
        emptyView.setVisibility(GONE);
        addView(emptyView);

        discardButton = new TextView(context);
        discardButton.setTextSize(16);
        discardButton.setTextColor(0xFFFFFFFF);
        discardButton.setGravity(Gravity.CENTER);
        discardButton.setBackgroundColor(0xFFFF614C);
        // Shown only in edit mode; onMeasure gives it no height otherwise, so the grid takes that
        // space.
        discardButton.setVisibility(GONE);
        discardButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                discardSelected();
            }
        });
        addView(discardButton);

        // The chips arrive later through the callback; until then the grid has no cells.
        loadChips();
    }

    public boolean isEditing() {
        return editing;
    }

    /** Leaves edit mode and drops the selection. */
    public void exitEditing() {
        setEditing(false);
    }

    /**
     * Both entering and leaving clear the selection, so edit mode always starts with nothing
     * selected; requestLayout is needed because the button's visibility changes the content
     * height.
     */
    private void setEditing(boolean editing) {
        this.editing = editing;
        selected.clear();
        titleBar.setActionText(editing ? "完成" : "编辑");
        discardButton.setVisibility(editing ? VISIBLE : GONE);
        updateDiscardButton();
        grid.bind();
        requestLayout();
    }

    private void updateDiscardButton() {
        // For example, two selected chips show "丢弃(2)"; none shows the bare label.
        discardButton.setText(selected.isEmpty() ? "丢弃" : "丢弃(" + selected.size() + ")");
    }

    /** Fetches the user's chips from the server and shows them. */
    private void loadChips() {
        ChipManager.getInstance().loadChips(new ResultCallback2<JSONArray>() {
            @Override
            public void onResult(final JSONArray result) {
                // post moves the result onto the view's UI thread before showChips changes any
                // views.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showChips(result);
                    }
                });
            }
        });
    }

    private void showChips(JSONArray result) {
        // Cleared first, so a null result leaves an empty bag and shows the empty text.
        chips.clear();
        if (result != null) {
            for (int i = 0; i < result.length(); i++) {
                // Each entry is parsed in its own try, so an entry missing a required field is
                // skipped and the rest are kept; chip_icon alone is optional and becomes empty
                // when absent.
                try {
                    JSONObject json = result.getJSONObject(i);
                    PrizeItem chip = new PrizeItem();
                    chip.uid = json.getInt("uid");
                    chip.type = json.getString("type");
                    chip.order = json.getInt("order");
                    chip.name = json.getString("name");
                    chip.icon = json.getString("icon");
                    chip.chipIcon = json.optString("chip_icon");
                    chip.owned = json.getInt("owned");
                    chip.required = json.getInt("required");
                    // Chips with none owned are left out of the bag.
                    if (chip.owned > 0) {
                        chips.add(chip);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // A copy is saved, so later changes to chips do not reach ChipManager's list.
        ChipManager.getInstance().saveChips(new ArrayList<>(chips));
        emptyView.setVisibility(chips.isEmpty() ? VISIBLE : GONE);
        grid.bind();
    }

    private void onChipClick(PrizeItem chip) {
        if (editing) {
            // remove returns false when the chip was not selected, and it is then added: one tap
            // selects, the next deselects.
            if (!selected.remove(chip)) {
                selected.add(chip);
            }
            updateDiscardButton();
            grid.bind();
        } else {
            AppController.getInstance().pushView(new RewardExchangeView(getContext(), chip), new ActivityRouter.PageCallback());
        }
    }

    /** Discards every selected chip on the server, then shows the bag again. */
    private void discardSelected() {
        // With nothing selected there is no request and no toast.
        if (selected.isEmpty()) {
            return;
        }
        // The selection is copied so changes to it during the requests do not affect the loop; the
        // one-element arrays let the callbacks count replies and record a failure.
        final List<PrizeItem> toDiscard = new ArrayList<>(selected);
        final int[] pending = {toDiscard.size()};
        final boolean[] failed = {false};
        for (PrizeItem chip : toDiscard) {
            ChipManager.getInstance().discardChip(chip.name, new ResultCallback2<String>() {
                @Override
                public void onResult(String result) {
                    JSONObject json = StringUtils.parseJsonObject(result);
                    // A reply that is not JSON, has no err_no (read as -1) or any non-zero err_no
                    // marks the whole discard as failed.
                    if (json == null || json.optInt("err_no", -1) != 0) {
                        failed[0] = true;
                    }
                    // Only the last reply finishes: with three chips pending goes 3, 2, 1, 0 and
                    // just the third reply shows the toast, leaves edit mode and reloads.
                    if (--pending[0] == 0) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                JsonUtil.showToast(getContext(), failed[0] ? "丢弃碎片失败" : "丢弃碎片成功");
                                exitEditing();
                                loadChips();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutUtil.measure(titleBar, width, 0);
        // 48dp while the discard button shows, otherwise nothing is reserved for it.
        int buttonHeight = discardButton.getVisibility() == VISIBLE ? LayoutUtil.dp(48) : 0;
        LayoutUtil.measureExactly(discardButton, width, buttonHeight);
        // For example, a 1920px-tall view with a 150px title and a 144px button leaves 1626px for
        // the content.
        int contentHeight = height - titleBar.getMeasuredHeight() - buttonHeight;
        LayoutUtil.measureExactly(scrollView, width, contentHeight);
        // The empty text gets the same area as the scroll view; its visibility decides which one
        // is seen.
        LayoutUtil.measureExactly(emptyView, width, contentHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(titleBar, 0, 0);
        LayoutUtil.layout(scrollView, 0, titleBar.getMeasuredHeight());
        LayoutUtil.layout(emptyView, 0, titleBar.getMeasuredHeight());
        // Placed against the bottom edge; with zero height outside edit mode it takes no visible
        // space.
        LayoutUtil.layout(discardButton, 0, getMeasuredHeight() - discardButton.getMeasuredHeight());
    }

    /** The chips in rows of three square cells. */
    private class ChipGrid extends ViewGroup {

        ChipGrid(Context context) {
            super(context);
        }

        /**
         * Rebuilds every cell, because a cell's outline is fixed when it is made; any change in
         * chips or selection needs another bind.
         */
        void bind() {
            removeAllViews();
            for (final PrizeItem chip : chips) {
                ChipCell cell = new ChipCell(getContext(), chip, selected.contains(chip));
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onChipClick(chip);
                    }
                });
                addView(cell);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The slot width for each column: a 1080px width with 48px page padding gives (1080 -
            // 96) / 3 = 328px, and each cell is that minus the gap.
            int cell = (width - LayoutUtil.getPagePadding() * 2) / COLUMNS;
            for (int i = 0; i < getChildCount(); i++) {
                LayoutUtil.measureExactly(getChildAt(i), cell - gap, cell - gap);
            }
            // Rounds up, so a partly filled last row still counts: 7 chips give (7 + 2) / 3 = 3
            // rows.
            int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
            setMeasuredDimension(width, rows * cell + LayoutUtil.getPagePadding() * 2);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Page padding plus half a gap puts each cell in the middle of its slot.
            int padding = LayoutUtil.getPagePadding() + gap / 2;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The slot width is rebuilt from the cell width plus the gap; child i goes to
                // column i % 3 and row i / 3.
                int cell = child.getMeasuredWidth() + gap;
                LayoutUtil.layout(child, padding + (i % COLUMNS) * cell, padding + (i / COLUMNS) * cell);
            }
        }
    }

    /** One chip: its icon, name and owned/required count; outlined while selected. */
    private static class ChipCell extends ViewGroup {
        private final ImageView icon;
        private final TextView name;
        private final TextView count;

        ChipCell(Context context, PrizeItem chip, boolean selected) {
            super(context);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFFFFFFFF);
            background.setCornerRadius(LayoutUtil.dp(6));
            if (selected) {
                background.setStroke(LayoutUtil.dp(2), 0xFFFF7A00);
            }
            setBackgroundDrawable(background);

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The chip's own icon is preferred, falling back on the prize icon when it is null or
            // empty.
            String iconUrl = chip.chipIcon != null && !chip.chipIcon.isEmpty() ? chip.chipIcon : chip.icon;
            ImageLoader.with(context).load(iconUrl).into(icon);
            addView(icon);

            name = new TextView(context);
            name.setText(chip.name);
            name.setTextSize(12);
            name.setTextColor(0xFF424242);
            name.setGravity(Gravity.CENTER);
            name.setSingleLine();
            addView(name);

            count = new TextView(context);
            count.setText(chip.owned + "/" + chip.required);
            count.setTextSize(11);
            count.setTextColor(0xFFFF7A00);
            count.setGravity(Gravity.CENTER);
            addView(count);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int inset = LayoutUtil.dp(6);
            LayoutUtil.measure(name, width - inset * 2, 0);
            LayoutUtil.measure(count, width - inset * 2, 0);
            // The icon gets the height left after both texts and four insets, and never less than
            // zero on small cells.
            int iconSize = Math.max(0, height - name.getMeasuredHeight() - count.getMeasuredHeight() - inset * 4);
            LayoutUtil.measureExactly(icon, iconSize, iconSize);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int inset = LayoutUtil.dp(6);
            // Two insets above the icon, one between icon and name, the count right under the
            // name, which leaves the fourth inset below.
            LayoutUtil.layout(icon, (getMeasuredWidth() - icon.getMeasuredWidth()) / 2, inset * 2);
            LayoutUtil.layout(name, inset, icon.getBottom() + inset);
            LayoutUtil.layout(count, inset, name.getBottom());
        }
    }
}
