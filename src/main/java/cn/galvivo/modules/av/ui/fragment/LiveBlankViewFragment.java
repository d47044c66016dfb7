/*
 * Inflates the fragment_live_blank_view layout and returns it; the fragment holds no state and no
 * logic of its own.
 */
package cn.galvivo.modules.av.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;

public class LiveBlankViewFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the framework adds the view to the container itself.
        View contentView = inflater.inflate(R.layout.fragment_live_blank_view, container, false);
        return contentView;
    }
}
