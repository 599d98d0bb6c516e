package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;

/**
 * The full-screen image viewer's pages: one zoomable photo per image of the model, swiped
 * sideways. Each page loads its image when the pager creates it.
 */
public class ImageDetailContentView extends ViewPager {

    private final List<String> urls = new ArrayList<>();

    public ImageDetailContentView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoImageView photo = new PhotoImageView(container.getContext());
                container.addView(photo, new LayoutParams());
                ImageLoader.with(container.getContext()).load(urls.get(position)).into(photo);
                return photo;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ImageRequestManager.clear((View) object);
                container.removeView((View) object);
            }
        });
    }

    /** Shows the model's images, from the first. */
    public void setModel(FireworksImageModel model) {
        urls.clear();
        for (int i = 0; i < model.getCount(); i++) {
            urls.add(model.getUrl(i));
        }
        getAdapter().notifyDataSetChanged();
        setCurrentItem(0, false);
    }

    public int getSelectPosition() {
        return getCurrentItem();
    }

    /** The URL of the image showing, or null when there is none. */
    public String getCurrentUrl() {
        int position = getCurrentItem();
        return position >= 0 && position < urls.size() ? urls.get(position) : null;
    }
}
