/*
 * Builds the whole view tree in setModel and keeps selection in the TopicItem objects rather than
 * in the views. A chip tap flips its sub topic's flag, recomputes its root's flag and restyles
 * that chip, and getSelect later reads the flags back from the same list. The caller's list and
 * items are held and changed in place, so selection carries over when setModel is called again
 * with the same items.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The interest picker's list: each root topic as a heading with its sub topics below it, four to
 * a row. Tapping a sub topic selects or deselects it; getSelect returns the selected sub topics.
 */
public class TopicChoiceList extends ScrollView {
    private static final int PER_ROW = 4;

    private final LinearLayout content;
    private ArrayList<TopicItem> model = new ArrayList<>();

    public TopicChoiceList(Context context) {
        super(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setModel(ArrayList<TopicItem> roots) {
        // A null list becomes empty, so getSelect and the loops below need no null checks.
        model = roots == null ? new ArrayList<TopicItem>() : roots;
        // Clears the views of an earlier call, so a new model replaces the old one instead of
        // adding to it.
        content.removeAllViews();
        int padding = LayoutUtil.dp(15);
        for (TopicItem root : model) {
            TextView title = new TextView(getContext());
            title.setText(root.title);
            title.setTextSize(16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            // An accentColor of 0 counts as unset and falls back to dark gray; showState does the
            // same with gray.
            title.setTextColor(root.accentColor != 0 ? root.accentColor : Color.DKGRAY);
            title.setPadding(padding, padding, padding, LayoutUtil.dp(8));
            content.addView(title);

            LinearLayout row = null;
            for (int i = 0; i < root.subTopics.size(); i++) {
                // Starts a new row at indexes 0, 4, 8 and so on; row stays null only when the root
                // has no sub topics, and then neither loop uses it.
                if (i % PER_ROW == 0) {
                    row = new LinearLayout(getContext());
                    row.setPadding(padding, 0, padding, LayoutUtil.dp(8));
                    content.addView(row);
                }
                // Zero width with weight 1 splits each row evenly among its four slots.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutUtil.dp(32), 1);
                params.rightMargin = LayoutUtil.dp(8);
                row.addView(chip(root, root.subTopics.get(i)), params);
            }
            // Keeps the chips of a short last row as wide as the others.
            for (int i = root.subTopics.size() % PER_ROW; i > 0 && i < PER_ROW; i++) {
                // With 6 sub topics, 6 % 4 is 2, so fillers go in slots 2 and 3; a full last row
                // gives 0 and adds none.
                LinearLayout.LayoutParams filler = new LinearLayout.LayoutParams(0, 0, 1);
                filler.rightMargin = LayoutUtil.dp(8);
                row.addView(new View(getContext()), filler);
            }
        }
    }

    private TextView chip(final TopicItem root, final TopicItem topic) {
        final TextView chip = new TextView(getContext());
        chip.setText(topic.title);
        chip.setTextSize(13);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        showState(chip, topic);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                topic.selected = !topic.selected;
                boolean any = false;
                for (TopicItem sub : root.subTopics) {
                    // The root counts as selected while at least one of its sub topics is.
                    any |= sub.selected;
                }
                root.selected = any;
                // Only this chip is redrawn; the root heading's look does not change.
                showState(chip, topic);
            }
        });
        return chip;
    }

    private static void showState(TextView chip, TopicItem topic) {
        int accent = topic.accentColor != 0 ? topic.accentColor : Color.GRAY;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(LayoutUtil.dp(16));
        background.setStroke(LayoutUtil.dp(1), accent);
        background.setColor(topic.selected ? accent : Color.WHITE);
        chip.setBackground(background);
        chip.setTextColor(topic.selected ? Color.WHITE : accent);
    }

    /** The selected sub topics of every root. */
    public ArrayList<TopicItem> getSelect() {
        // Returns sub topics in model order and never a root, whatever the root's own flag says.
        ArrayList<TopicItem> selected = new ArrayList<>();
        for (TopicItem root : model) {
            for (TopicItem sub : root.subTopics) {
                if (sub.selected) {
                    selected.add(sub);
                }
            }
        }
        return selected;
    }
}
