/*
 * Shows a gender icon and a level icon side by side in a 20dp-high strip whose width covers only
 * the visible icons. setData chooses visibility and images from a user model. onMeasure then
 * counts the visible icons, and onLayout places them left to right with spacing before, between
 * and after them.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;

import unnamed.LayoutUtil;

public class GenderLevelView extends ViewGroup {

    public GenderLevelView(Context context) {
        super(context);
        genderIcon = new ImageView(context);
        genderIcon.setVisibility(GONE);
        addView(genderIcon);

        levelIcon = new ImageView(context);
        addView(levelIcon);
    }

    private int height = LayoutUtil.dp(20);
    private int genderIconSize = LayoutUtil.dp(14);
    private int levelIconSize = LayoutUtil.dp(20);
    private int spacing = LayoutUtil.dp(4);

    private ImageView genderIcon;
    private ImageView levelIcon;


    /**
     * Both setters only store the value; it is read on the next measure and layout pass.
     */
    public void setDistance(int distance){
        spacing = distance;
    }

    public void setLevelSize(int size){
        levelIconSize = size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int h = height;
        int w = 0;

        // Each visible icon adds its size plus one spacing, and a single trailing spacing is added
        // if anything is shown. With both icons and the defaults this gives 14+4 + 20+4 + 4 =
        // 46dp; with no icons the width stays 0. Height stays fixed even if setLevelSize exceeds
        // it.
        if (genderIcon.getVisibility() == View.VISIBLE){
            LayoutUtil.setSize(genderIcon,genderIconSize,genderIconSize);
            w += genderIconSize + spacing;
        }
        if (levelIcon.getVisibility() == View.VISIBLE){
            LayoutUtil.setSize(levelIcon,levelIconSize,levelIconSize);
            w += levelIconSize + spacing;
        }

        if (w != 0){
            w += spacing;
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        // Icons start after one leading spacing. The level icon sits at 4 + 4 + 14 = 22dp after a
        // gender icon, or at 4dp when gender is hidden.
        int left = spacing;
        int top = 0;

        if (genderIcon.getVisibility() == View.VISIBLE){
            top = centerY(genderIcon);
            LayoutUtil.setPosition(genderIcon, left, top);

            left += spacing + genderIconSize;
        }

        if (levelIcon.getVisibility() == View.VISIBLE){
            top = centerY(levelIcon);
            LayoutUtil.setPosition(levelIcon,left,top);
        }
    }

    private int centerY(View view){
        return  (getMeasuredHeight() - view.getMeasuredHeight())/2;
    }

    public void setData(WaUserInfoModel userInfo){
        // Gender is made visible first so that codes 1 and 2 show it. Any code other than 0, 1 or
        // 2 keeps it visible with its previous image.
        genderIcon.setVisibility(VISIBLE);
        // 0: unknown, 1: male, 2: female
        switch (userInfo.getGender()){

            case 0:
                genderIcon.setVisibility(GONE);
                break;
            case 1:
                genderIcon.setImageResource(R.drawable.male_icon);
                break;
            case 2:
                genderIcon.setImageResource(R.drawable.female_icon);
                break;
        }

        if (userInfo.isNotAi()) {
            int level = userInfo.getLevel();

            ApplicationInfo applicationInfo = getContext().getApplicationInfo();
            String pkgName = applicationInfo.packageName;     // 包名
            // The level image is looked up by resource name in the app package, so level 5 needs a
            // drawable named level5.
            int identifier = getResources().getIdentifier("level" + level, "drawable", pkgName);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), identifier);
            levelIcon.setImageBitmap(bitmap);
            levelIcon.setVisibility(VISIBLE);
        } else {
            levelIcon.setVisibility(GONE);
        }
    }
}
