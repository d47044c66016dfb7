/*
 * Supplies the two variants a font-mode base fragment chooses between: the normal dynamics list or
 * the large-text UserDynamicBigFragment.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * 【大字模式】加载动态列表的fragment
 */

public class UserDynamicFontFragment extends BaseFontModeFragment {
    @Override
    protected Fragment createNormalFragment() {
        return new UserDynamicNormalFragment();
    }

    @Override
    protected Fragment createLargeFragment() {
        return new UserDynamicBigFragment();
    }
}
