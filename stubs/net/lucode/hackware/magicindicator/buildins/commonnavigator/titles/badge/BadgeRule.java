/*
 * Stand-in for MagicIndicator (net.lucode.hackware.magicindicator, JitPack only): a tab strip whose
 * navigator builds one title view per adapter entry, marks the selected one and moves a line
 * indicator under it as the pager moves.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge;

public class BadgeRule {
    private BadgeAnchor mAnchor;
    private int mOffset;

    public BadgeRule(BadgeAnchor anchor, int offset) {
        mAnchor = anchor;
        mOffset = offset;
    }

    public BadgeAnchor getAnchor() {
        return mAnchor;
    }

    public int getOffset() {
        return mOffset;
    }
}
