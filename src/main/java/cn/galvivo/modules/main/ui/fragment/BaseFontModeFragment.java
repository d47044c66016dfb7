/*
 * Hosts one of two child fragments, a normal-font one or a large-font one, chosen by
 * MyPreference's font mode: mode 0 selects normal, and any other value selects large. Both
 * children are built up front by the subclass factory methods, and both receive this fragment's
 * arguments. Only the selected child is put into fl_root when the view is created.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.util.MyPreference;

public abstract class BaseFontModeFragment extends BaseFragment {

    private Fragment normalFontFragment;
    private Fragment largeFontFragment;

    /**
     * Java runs these abstract factories during the superclass constructor, before the subclass's
     * own field initialisers. They therefore cannot rely on subclass fields.
     */
    public BaseFontModeFragment() {
        normalFontFragment = createNormalFragment();
        largeFontFragment = createLargeFragment();
    }

    /**
     * The mode is read on every call, so if the preference changes after the view was built, this
     * can return a child different from the one shown.
     */
    public Fragment getCurrentFragment() {
        if (MyPreference.INSTANCE.getFontMode() == 0) {
            return normalFontFragment;
        } else {
            return largeFontFragment;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_base_font_mode, container, false);

        // Both children get the same arguments Bundle instance, so a change through one child is
        // seen by the other.
        normalFontFragment.setArguments(getArguments());
        largeFontFragment.setArguments(getArguments());

        // The child fragment manager is used so the chosen fragment lives and dies with this host.
        // replace drops any child already in fl_root.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (MyPreference.INSTANCE.getFontMode() == 0) {
            ft.replace(R.id.fl_root, normalFontFragment);
        } else {
            ft.replace(R.id.fl_root, largeFontFragment);
        }
        ft.commit();

        return v;
    }

    protected abstract Fragment createNormalFragment();

    protected abstract Fragment createLargeFragment();
}
