package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;

public class WaChatNewsCard extends WaNewsCard
{

	public WaChatNewsCard(Context context) {
		super(context);
		// The text gets the same mPaddingX inset on all four sides.
		mText.setTextColor(getColor(2131099784));
		mText.setPadding(mPaddingX,mPaddingX,mPaddingX,mPaddingX);
	}

}
