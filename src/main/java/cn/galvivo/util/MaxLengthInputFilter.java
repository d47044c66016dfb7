/*
 * Limits an edit field by the width measure from TextTruncateUtil instead of by character count.
 * Each filter call measures the whole current text and the incoming text, then rejects, truncates
 * or accepts the insertion, and records how much width is left. getRemaining reports half of that
 * stored width. When the text is already full, a toast warns the user only once, and the warning
 * is re-armed after an insertion fits.
 */
package cn.galvivo.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;

public class MaxLengthInputFilter implements InputFilter
{

	private Context context;
	private int maxLength;

	// 还可以输入的长度
	private int remaining;

	/**
	 * Stops the full-text toast from repeating on every keystroke until an insertion fits again.
	 */
	private boolean overLimitNotified = false;

	public MaxLengthInputFilter(Context context, int max)
	{
		this.context = context;
		this.maxLength = max;
		this.remaining = max;
	}


	public int getRemaining(){
		return remaining/2;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		int sourceLen = TextTruncateUtil.countCharWidth(source.toString());
		int destLen = TextTruncateUtil.countCharWidth(dest.toString());

		DebugLog.debugTagged("dest",dest.toString());
		DebugLog.debug("destLen---->"+destLen);
		DebugLog.debug("source--->"+source.toString());
		DebugLog.debug("sourceLen--->"+sourceLen);

		if (destLen >= maxLength) {
			if(!overLimitNotified) {//只弹一次
				ToastUtil.showToast(context, MyApplication.getAppString(R.string.input_over));
				overLimitNotified = true;
			}
			remaining = 0;
			return "";
		}

		int allLen = destLen + sourceLen;

		if (allLen > maxLength) {
			remaining = 0;

			// Keeps only the width that is still free. Example: max 20, dest width 16 and source
			// width 8 give keep 4, so the source is cut to width 4.
			int keep = maxLength - destLen;
			return TextTruncateUtil.truncateToWidth(source.toString(), keep);
		}else {
			remaining = maxLength - allLen;
			overLimitNotified = false;
			return source;
		}
	}

}
