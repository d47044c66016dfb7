/*
 * Supplies the slide feed to the shared popular-list base class. Each page request is forwarded to
 * the server API together with the sub type read from the fragment arguments.
 */
package cn.galvivo.ui.fragment;

import android.os.Bundle;

import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Slide;

import java.util.List;

public class SlidePopularFragment extends SlideAndPostPopularFragment<Slide> {

    /**
     * Stores the sub type in the arguments under "sub_type", which onCreate reads back into the
     * field.
     */
    public static SlidePopularFragment newInstance(String subType) {
        SlidePopularFragment fragment = new SlidePopularFragment();
        Bundle bundle = new Bundle();
        bundle.putString("sub_type", subType);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String subType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        subType = bundle.getString("sub_type");
    }

    @Override
    protected List<Slide> loadItems(Integer offset) {
        // Asks the server for up to 20 slides of this sub type, starting at the offset the base
        // class passes in.
        return ServerApi.getSlideFeed(subType, offset, 20);
    }



}
