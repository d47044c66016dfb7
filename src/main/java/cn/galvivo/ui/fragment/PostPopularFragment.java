/*
 * Feeds the popular-list base class with post bars of one sub type, read from the "sub_type"
 * argument in onCreate.
 */
package cn.galvivo.ui.fragment;

import android.os.Bundle;

import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.PostBar;

import java.util.List;

public class PostPopularFragment extends SlideAndPostPopularFragment<PostBar> {

    public static PostPopularFragment newInstance(String subType) {
        PostPopularFragment fragment = new PostPopularFragment();
        Bundle args = new Bundle();
        args.putString("sub_type", subType);
        fragment.setArguments(args);
        return fragment;
    }

    private String subType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subType = getArguments().getString("sub_type");
    }

    @Override
    protected List<PostBar> loadItems(Integer lastId) {
        // Pages hold 20 items. A null lastId asks for the first page, and later ids come through
        // the base class's loadPage.
        return ServerApi.getPostBars(subType, lastId, Integer.valueOf(20));
    }

}
