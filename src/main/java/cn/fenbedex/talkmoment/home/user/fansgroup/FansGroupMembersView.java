/*
 * Draws one fans-group section as a titled header over a five-tile mosaic: one large hero tile
 * beside four small tiles in a 2×2 grid. The hero sits on the left on the user's own page and on
 * the right otherwise, and the corner flags set in the constructor round only the mosaic's outer
 * corners. setModel wraps each group in a MemberItem and moves the first entry whose first media
 * item lacks a src to the front, so it fills the hero tile. It then binds up to five tiles and
 * wires the header's see-more action to open FansGroupDetailView. Each tile shows an avatar, a
 * name, a cover thumbnail and a gradient, plus a play icon when its first media entry has no src.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.ImageRequestOptions;
import unnamed.JsonUtil;
import unnamed.LayoutUtil;
import unnamed.UrlUtils;

import static unnamed.LayoutUtil.dp;

public class FansGroupMembersView extends ViewGroup {
    
    /**
     * The five tiles are built once here; setModel only rebinds them.
     */
    public FansGroupMembersView(@NonNull Context context, boolean selfPage) {
        super(context);

        this.isSelf = selfPage;
        header = new WaHorizonalRecycleView.HeaderView(getContext());
        addView(header);

        for (int i = 0; i < 5; i++) {
            FansGroupLargeItem item = new FansGroupLargeItem(getContext());
            addView(item);
            items.add(item);
        }

        // Tile 0 is always the large tile. The corner flags follow applyCorners' parameter order,
        // so each flag rounds a different corner than its name suggests.
        items.get(0).isHero = true;
        // Own page: the hero on the left gets both left corners, tile 2 (top-right) the top-right
        // corner and tile 4 (bottom-right) the bottom-right corner.
        if (selfPage) {
            items.get(0).cornerTop = true;
            items.get(0).cornerRight = true;

            items.get(2).cornerLeft = true;
            items.get(4).cornerBottom = true;
        }else {
            items.get(0).cornerLeft = true;
            items.get(0).cornerBottom = true;

            items.get(1).cornerTop = true;
            items.get(3).cornerRight = true;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The header is measured with an unspecified height so it reports its natural height.
        header.measure(widthMeasureSpec, 0);

        int h = header.getMeasuredHeight();
        // Leaves 12dp margins on each side. A large tile takes half the remaining width less 1dp,
        // and a small tile half of that less 1dp. For example, width 1080 at density 3 leaves
        // 1008, so large = (1008-3)/2 = 502 and small = (502-3)/2 = 249.
        int allWidth = width - dp(24);

        int largeWidth = (allWidth - dp(1)) / 2;
        int smallWidth = (largeWidth - dp(1)) / 2;

        // The height is the header plus one large tile; two small rows (2×249 + 3 = 501) fit
        // within it.
        int height = h + largeWidth;
        LayoutUtil.setSize(items.get(0), largeWidth, largeWidth);
        for (int i = 1; i < items.size(); i++) {
            LayoutUtil.setSize(items.get(i), smallWidth, smallWidth);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.setPosition(header, 0, 0);
        // Tiles are chained by getRight(). Each tile measures itself 1dp wider than asked, which
        // forms the gaps. On the own page the hero sits at the left margin, tiles 1 and 2 follow
        // on the top row, and tiles 3 and 4 sit 1dp below them.
        if (isSelf) {
            LayoutUtil.setPosition(items.get(0), dp(12), header.getBottom());
            LayoutUtil.setPosition(items.get(1), items.get(0).getRight(), header.getBottom());
            LayoutUtil.setPosition(items.get(2), items.get(1).getRight(), header.getBottom());
            LayoutUtil.setPosition(items.get(3), items.get(0).getRight(), items.get(1).getBottom() + dp(1));
            LayoutUtil.setPosition(items.get(4), items.get(1).getRight(), items.get(1).getBottom() + dp(1));
        }else {
            // The hero sits flush with the right margin, and tiles 1–4 fill the 2×2 grid starting
            // from the left margin.
            LayoutUtil.setPosition(items.get(0), getMeasuredWidth() - dp(12) - items.get(0).getMeasuredWidth(), header.getBottom());
            LayoutUtil.setPosition(items.get(1), dp(12), header.getBottom());
            LayoutUtil.setPosition(items.get(2), items.get(1).getRight(), header.getBottom());
            LayoutUtil.setPosition(items.get(3), dp(12), items.get(1).getBottom() + dp(1));
            LayoutUtil.setPosition(items.get(4), items.get(1).getRight(), items.get(1).getBottom() + dp(1));
        }
    }

    private WaHorizonalRecycleView.HeaderView header;
    /**
     * The tiles in fixed order: 0 is the hero, 1–2 the top row, 3–4 the bottom row.
     */
    private ArrayList<FansGroupAvatarItem> items = new ArrayList<>();
    /**
     * True on the user's own page; selects the mirrored mosaic.
     */
    private boolean isSelf;
    public void setModel(final WaFansGroupPage.GroupSection section) {
        ArrayList<FansGroupModel> models = section.groups;

        // Each group is wrapped so its media JSON can be queried for a thumbnail and for the play
        // icon.
        ArrayList<FansGroupAvatarItem.MemberItem> models2 = new ArrayList<>();
        for (FansGroupModel model : models) {
            FansGroupAvatarItem.MemberItem item = new FansGroupAvatarItem.MemberItem();
            item.post = model;
            models2.add(item);
        }

        // 第一个没有 src 的条目移到最前面
        for (FansGroupAvatarItem.MemberItem item : models2) {
            // The list is changed during the for-each, but the loop breaks at once, so the
            // iterator never advances after the change. For example, [A, B(no src), C] becomes [B,
            // A, C], which puts B on the hero tile.
            if (item.hasNoSrc()) {
                models2.remove(item);
                models2.add(0, item);
                break;
            }
        }

        // Binds at most five tiles; with fewer groups, the remaining tiles are left as they were.
        for (int i = 0; i < Math.min(models2.size(), items.size()); i++) {
            FansGroupAvatarItem.MemberItem model = models2.get(i);
            items.get(i).bind(model);
        }

        header.setTitle(0xFF424242, 14, section.title);
        header.setSeeMoreTxt("查看更多");
        header.setOnSeeMore(new ResultCallback2<View>() {
            @Override
            public void onResult(View view) {
                // Posted so the detail view is built and pushed outside the click callback; the
                // section title is passed as its group id.
                AppController.getController().post(new DelayedTask() {
                    @Override
                    public void run() {
                        FansGroupDetailView detailView = new FansGroupDetailView(FansGroupMembersView.this.getContext(), section.title);
                        AppController.getController().pushView(detailView);
                    }
                });
            }
        });
    }

    /**
     * Base tile with a small avatar and a one-line name in its bottom-left corner. The parent sets
     * the hero and corner flags, and only FansGroupLargeItem reads them.
     */
    static class FansGroupAvatarItem extends ViewGroup {
        private ImageView avatar;
        private TextView nameText;
        public boolean isHero = false;
        public boolean cornerTop = false;
        public boolean cornerLeft = false;
        public boolean cornerRight = false;
        public boolean cornerBottom = false;
        /**
         * Null until bind is called; the click handler returns early while it is null.
         */
        protected MemberItem model;

        public FansGroupAvatarItem(@NonNull Context context) {
            super(context);
            avatar = new BorderImageView(getContext(), 0);
            addView(avatar);
            nameText = new TextView(getContext());
            nameText.setTextSize(10);
            nameText.setTextColor(0xFFFFFFFF);
            nameText.setGravity(Gravity.CENTER_VERTICAL);
            nameText.setSingleLine();
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            addView(nameText);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rapid repeat taps and blocked states are dropped before the group is opened.
                    if (JsonUtil.isFastClick()) return;
                    if (JsonUtil.shouldBlock(getContext())) return;
                    // 未绑定数据的格子没有可打开的群
                    if (model == null) return;

                    // Opens the group named by the bound model's groupId.
                    FansGroupManager.getInstance().enterGroupFromId(
                            FansGroupAvatarItem.this.getContext(), model.post.groupId
                    );
                }
            });
        }

        public void bind(MemberItem model) {
            this.model = model;

            // Drops pending image requests for the previous model before loading new ones. Through
            // dynamic dispatch, FansGroupLargeItem also cancels its cover here.
            cancelLoad();

            FansGroupModel post = model.post;

            LayoutUtil.loadImage(avatar, UrlUtils.buildImageUrl(post.avatarUrl), dp(14), dp(14), dp(7));
            nameText.setText(post.name);
        }

        public void cancelLoad() {
            ImageRequestManager.cancel(avatar);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Reports 1dp more than the given width; because the parent positions tiles by
            // getRight(), this extra column becomes the gap between tiles.
            setMeasuredDimension(width + dp(1), height);

            // The avatar is 14dp square; the name strip is 14dp high and 24dp narrower than the
            // tile.
            LayoutUtil.setSize(avatar, dp(14));
            LayoutUtil.setSize(nameText, width - dp(24), dp(14));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The avatar sits 4dp in from the bottom-left corner, and the name 2dp to its right,
            // sharing its top.
            LayoutUtil.setPosition(avatar, dp(4), getMeasuredHeight() - avatar.getMeasuredHeight() - dp(4));
            LayoutUtil.setPosition(nameText, avatar.getRight() + dp(2), avatar.getTop());
        }

        public static class MemberItem {
            public FansGroupModel post;

            /**
             * Decides on the first media entry that parses as JSON and returns true when that
             * entry has no src key. Entries that fail to parse are skipped; null media, empty
             * media or no parsable entry gives false.
             */
            public boolean hasNoSrc() {
                JSONArray array = post.media;
                if (array == null) return false;
                for (int i = 0; i < array.length(); i++) {
                    try {
                        String str = array.getString(i);
                        JSONObject object = new JSONObject(str);
                        boolean hasSrc = object.has("src");
                        return !hasSrc;

                    } catch (Exception e) {

                    }
                }

                return false;
            }

            /**
             * Walks the media entries in order and returns the first non-empty of thumb, src,
             * cover_img.thumb and cover_img.src. An entry without cover_img throws at
             * getJSONObject and is skipped, so the next entry is tried. The result is an empty
             * string when no entry yields a URL.
             */
            public String getThumbUrl() {
                JSONArray array = post.media;
                if (array == null) return "";
                for (int i = 0; i < array.length(); i++) {
                    try {
                        String str = array.getString(i);
                        JSONObject object = new JSONObject(str);
                        String thumb = object.optString("thumb");
                        if (!thumb.isEmpty()) return object.optString("thumb");
                        String src =object.optString("src");
                        if (!src.isEmpty()) return object.optString("src");

                        String img_thumb = object.getJSONObject("cover_img").optString("thumb");
                        if (!img_thumb.isEmpty()) return  img_thumb;
                        String img_src = object.getJSONObject("cover_img").optString("src");
                        if (!img_src.isEmpty()) return  img_src;
                    } catch (Exception e) {

                    }
                }

                return "";
            }

        }
    }

    /**
     * Tile with a full-bleed cover, a darkening gradient strip behind the name and a centred play
     * icon.
     */
    static class FansGroupLargeItem extends FansGroupAvatarItem{

        private View background;
        private ImageView cover;
        private String coverUrl;

        public FansGroupLargeItem(@NonNull Context context) {
            super(context);

            background = new View(getContext());
            addView(background, 0);

            cover = new ImageView(context);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The cover is also inserted at index 0, after the background, so the draw order is
            // cover, gradient, the base class's avatar and name, and finally the play icon on top.
            addView(cover, 0);
            playIcon = new View(context);
            playIcon.setBackgroundResource(R.drawable.play_icon);
            addView(playIcon);
        }

        private View playIcon;

        @Override
        public void bind(MemberItem model) {
            super.bind(model);

            coverUrl = model.getThumbUrl();
            boolean hasNoSrc = model.hasNoSrc();

            // Rounded tiles recompute their side from the screen width, the same way the parent's
            // onMeasure does, so the image request size does not depend on this tile's own
            // measured size.
            if (cornerTop || cornerLeft || cornerRight || cornerBottom) {
                int width = LayoutUtil.getScreenWidth() - dp(24);
                int large = (width - dp(1)) / 2;
                int small = (large - dp(1)) / 2;
                int length = isHero? large : small;

                LayoutUtil.loadImageWithCorners(cover, coverUrl, length, length, dp(6), cornerTop, cornerLeft, cornerBottom, cornerRight);
                applyCorners(background, dp(6), cornerTop, cornerLeft, cornerBottom, cornerRight);
            }else {
                // Inner tiles get square corners, an error placeholder and the same gradient with
                // no radii.
                ImageLoader.with(getContext()).load(coverUrl).apply(new ImageRequestOptions().setOption(ImageOptions.DEFAULT).setError(R.drawable.icon_placeholder)).into(cover);
                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                backgroundDrawable.setColors(new int[] {Color.TRANSPARENT, 0x66000000});
                background.setBackground(backgroundDrawable);
            }

            // The play icon marks a tile whose first media entry has no src.
            if (hasNoSrc) {
                playIcon.setVisibility(VISIBLE);
            }else {
                playIcon.setVisibility(GONE);
            }
        }

        /**
         * Builds the bottom gradient, from transparent to 0x66000000, with the given radius on the
         * chosen corners. setCornerRadii takes x/y pairs clockwise from the top-left, so each flag
         * fills two entries: cornerTop becomes top-left, cornerLeft top-right, cornerBottom
         * bottom-right and cornerRight bottom-left.
         */
        private void applyCorners(View view, int radio, boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
            GradientDrawable background = new GradientDrawable();
            float[] radius = {0, 0, 0, 0, 0, 0, 0, 0};
            if (topLeft) radius[0] = radius[1] = radio;
            if (topRight) radius[2] = radius[3] = radio;
            if (bottomRight) radius[4] = radius[5] = radio;
            if (bottomLeft) radius[6] = radius[7] = radio;
            background.setCornerRadii(radius);
            background.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            background.setColors(new int[]{Color.TRANSPARENT, 0x66000000});
            view.setBackground(background);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The play icon is 40 scaled pixels square, the cover fills the full requested size,
            // and the gradient strip is 30dp high across the full width.
            LayoutUtil.setSize(playIcon, LayoutUtil.scaledPx(40),  LayoutUtil.scaledPx(40));
            LayoutUtil.setSize(cover, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            LayoutUtil.setSize(background, MeasureSpec.getSize(widthMeasureSpec), dp(30));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // The play icon is centred, the cover sits at the origin, and the gradient is pinned
            // to the bottom edge, behind the name.
            LayoutUtil.setPosition(playIcon, (getMeasuredWidth() - playIcon.getMeasuredWidth()) / 2, (getMeasuredHeight() - playIcon.getMeasuredHeight()) / 2);
            LayoutUtil.setPosition(cover, 0, 0);
            LayoutUtil.setPosition(background, 0, getMeasuredHeight() - background.getMeasuredHeight());
        }

        @Override
        public void cancelLoad() {
            // Also cancels the cover request, so a rebind stops both image loads.
            super.cancelLoad();
            ImageRequestManager.cancel(cover);
        }
    }
}
