/*
 * News card restyled for chat, with its own text color and equal padding on all four sides.
 */
package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.talkmoment.R;
import android.content.Context;

public class WaChatNewsCard extends WaNewsCard
{

	public WaChatNewsCard(Context context) {
		super(context);
		mText.setTextColor(getColor(R.color.news_card_text));
		mText.setPadding(mPaddingX,mPaddingX,mPaddingX,mPaddingX);
	}

}
