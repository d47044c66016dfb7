/*
 * Search screen for music during a live session: the shared search base handles the input box and
 * history, and a LiveMusicFragment created in "search" mode shows the results. doSearch forwards
 * the current query to the fragment, so the fragment must already be added. History is capped at
 * 20 entries under its own key, and the screen stays on until onStop.
 */
package cn.galvivo.modules.av.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;
import android.widget.EditText;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.ui.fragment.LiveMusicFragment;
import cn.galvivo.modules.main.ui.activity.SearchResultBaseActivity;

public class LiveSearchMusicActivity extends SearchResultBaseActivity {

    private LiveMusicFragment musicFragment;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((EditText) findViewById(R.id.search_text)).setHint(MyApplication.getResString(R.string.search_music));

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is created before initFromIntent so it already exists if a search is
        // triggered from the intent.
        musicFragment = LiveMusicFragment.newInstance("search");
        fm.beginTransaction().add(R.id.fragment_container, musicFragment).commit();
        // Limits the stored search history to 20 entries for this screen.
        maxHistorySize = 20;
        initFromIntent();
    }

    @Override
    protected void doSearch() {
        // query is the text held by the base class; the fragment runs the actual search.
        musicFragment.setKeyword(query);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live_search;
    }

    @Override
    protected String getHistoryKey() {
        // Keeps this screen's history separate from other search screens that use the same base
        // class.
        return "search_history_live_music";
    }
}
