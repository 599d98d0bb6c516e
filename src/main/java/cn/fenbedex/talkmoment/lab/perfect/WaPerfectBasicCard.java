/*
 * Abstract base for card views that listen for clicks and observe changes; when constructed it
 * reads horizontal and vertical padding in pixels from dimension resources, and it offers size and
 * color lookups through LayoutUtil. The side view, drag view, reset, update and click hooks return
 * null or do nothing unless a subclass overrides them.
 */
package cn.fenbedex.talkmoment.lab.perfect;

import android.content.Context;
import android.view.View;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.R;

import java.util.Observable;
import java.util.Observer;

import unnamed.LayoutUtil;

public abstract class WaPerfectBasicCard implements View.OnClickListener,INoProGuard,Observer{


    protected int mPaddingX,mPaddingY;


    /**
     * initResource runs here, before any subclass field initializers have run.
     */
    public WaPerfectBasicCard(Context _context,String _classifytitle){
        initResource();
    }


    protected void initResource(){
        mPaddingX = (int)getSize(R.dimen.wt_perfect_info_card_padding_x);
        mPaddingY = (int)getSize(R.dimen.wt_perfect_info_card_padding_y);
    }
    /*************************************
     *  资源获取方法
     *************************************/
    public int getSize(int id){
        return LayoutUtil.getDimenPixels(id);
    }
    public int getColor(int id){
        return LayoutUtil.getColorValue(id);
    }




    public View getSideView(){
        return null;
    }

    public View getDragView(){
        return null;
    }

    public void onItemReset(){}

    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    public void onClick(View v) {

    }
}
