package cn.fenbedex.talkmoment.danmu;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;

import unnamed.LayoutUtil;

/**
 * Lays the danmus of a post over its card: those with a position at their point, the corner ones
 * stacked at the right edge, newest at the bottom.
 */
public class DanmuCornerHelper {

    private static final int MAX_CORNER = 3;

    private static DanmuCornerHelper instance;

    private final Map<ViewGroup, List<View>> shown = new WeakHashMap<>();

    public static synchronized DanmuCornerHelper getInstance() {
        if (instance == null) {
            instance = new DanmuCornerHelper();
        }
        return instance;
    }

    /** Marks the danmu, whose position is the corner, as a corner one. */
    public static void fillCorner(Danmu danmu, JSONObject position) {
        danmu.corner = true;
    }

    /** Replaces the card's danmus by these. */
    public void layoutDanmus(WaGroupStreamCombinationCard card, List<Danmu> danmus) {
        removeDanmus(card);
        int width = card.getWidth();
        int height = card.getHeight();
        if (danmus == null || width == 0 || height == 0) {
            return;
        }
        List<View> views = new ArrayList<>();
        List<Danmu> corners = new ArrayList<>();
        for (Danmu danmu : danmus) {
            if (danmu.corner) {
                corners.add(danmu);
            } else if (danmu.positions != null && !danmu.positions.isEmpty()) {
                DanmuPosition position = danmu.positions.get(0);
                DanmuView view = place(card, danmu, (int) (position.xRatio * width), (int) (position.yRatio * height));
                views.add(view);
            }
        }
        int start = Math.max(0, corners.size() - MAX_CORNER);
        int y = height / 2;
        for (int i = start; i < corners.size(); i++) {
            DanmuView view = place(card, corners.get(i), 0, y);
            // Right-aligned with a margin.
            int x = width - view.getMeasuredWidth() - LayoutUtil.dp(12);
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
            y += view.getMeasuredHeight() + LayoutUtil.dp(6);
            views.add(view);
        }
        shown.put(card, views);
    }

    /** Adds the view to the card at the point, kept inside the card. */
    private DanmuView place(WaGroupStreamCombinationCard card, Danmu danmu, int x, int y) {
        DanmuView view = new DanmuView(card.getContext(), danmu);
        card.addDanmuView(view);
        view.measure(0, 0);
        x = Math.max(0, Math.min(x, card.getWidth() - view.getMeasuredWidth()));
        y = Math.max(0, Math.min(y, card.getHeight() - view.getMeasuredHeight()));
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        return view;
    }

    public void removeDanmus(ViewGroup card) {
        List<View> views = shown.remove(card);
        if (views == null) {
            return;
        }
        for (View view : views) {
            LayoutUtil.removeFromParent(view);
        }
    }
}
