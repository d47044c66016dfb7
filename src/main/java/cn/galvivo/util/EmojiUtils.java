/*
 * Loads emoji drawable ids and code points from array resources once, keeps them on the single
 * enum instance, and turns a code point into its string.
 */
package cn.galvivo.util;

import android.content.Context;
import android.content.res.TypedArray;

import cn.galvivo.R;

public enum EmojiUtils {
	INS;

    private int[] resIds;
    private int[] emojiCodes;
    /**
     * 获取表情图片的id
     */
	public int[] getEmojis(Context context){
        // Later calls return the cached array and ignore the context passed in.
        if (resIds != null){
            return resIds;
        }
		TypedArray res= context.getResources().obtainTypedArray(R.array.rc_emoji_res);
        int length = res.length();
        resIds = new int[length];
        // 通过getResourceId(int index, int defaultValue)获取 TypedArray数组中对应下标元素Resource id
		for(int i=0;i<length;i++){
            // Entries that are not resources give 0; recycle releases the TypedArray after
            // reading.
            resIds[i] = res.getResourceId(i, 0);
        }
        res.recycle();
        return resIds;
	}

    /**
     * 获取表情的unicode码点
     */
    public int[] getEmojiCodes(Context context){
        if (emojiCodes != null){
            return emojiCodes;
        }
        emojiCodes = context.getResources().getIntArray(R.array.rc_emoji_code);
        return emojiCodes;
    }

    /**
     * 通过unicode获取emoji字符串
     */
    public String getEmojiStringByUnicode(int unicode){
        // Code points above 0xFFFF become a two-char surrogate pair; invalid ones throw
        // IllegalArgumentException.
        return new String(Character.toChars(unicode));
    }
}
