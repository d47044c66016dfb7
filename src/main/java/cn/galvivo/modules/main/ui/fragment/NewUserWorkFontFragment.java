package cn.galvivo.modules.main.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * The works list of a user's page, in normal or large font as the font mode says.
 */
public class NewUserWorkFontFragment extends BaseFontModeFragment {
    @Override
    protected Fragment createNormalFragment() {
        return new NewUserWorkNormalFragment();
    }

    @Override
    protected Fragment createLargeFragment() {
        return new NewUserWorkBigFragment();
    }
}
