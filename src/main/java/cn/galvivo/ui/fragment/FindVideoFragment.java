/*
 * Shows hot search keywords as tags and opens a search for the one tapped. When the view is
 * created, a background task does one of two things. If CacheUtils says a reload is due, it
 * fetches fresh keyword lists from the server; otherwise it reads the saved lists back from
 * preferences. Only the video list is then shown.
 */
package cn.galvivo.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.cache.CacheUtils;
import cn.galvivo.modules.main.ui.activity.SearchResultNewActivity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.view.TagsView2;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.JsonUtils;
import cn.galvivo.util.MyPreference;

import java.util.ArrayList;
import java.util.List;

public class FindVideoFragment extends BaseFragment implements TagsView2.OnTagClickListener {

    private TagsView2 tagsBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_find_video, container, false);

        tagsBox = (TagsView2) rootView.findViewById(R.id.tags_box);
        tagsBox.setOnTagClickListener(this);

        loadHotKeys();

        return rootView;
    }

    private void loadHotKeys() {
        new AsyncTask<String, Void, Integer>() {
            List<String> hotVideoKeys = new ArrayList<>();
            List<String> hotMaterialKeys = new ArrayList<>();

            @Override
            protected Integer doInBackground(String... params) {
                // Fresh lists are saved, and the load time stamped, only when both come back
                // non-empty. A partial fetch is therefore still shown but not cached, so the next
                // open tries the server again.
                if (CacheUtils.INS.isNeedLoadHotKey()) {
                    ServerApi.fetchTagLists(hotVideoKeys, hotMaterialKeys);
                    if (EmptyCheckUtil.hasCollectionItems(hotVideoKeys) && EmptyCheckUtil.hasCollectionItems(hotMaterialKeys)) {
                        MyPreference.INSTANCE.setAttributeString("search_video_hot_key_list", JsonUtils.toJson(hotVideoKeys));
                        MyPreference.INSTANCE.setAttributeString("search_material_hot_key_list", JsonUtils.toJson(hotMaterialKeys));
                        CacheUtils.INS.setHotKeyLoadTime(System.currentTimeMillis());
                    }
                } else {
                    hotVideoKeys = JsonUtils.parseStringList(MyPreference.INSTANCE.getAttributeString("search_video_hot_key_list", null));
                    hotMaterialKeys = JsonUtils.parseStringList(MyPreference.INSTANCE.getAttributeString("search_material_hot_key_list", null));
                }
                // Always 1, so the result never tells a fetch from a cache read.
                return 1;
            }

            @Override
            protected void onPostExecute(Integer css) {
                onKeysLoaded(css);
            }

            protected void onKeysLoaded(Integer css) {
                // Only the video keys are shown, passed to the tag view as a JSON array string;
                // the material keys are only stored.
                tagsBox.loadTags(JsonUtils.toJson(hotVideoKeys));
            }
        }.execute();
    }

    @Override
    public void onTagClick(View view) {
        String q = ((TextView) view).getText().toString();
        Intent intent = new Intent(getContext(), SearchResultNewActivity.class);
        // The search opens with type 3 and the tag's text as the query.
        intent.putExtra("type", 3);
        intent.putExtra("queryString", q);
        startActivity(intent);
    }

}
