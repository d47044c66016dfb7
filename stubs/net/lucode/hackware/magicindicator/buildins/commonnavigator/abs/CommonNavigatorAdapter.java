/*
 * Stand-in for MagicIndicator (net.lucode.hackware.magicindicator, JitPack only): a tab strip whose
 * navigator builds one title view per adapter entry, marks the selected one and moves a line
 * indicator under it as the pager moves.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

public abstract class CommonNavigatorAdapter {
    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    public abstract IPagerIndicator getIndicator(Context context);
}
