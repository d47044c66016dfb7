/*
 * Stand-in for MagicIndicator (net.lucode.hackware.magicindicator, JitPack only): a tab strip whose
 * navigator builds one title view per adapter entry, marks the selected one and moves a line
 * indicator under it as the pager moves.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

public interface IPagerIndicator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    void onPositionDataProvide(List<PositionData> dataList);
}
