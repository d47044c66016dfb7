/*
 * Downloads in one blocking pass every icon named in WealthLevelInfoUtils.info and keeps them for
 * the list builders there. load has to run after that info has arrived and off the main thread.
 * With no info the counts are zero, so the arrays come out empty.
 */
package cn.galvivo.modules.main.cloud;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class WealthDrawables {
    private Drawable logoIcon;
    private Drawable upgradeIcon;
    private Drawable friendRichDescIcon;
    private Drawable[] privilegeIcons;
    private Drawable[] levelIcons;
    private Drawable[] levelDescIcons;

    public void load(Context context) {
        DrawableLoader loader = new DrawableLoader(context);
        logoIcon = loader.loadDrawable(WealthLevelInfoUtils.getLogoUrl());
        upgradeIcon = loader.loadDrawable(WealthLevelInfoUtils.getUpgradeIcon());
        friendRichDescIcon = loader.loadDrawable(WealthLevelInfoUtils.getFriendRichDescIcon());
        int privilegeAmount = WealthLevelInfoUtils.getPrivilegeCount();
        // The arrays follow the order of info.privileges and info.levels, which fillPrivilegeItems
        // and fillLevelItems index in step, so info must not change between load and those calls.
        privilegeIcons = new Drawable[privilegeAmount];
        String[] privilegeIconUrls = WealthLevelInfoUtils.getPrivilegeIcons();
        for (int i = 0; i < privilegeAmount; i++) {
            privilegeIcons[i] = loader.loadDrawable(privilegeIconUrls[i]);
        }
        int levelAmount = WealthLevelInfoUtils.getLevelCount();
        levelIcons = new Drawable[levelAmount];
        levelDescIcons = new Drawable[levelAmount];
        String[] levelIconUrls = WealthLevelInfoUtils.getLevelIcons();
        String[] levelDescIconUrls = WealthLevelInfoUtils.getLevelDescIcons();
        // Both level arrays share one count, and each level contributes one icon and one
        // description icon at the same index.
        for (int i = 0; i < levelAmount; i++) {
            levelIcons[i] = loader.loadDrawable(levelIconUrls[i]);
            levelDescIcons[i] = loader.loadDrawable(levelDescIconUrls[i]);
        }
    }

    public Drawable getLogoIcon() {
        return logoIcon;
    }

    public Drawable getUpgradeIcon() {
        return friendRichDescIcon;
    }

    public Drawable[] getPrivilegeIcons() {
        return privilegeIcons;
    }

    public Drawable[] getLevelIcons() {
        return levelIcons;
    }

    public Drawable[] getLevelDescIcons() {
        return levelDescIcons;
    }
}
