/*
 * Provides music search: a text box with live suggestions, a panel of recommended keywords and
 * recent searches, and a paged result list whose rows can be previewed and added. Typing reaches
 * afterTextChanged, which fetches suggestions on an AsyncTask. Search and enter keys, and taps on
 * a suggestion, history entry or recommendation, set keyword and searchType and call searchMusic,
 * which requests pages of 20. The fields searchEnabled, searchSeq and suggestSeq are shared by
 * these paths. They skip suggestion fetches for text set in code and drop replies that a newer
 * request has overtaken.
 */
package cn.galvivo.ui.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.MusicAutoComplete;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.bean.MusicRecommendTextResp;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.shoot.capture.MusicPlayer;
import cn.galvivo.modules.shoot.callback.EditCallback;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.MultiMusicNewActivity;
import cn.galvivo.ui.adapter.MusicAdapter;
import cn.galvivo.ui.view.AutoLinefeedLayout;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host must be a MultiMusicNewActivity, because back, add and capacity checks cast
 * getActivity() to it.
 */
public class MusicSearchFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnKeyListener,
        EditCallback, MusicAdapter.OnMusicActionListener {
    private EditTextWithDel searchText;
    private View recommendBox;
    private TextView recommendTitle;
    private TextView historyTitle;
    private LinearLayout historyBox;
    private AutoLinefeedLayout recommendLayout;
    private RecyclerView autoCompleteList;
    private RecyclerView searchResultList;
    private MusicAdapter resultAdapter;
    private MusicPlayer player;

    /**
     * Newest search first. saveSearchHistory trims it to five entries and stores it in preferences
     * as a JSON array of strings.
     */
    private List<String> searchHistory = new ArrayList<>();
    private String keyword;
    /**
     * Cleared just before the code itself sets the search text, so the afterTextChanged that
     * follows does not start a suggestion fetch. afterTextChanged then sets it back to true.
     */
    private boolean searchEnabled = true;
    private MusicNetBeanResponse lastResult;
    private AutoCompleteAdapter autoCompleteAdapter;
    /**
     * Set to 0 for searches started from a recommendation or history entry, and to 1 for typed
     * searches and suggestion taps. It is sent to the server, and only type 1 searches are written
     * to history.
     */
    private int searchType;
    /**
     * Request counters: a reply is applied only while the counter it captured still matches, so an
     * older response that arrives after a newer request is dropped.
     */
    private int searchSeq;
    private int suggestSeq;

    public static MusicSearchFragment newInstance() {
        return new MusicSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_search, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        searchText = (EditTextWithDel) view.findViewById(R.id.search_text);
        searchText.setHint("搜索歌曲、音乐");
        searchText.addTextChangedListener(this);
        searchText.setOnKeyListener(this);
        AppUtil.showKeyBoard(searchText);

        View cancelBtn = view.findViewById(R.id.cancel_btn);
        // The delete button is narrowed to 15dp and made invisible, which keeps its space in the
        // layout.
        cancelBtn.getLayoutParams().width = AppUtil.dp2px(15.0F);
        cancelBtn.setVisibility(View.INVISIBLE);

        // recommend box
        recommendBox = view.findViewById(R.id.recommend_box);
        recommendTitle = (TextView) view.findViewById(R.id.recommend_title);
        historyTitle = (TextView) view.findViewById(R.id.history_title);
        historyBox = (LinearLayout) view.findViewById(R.id.history_box);
        // refreshHistoryViews, called from here, needs only historyTitle and historyBox, which are
        // already looked up above.
        loadSearchHistory();
        recommendLayout = (AutoLinefeedLayout) view.findViewById(R.id.auto_line_feed_layout);

        // auto complete
        autoCompleteList = (RecyclerView) view.findViewById(R.id.auto_complete_recycler_view);
        autoCompleteList.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                false));
        autoCompleteAdapter = new AutoCompleteAdapter();
        autoCompleteList.setAdapter(autoCompleteAdapter);

        // search result
        searchResultList = (RecyclerView) view.findViewById(R.id.search_result_recycler);
        searchResultList.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                false));
        player = new MusicPlayer(this);

        resultAdapter = new MusicAdapter(getContext(), player);
        resultAdapter.setActionListener(this);
        searchResultList.setAdapter(resultAdapter);
        return view;
    }

    private void loadSearchHistory() {
        // When nothing is stored, the default is returned and parsing is skipped.
        String history = MyPreference.INSTANCE.getAttributeString("music_search_history", "");
        if (EmptyCheckUtil.hasText(history)) {
            try {
                JSONArray jsonArray = new JSONArray(history);
                for (int i = 0; i < jsonArray.length(); i++) {
                    searchHistory.add(jsonArray.getString(i));
                    // The check comes after the add, so up to seven entries (indices 0 to 6) are
                    // read. A malformed value is logged, and whatever was read before the error is
                    // kept.
                    if (i > 5) {
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        refreshHistoryViews();
    }

    private void saveSearchHistory() {
        // Removing and then inserting at 0 moves a repeated keyword to the front instead of
        // duplicating it; e.g. history [a, b, c] with keyword b becomes [b, a, c].
        if (searchHistory.contains(keyword)) {
            searchHistory.remove(keyword);
        }
        searchHistory.add(0, keyword);
        // Trimming to five drops the oldest entries from the end.
        if (searchHistory.size() > 5) {
            searchHistory = searchHistory.subList(0, 5);
        }

        JSONArray jsonArray = new JSONArray();
        for (String s : searchHistory) {
            jsonArray.put(s);
        }
        MyPreference.INSTANCE.setAttributeString("music_search_history", jsonArray.toString());

        refreshHistoryViews();
    }

    private void refreshHistoryViews() {
        if (EmptyCheckUtil.hasCollectionItems(searchHistory)) {
            historyTitle.setVisibility(View.VISIBLE);
            historyBox.setVisibility(View.VISIBLE);
            // Rows are rebuilt from scratch, so the shown rows follow the current list order.
            historyBox.removeAllViews();
            for (int i = 0; i < searchHistory.size(); i++) {
                final int position = i;
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_music_history, historyBox, false);
                ((TextView) view.findViewById(R.id.tv_history)).setText(searchHistory.get(i));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A history tap searches with type 0, so the entry is neither saved again
                        // nor moved.
                        keyword = searchHistory.get(position);
                        searchEnabled = false;
                        searchText.setText(keyword);
                        searchType = 0;
                        searchMusic(false);
                    }
                });
                historyBox.addView(view);
            }
        } else {
            historyTitle.setVisibility(View.GONE);
            historyBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadData(ResultCallback callback, boolean isFirstVisible, boolean firstPage) {
        loadRecommendTexts();
    }

    private void loadRecommendTexts() {
        RetrofitManager.getInstance().getApi().getRecommendTexts().enqueue(new Callback<BaseResponse<MusicRecommendTextResp>>() {
            @Override
            public void onResponse(Call<BaseResponse<MusicRecommendTextResp>> call, Response<BaseResponse<MusicRecommendTextResp>> response) {
                // A missing response, body or data leaves the recommendation panel empty, and
                // failures are ignored.
                if (response != null && response.body() != null && response.body().data != null) {
                    MusicRecommendTextResp resp = response.body().data;
                    showRecommendTexts(resp);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<MusicRecommendTextResp>> call, Throwable t) {
            }
        });
    }

    private void showRecommendTexts(MusicRecommendTextResp resp) {
        final List<String> texts = resp.text_list;
        // Returning on a null context skips building views when the fragment was detached while
        // the request was running.
        if (!EmptyCheckUtil.hasCollectionItems(texts) || getContext() == null) {
            return;
        }

        for (int i = 0; i < texts.size(); i++) {
            TextView textView = new TextView(getContext());
            textView.setTextColor(Color.parseColor("#333333"));
            textView.setTextSize(15);
            textView.setBackgroundResource(R.drawable.music_recommend_text_bg);

            final String text = texts.get(i);
            textView.setText(text);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyword = text;
                    searchEnabled = false;
                    searchText.setText(keyword);
                    searchType = 0;
                    // Recommendation taps search with type 0, the same as history taps, so they do
                    // not enter history.
                    searchMusic(false);
                }
            });
            recommendLayout.addView(textView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBack();
                break;
        }
    }

    public void onBack() {
        AppUtil.closeKeyBoard(searchText);
        if (getActivity() != null) {
            ((MultiMusicNewActivity) getActivity()).removeSubFragment();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        searchText.setDrawable(s.length());
        // Empty text brings back the recommendation panel with its default title and hides
        // suggestions and results.
        if (s.length() == 0) {
            recommendTitle.setText("尝试搜索");
            recommendBox.setVisibility(View.VISIBLE);
            autoCompleteList.setVisibility(View.GONE);
            searchResultList.setVisibility(View.GONE);
        } else if (searchEnabled) {
            // 显示searching box
            // 搜索sug
            fetchAutoComplete(s.toString());
        }
        // Resetting here means a cleared searchEnabled suppresses exactly one text change: the one
        // caused by the setText call that came right after it was cleared.
        if (!searchEnabled) {
            searchEnabled = true;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Both keys are consumed on down and up, but the search
        // runs only on ACTION_UP, so it fires once per press.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                keyword = searchText.getText().toString();
                searchType = 1;
                searchMusic(false);
            }
            return true;
        }
        return false;
    }

    private void searchMusic(final boolean refresh) {
        // History is saved only for a new (refresh false) type 1 search with a non-blank keyword.
        // That check runs before the blank check below, so a blank keyword never reaches history.
        if (searchType== 1 && !refresh && !EmptyCheckUtil.isBlankText(keyword)) {
            saveSearchHistory();
        }
        autoCompleteList.setVisibility(View.GONE);
        AppUtil.closeKeyBoard(searchText);

        // A blank keyword ends a new search with a toast. A load-more call (refresh true) skips
        // this check and reuses the stored keyword.
        if (!refresh && EmptyCheckUtil.isBlankText(keyword)) {
            ToastUtil.showToast(getContext(), "请输入搜索内容！");
            return;
        }

        // A new search bumps searchSeq, which outdates any pending search reply. It also bumps
        // suggestSeq, so a suggestion list still in flight cannot cover the results. Load-more
        // keeps both counters, so it stays tied to the current search.
        if (!refresh) {
            searchSeq++;
            suggestSeq++;
        }
        final int seq = searchSeq;
        Integer lastId = null;
        // Here refresh true means load more. lastId is the item count of lastResult, which only a
        // new search replaces, e.g. 20 after a first page of 20; a new search sends null.
        if (refresh && lastResult != null && EmptyCheckUtil.hasCollectionItems(lastResult.music_list)) {
            lastId = lastResult.music_list.size();
        }

        RetrofitManager.getInstance().getApi().searchMusicList(keyword, lastId, 20,
                searchType).enqueue(new Callback<BaseResponse<MusicNetBeanResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<MusicNetBeanResponse>> call, Response<BaseResponse<MusicNetBeanResponse>> response) {
                if (seq != searchSeq) {
                    return;
                }
                if (response != null && response.body() != null && response.body().data != null) {
                    searchResultList.setVisibility(View.VISIBLE);
                    recommendBox.setVisibility(View.GONE);
                    autoCompleteList.setVisibility(View.GONE);
                    // Load-more pages are appended. A new search replaces the list, or shows the
                    // recommendations with a no-results title when the list is empty, and pauses
                    // any preview.
                    if (refresh) {
                        resultAdapter.appendMusicList(response.body().data.music_list);
                    } else {
                        lastResult = response.body().data;
                        if (EmptyCheckUtil.hasCollectionItems(lastResult.music_list)) {
                            resultAdapter.setMusicList(lastResult.music_list);
                        } else {
                            // 没有找到相关内容
                            searchResultList.setVisibility(View.GONE);
                            recommendBox.setVisibility(View.VISIBLE);
                            recommendTitle.setText("没有找到相关内容，不如用下面的关键词试试~");
                        }
                        player.pause();
                    }
                } else {
                    // 没有找到相关内容
                    searchResultList.setVisibility(View.GONE);
                    recommendBox.setVisibility(View.VISIBLE);
                    recommendTitle.setText("没有找到相关内容，不如用下面的关键词试试~");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<MusicNetBeanResponse>> call, Throwable t) {
            }
        });
    }

    private void fetchAutoComplete(final String query) {
        // Pre-incrementing gives this request its own number. Any later keystroke or new search
        // bumps the counter and makes this reply stale.
        final int seq = ++suggestSeq;
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Runs off the main thread, and the request uses the captured query rather than
                // the execute arguments.
                return requestSuggestions((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showSuggestions((List<MusicAutoComplete>) result);
            }

            protected List<MusicAutoComplete> requestSuggestions(String... params) {
                return ServerApi.searchMusic(query);
            }

            protected void showSuggestions(final List<MusicAutoComplete> suggestions) {
                // Results are ignored when the box was cleared in the meantime, so suggestions do
                // not cover the recommendation panel shown for empty text.
                if (EmptyCheckUtil.isBlankText(searchText.getText().toString())) return;
                if (seq != suggestSeq) return;
                if (EmptyCheckUtil.hasCollectionItems(suggestions)) {
                    autoCompleteList.setVisibility(View.VISIBLE);
                    searchResultList.setVisibility(View.GONE);
                    recommendBox.setVisibility(View.GONE);
                    autoCompleteAdapter.setSuggestions(suggestions);
                } else {
                    recommendTitle.setText("尝试搜索");
                    recommendBox.setVisibility(View.VISIBLE);
                    autoCompleteList.setVisibility(View.GONE);
                    searchResultList.setVisibility(View.GONE);
                }
            }
        };
        asyncTask.execute(new String[0]);
    }

    @Override
    public void onSearchClick() {
    }

    /**
     * A raw RecyclerView.Adapter whose overrides delegate to typed helpers, so the holder cast
     * happens in one place.
     */
    private class AutoCompleteAdapter extends RecyclerView.Adapter {
        private List<MusicAutoComplete> suggestions;

        public void setSuggestions(List<MusicAutoComplete> suggestions) {
            this.suggestions = suggestions;
            notifyDataSetChanged();
        }

        public AutoCompleteHolder createHolder(ViewGroup parent, int viewType) {
            return new AutoCompleteHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_music_autocomplete,
                    parent, false));
        }

        public void bindHolder(AutoCompleteHolder holder, int position) {
            MusicAutoComplete musicAutoComplete = suggestions.get(position);
            // Singer entries show only the artist. Songs show name-artist, or just the name when
            // there is no artist.
            if (musicAutoComplete.isSinger) {
                holder.nameView.setText(musicAutoComplete.artist);
            } else {
                if (EmptyCheckUtil.hasText(musicAutoComplete.artist)) {
                    holder.nameView.setText(musicAutoComplete.audioName + "-" + musicAutoComplete.artist);
                } else {
                    holder.nameView.setText(musicAutoComplete.audioName);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((AutoCompleteHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // A null or empty list counts as zero rows, so layout before the first setSuggestions
            // shows nothing.
            return EmptyCheckUtil.hasCollectionItems(suggestions) ? suggestions.size() : 0;
        }
    }

    private class AutoCompleteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;

        public AutoCompleteHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The keyword is the shown text, so for a song it is the joined name-artist string.
            // The search runs as type 1, which is saved to history.
            keyword = nameView.getText().toString();
            searchEnabled = false;
            searchText.setText(keyword);
            searchType = 1;
            searchMusic(false);
        }
    }

    @Override
    public void onSpeedChanged(float position) {
        resultAdapter.updatePlayPosition(position);
    }

    @Override
    public void onReset() {
        resultAdapter.markPlaying();
    }

    @Override
    public void onEnableChanged(boolean enable) {
        resultAdapter.markPaused(enable);
    }

    @Override
    public void onNameChanged(String name) {
        ToastUtil.showToast(getContext(), "音乐播放失败 " + name);
    }

    @Override
    public void onDone() {
        resultAdapter.hideDownloadProgress();
    }

    @Override
    public void onCancel() {
        resultAdapter.dismissProgress();
    }

    @Override
    public void onLoadMore() {
        // The adapter's onLoadMore action loads the next result page.
        searchMusic(true);
    }

    @Override
    public void onMusicAdd(MusicNetBeanResponse.MusicBean musicBean) {
        if (getActivity() != null) {
            ((MultiMusicNewActivity) getActivity()).addAudio(musicBean);
        }
    }

    @Override
    public boolean canAdd() {
        if (getActivity() != null) {
            return ((MultiMusicNewActivity) getActivity()).canAddMoreAudio();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Releases the player created in onCreateView before the base class's onDestroy runs.
        player.release();
        super.onDestroy();
    }
}
