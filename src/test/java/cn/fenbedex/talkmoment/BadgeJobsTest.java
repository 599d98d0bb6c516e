package cn.fenbedex.talkmoment;

import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.home.user.BadgeModel;
import cn.fenbedex.talkmoment.home.user.WaBadgeItemView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Badges: nothing in the app lists them yet (no page or endpoint builds WaBadgeItemView), so the
 * row is built here as the app builds its list rows, from the badge as the server would send it.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeJobsTest {

    @Test
    public void eachBadgeShowsItsOwnIcon() throws Exception {
        String[] titles = {"内测老鸟", "种子用户", "成为KOL", "内容官"};
        int[] icons = {R.drawable.badge_inside_icon, R.drawable.badge_seed_user_icon, R.drawable.badge_kol_icon,
                R.drawable.badge_content_creator_icon};
        WaBadgeItemView row = new WaBadgeItemView(RuntimeEnvironment.getApplication());
        for (int i = 0; i < titles.length; i++) {
            row.setModel(JsonMapper.fromJson(BadgeModel.class, new JSONObject().put("title", titles[i])));
            assertEquals(titles[i], AppLauncher.find(row, TextView.class).getText().toString());
            assertEquals(icons[i], shadowOf(AppLauncher.find(row, ImageView.class).getDrawable()).getCreatedFromResId());
        }
    }
}
