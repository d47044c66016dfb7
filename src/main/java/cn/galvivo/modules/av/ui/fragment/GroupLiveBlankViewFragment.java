/*
 * Shows an empty full-screen page whose layout comes entirely from fragment_live_blank_view.
 */
package cn.galvivo.modules.av.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;

/**
 * 全屏的空白界面
 *
 */
public class GroupLiveBlankViewFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves it to the fragment system to attach the view to
        // the container.
        View view = inflater.inflate(R.layout.fragment_live_blank_view, container, false);

        return view;
    }

}
