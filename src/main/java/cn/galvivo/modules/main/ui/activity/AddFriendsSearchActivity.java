/*
 * Search screen for users built on SearchResultBaseActivity. It places a SearchResultUserFragment
 * in its container and passes each search's query to that fragment as its keyword.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.fragment.SearchResultUserFragment;

public class AddFriendsSearchActivity extends SearchResultBaseActivity {

    public static void start(Context context){
        Intent intent = new Intent(context, AddFriendsSearchActivity.class);
        context.startActivity(intent);
    }

    private SearchResultUserFragment searchResultFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is created before initFromIntent runs, so searchResultFragment is already
        // set if doSearch is reached from there.
        searchResultFragment = new SearchResultUserFragment();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(R.id.container, searchResultFragment);
        trans.commit();

        initFromIntent();
    }

    @Override
    protected void doSearch() {
        // query is the inherited search text; the fragment takes it as the keyword to search for.
        searchResultFragment.setKeyword(query); // 进行搜索
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the results fragment as visible each time this screen starts.
        searchResultFragment.setUserVisibleHint(true);
    }

    @Override
    protected int getLayoutId() {
        // Layout for this screen, handed to the base class through getLayoutId.
        return R.layout.activity_add_friends_search;
    }
}
