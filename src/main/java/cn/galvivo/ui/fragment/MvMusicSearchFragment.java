/*
 * Lets the user find MV music by keyword. An empty box shows suggestion chips from the server and
 * the saved past searches. Typing fetches autocomplete names on a background task. A key press,
 * chip tap or suggestion tap runs a paged search, and its results fill a MusicAdapter2 list backed
 * by a MusicPlayer for previews. Every search path sets the shared keyword, searchType and
 * suppressSearch fields before calling searchMv, and autoCompleteSeq links the search and
 * autocomplete requests. Choosing a track hands it to the hosting MvMusicSelectActivity and closes
 * the search.
 */
package cn.galvivo.ui.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import cn.galvivo.bean.MvMusicListResponse;
import cn.galvivo.modules.album_new.ui.activity.MvMusicSelectActivity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.shoot.callback.EditCallback;
import cn.galvivo.modules.shoot.capture.MusicPlayer;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.adapter.MusicAdapter2;
import cn.galvivo.ui.view.AutoLinefeedLayout;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own text watcher, key listener, click listener, player callback (EditCallback) and
 * result-list listener, so all UI events on this screen meet in the same fields.
 */
public class MvMusicSearchFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnKeyListener,
        EditCallback, MusicAdapter2.OnMusicActionListener {

    private EditTextWithDel searchText;

    private RecyclerView searchResultRecycler;
    private MusicAdapter2 mvAdapter;

    /**
     * recommendBox, autoCompleteRecycler and searchResultRecycler are the panels the handlers
     * below switch between by setting their visibilities.
     */
    private View recommendBox;
    private AutoLinefeedLayout autoLinefeedLayout;
    private RecyclerView autoCompleteRecycler;
    private AutoCompleteAdapter autoCompleteAdapter;
    private LinearLayout historyBox;
    private TextView recommendTitle;
    private TextView historyTitle;

    private MusicPlayer musicPlayer;
    /**
     * Holds the response of the last fresh (non-append) search; the size of its mv_list becomes
     * the offset for the next page.
     */
    private MvMusicListResponse mvListResponse;
    // 为 1 时搜索前先把关键词存入搜索历史
    private int searchType;
    private String keyword;
    private List<String> historyList;
    // 为 false 时，下一次 afterTextChanged(...) 不触发自动补全（程序设置文本时使用）
    private boolean suppressSearch;
    // Increases with each autocomplete request and each search; older autocomplete results are dropped.
    private int autoCompleteSeq;

    public static MvMusicSearchFragment newInstance() {
        return new MvMusicSearchFragment();
    }

    /**
     * suppressSearch starts true, so the first characters the user types do fetch autocomplete.
     */
    public MvMusicSearchFragment() {
        historyList = new ArrayList<>();
        suppressSearch = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_music_search, container, false);
        root.findViewById(R.id.back).setOnClickListener(this);
        searchText = (EditTextWithDel) root.findViewById(R.id.search_text);
        searchText.setHint("搜索歌曲、音乐");
        searchText.addTextChangedListener(this);
        searchText.setOnKeyListener(this);
        // 显示键盘
        AppUtil.showKeyBoard(searchText);
        View cancelBtn = root.findViewById(R.id.cancel_btn);
        // The cancel button is narrowed to 15dp and hidden; only the back view gets a click
        // listener.
        cancelBtn.getLayoutParams().width = AppUtil.dp2px(15);
        cancelBtn.setVisibility(View.INVISIBLE);

        recommendBox = root.findViewById(R.id.recommend_box);
        recommendTitle = (TextView) root.findViewById(R.id.recommend_title);
        historyTitle = (TextView) root.findViewById(R.id.history_title);
        historyBox = (LinearLayout) root.findViewById(R.id.history_box);
        // Must run after historyTitle and historyBox are found, because refreshHistoryViews writes
        // to both.
        loadHistory();

        autoLinefeedLayout = (AutoLinefeedLayout) root.findViewById(R.id.auto_line_feed_layout);

        autoCompleteRecycler = (RecyclerView) root.findViewById(R.id.auto_complete_recycler_view);
        autoCompleteRecycler.setLayoutManager(new MyLinearLayoutManager(getContext(), 1, false));
        autoCompleteAdapter = new AutoCompleteAdapter();
        autoCompleteRecycler.setAdapter(autoCompleteAdapter);

        searchResultRecycler = (RecyclerView) root.findViewById(R.id.search_result_recycler);
        searchResultRecycler.setLayoutManager(new MyLinearLayoutManager(getContext(), 1, false));
        // One MusicPlayer drives previews in the result adapter and reports playback state back
        // through this fragment's EditCallback methods.
        musicPlayer = new MusicPlayer(this);
        mvAdapter = new MusicAdapter2(getActivity(), musicPlayer);
        mvAdapter.setListener(this);
        searchResultRecycler.setAdapter(mvAdapter);

        return root;
    }

    /**
     * Parses the JSON array string stored under mv_music_search_history into historyList; on a
     * parse error the exception is only printed, entries read before it are kept, and the views
     * are rebuilt either way.
     */
    private void loadHistory() {
        String json = MyPreference.INSTANCE.getAttributeString("mv_music_search_history", "");
        if (EmptyCheckUtil.hasText(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    historyList.add(jsonArray.getString(i));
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

    /**
     * Moves the current keyword to the front of the history, persists it as a JSON array and
     * redraws; e.g. [a,b,c,d,e] searching c gives [c,a,b,d,e], and then searching f gives
     * [f,c,a,b,d,e], cut to [f,c,a,b,d].
     */
    private void saveHistory() {
        // Removing an existing copy first keeps each keyword once, so a repeated search only
        // changes its position.
        if (historyList.contains(keyword)) {
            historyList.remove(keyword);
        }
        historyList.add(0, keyword);
        // 最多保留最新的5条搜索记录
        if (historyList.size() > 5) {
            historyList = historyList.subList(0, 5);
        }
        JSONArray jsonArray = new JSONArray();
        for (String s : historyList) {
            jsonArray.put(s);
        }
        MyPreference.INSTANCE.setAttributeString("mv_music_search_history", jsonArray.toString());
        refreshHistoryViews();
    }

    /**
     * Rebuilds one row per history entry from scratch (removeAllViews first, so repeated calls do
     * not stack rows), or hides the title and box when the list is empty.
     */
    private void refreshHistoryViews() {
        if (EmptyCheckUtil.hasCollectionItems(historyList)) {
            historyTitle.setVisibility(View.VISIBLE);
            historyBox.setVisibility(View.VISIBLE);
            historyBox.removeAllViews();
            for (int i = 0; i < historyList.size(); i++) {
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_music_history, historyBox, false);
                TextView historyText = (TextView) itemView.findViewById(R.id.tv_history);
                historyText.setText(historyList.get(i));
                final int position = i;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        keyword = historyList.get(position);
                        // suppressSearch false makes the setText below skip autocomplete;
                        // searchType 0 then runs the search without reordering the history.
                        suppressSearch = false;
                        searchText.setText(keyword);
                        searchType = 0;
                        searchMv(false);
                    }
                });
                historyBox.addView(itemView);
            }
        } else {
            historyTitle.setVisibility(View.GONE);
            historyBox.setVisibility(View.GONE);
        }
    }

    /**
     * BaseFragment's load hook here only fetches the suggestion chips; callback, append and
     * isFirstData are not used.
     */
    @Override
    protected void loadData(ResultCallback callback, boolean append, boolean isFirstData) {
        fetchRecommendText();
    }

    /**
     * A failure or an empty body is ignored, leaving the chip area empty.
     */
    private void fetchRecommendText() {
        RetrofitManager.getInstance().getApi().getMusicRecommendText().enqueue(
                new Callback<BaseResponse<MusicRecommendTextResp>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<MusicRecommendTextResp>> call,
                                           Response<BaseResponse<MusicRecommendTextResp>> response) {
                        if (response == null || response.body() == null || response.body().data == null) {
                            return;
                        }
                        showRecommendText(response.body().data);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<MusicRecommendTextResp>> call, Throwable t) {

                    }
                }
        );
    }

    /**
     * Adds one styled TextView chip per suggestion to the wrapping layout; it returns early on an
     * empty list or when the fragment has no context, since each TextView needs one.
     */
    private void showRecommendText(MusicRecommendTextResp response) {
        List<String> list = response.text_list;
        if (!EmptyCheckUtil.hasCollectionItems(list) || getContext() == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            TextView textView = new TextView(getContext());
            textView.setTextColor(Color.parseColor("#333333"));
            textView.setTextSize(15);
            textView.setBackgroundResource(R.drawable.music_recommend_text_bg);
            final String text = list.get(i);
            textView.setText(text);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyword = text;
                    // Like a history tap, a chip tap skips autocomplete and, with searchType 0,
                    // does not save the chip text to history.
                    suppressSearch = false;
                    searchText.setText(keyword);
                    searchType = 0;
                    searchMv(false);
                }
            });
            autoLinefeedLayout.addView(textView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                exitSearch();
                break;
        }
    }

    /**
     * Closes the keyboard, then asks the host to hide this fragment; the cast assumes the host is
     * MvMusicSelectActivity and throws ClassCastException otherwise.
     */
    public void exitSearch() {
        AppUtil.closeKeyBoard(searchText);
        if (getActivity() != null) {
            ((MvMusicSelectActivity)getActivity()).hideSearchFragment();
        }
    }

    @Override
    public void onCancel() {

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
        // An emptied box returns to the suggestion panel under the "try searching" title;
        // non-empty text fetches autocomplete only while suppressSearch is true.
        if (s.length() == 0) {
            recommendTitle.setText("尝试搜索");
            recommendBox.setVisibility(View.VISIBLE);
            autoCompleteRecycler.setVisibility(View.GONE);
            searchResultRecycler.setVisibility(View.GONE);
        } else {
            if (suppressSearch) {
                loadAutoComplete(s.toString());
            }
        }
        // A false flag is used up by one text change and reset here, so only the setText call made
        // right after clearing it skips autocomplete.
        if (!suppressSearch) {
            suppressSearch = true;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_SEARCH && keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            keyword = searchText.getText().toString();
            searchType = 1;
            searchMv(false);
        }
        return true;
    }

    /**
     * loadMore false starts a new search and replaces the results; true asks for the next page of
     * 20 for the same keyword and appends it.
     */
    private void searchMv(final boolean loadMore) {
        // History is written before the blank check below, but only for a non-blank keyword on a
        // fresh search.
        if (searchType == 1 && !loadMore && !EmptyCheckUtil.isBlankText(keyword)) {
            saveHistory();
        }
        // Bumping the sequence makes any autocomplete still in flight drop its result, so it
        // cannot cover the search results that follow.
        autoCompleteSeq++;
        autoCompleteRecycler.setVisibility(View.GONE);
        // 隐藏键盘
        AppUtil.closeKeyBoard(searchText);
        // A load-more call skips this check and reuses whatever keyword the last search set.
        if (!loadMore && EmptyCheckUtil.isBlankText(keyword)) {
            ToastUtil.showToast(getContext(), "请输入搜索内容！");
            return;
        }
        // offset stays null for a first page; for a later page it is the size of
        // mvListResponse.mv_list, e.g. 20 after a full first page.
        Integer offset = null;
        if (loadMore && mvListResponse != null && EmptyCheckUtil.hasCollectionItems(mvListResponse.mv_list)) {
            offset = mvListResponse.mv_list.size();
        }
        RetrofitManager.getInstance().getApi().searchMvMusic(offset, 20, keyword).enqueue(
                new Callback<BaseResponse<MvMusicListResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<MvMusicListResponse>> call,
                                           Response<BaseResponse<MvMusicListResponse>> response) {
                        // A missing body counts as no results: the list is hidden and the
                        // suggestion panel returns with a no-results title.
                        if (response == null || response.body() == null || response.body().data == null) {
                            searchResultRecycler.setVisibility(View.GONE);
                            recommendBox.setVisibility(View.VISIBLE);
                            recommendTitle.setText("没有找到相关内容，不如用下面的关键词试试~");
                            return;
                        }
                        searchResultRecycler.setVisibility(View.VISIBLE);
                        recommendBox.setVisibility(View.GONE);
                        autoCompleteRecycler.setVisibility(View.GONE);

                        // Appended pages go straight to the adapter; only a fresh search replaces
                        // mvListResponse.
                        if (loadMore) {
                            mvAdapter.appendMusicList(response.body().data.mv_list);
                        } else {
                            mvListResponse = response.body().data;
                            if (EmptyCheckUtil.hasCollectionItems(mvListResponse.mv_list)) {
                                mvAdapter.setMusicList(mvListResponse.mv_list);
                            } else {
                                searchResultRecycler.setVisibility(View.GONE);
                                recommendBox.setVisibility(View.VISIBLE);
                                recommendTitle.setText("没有找到相关内容，不如用下面的关键词试试~");
                            }
                            // A new result set pauses any preview started from the previous list.
                            musicPlayer.pause();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<MvMusicListResponse>> call, Throwable t) {

                    }
                }
        );
    }

    /**
     * Takes a new sequence number, runs ServerApi.searchMusic off the main thread in an AsyncTask
     * and shows the result on the main thread in onPostExecute; doSearch ignores its params and
     * uses the captured keyword argument, which shadows the field.
     */
    private void loadAutoComplete(final String keyword) {
        final int seq = ++autoCompleteSeq;
        new AsyncTask<String, Void, List<MusicAutoComplete>>() {
            @Override
            protected List<MusicAutoComplete> doInBackground(String... params) {
                return doSearch(params);
            }

            @Override
            protected void onPostExecute(List<MusicAutoComplete> musicAutoCompletes) {
                showResults(musicAutoCompletes);
            }

            protected List<MusicAutoComplete> doSearch(String... params) {
                return ServerApi.searchMusic(keyword);
            }

            // Besides a blank box, a stale sequence drops the result: typing "a" then "ab" quickly
            // gives seq 1 and 2, so a late reply for "a" finds autoCompleteSeq at 2 and is
            // ignored.
            protected void showResults(List<MusicAutoComplete> list) {
                // 输入框已清空时，忽略迟到的补全结果
                if (seq != autoCompleteSeq || EmptyCheckUtil.isBlankText(searchText.getText().toString())) {
                    return;
                }
                if (EmptyCheckUtil.hasCollectionItems(list)) {
                    autoCompleteRecycler.setVisibility(View.VISIBLE);
                    searchResultRecycler.setVisibility(View.GONE);
                    recommendBox.setVisibility(View.GONE);

                    autoCompleteAdapter.setItems(list);
                } else {
                    recommendTitle.setText("尝试搜索");
                    recommendBox.setVisibility(View.VISIBLE);
                    autoCompleteRecycler.setVisibility(View.GONE);
                    searchResultRecycler.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    @Override
    public void onNearEnd(int offset) {
        searchMv(true);
    }

    /**
     * The EditCallback methods below forward MusicPlayer state to the adapter's progress, play
     * icon and buffering dialog, or show a playback-failure toast with the player's message.
     */
    @Override
    public void onSpeedChanged(float speed) {
        mvAdapter.updateProgress(speed);
    }

    @Override
    public void onReset() {
        mvAdapter.selectPlayIcon();
    }

    @Override
    public void onEnableChanged(boolean enable) {
        mvAdapter.deselectPlayIcon(enable);
    }

    @Override
    public void onNameChanged(String message) {
        ToastUtil.showToast(getContext(), "音乐播放失败 " + message);
    }

    @Override
    public void onDone() {
        mvAdapter.dismissBufferingDialog();
    }

    @Override
    public void onAddMusic(MusicNetBeanResponse.MusicBean musicBean) {
        if (getActivity() != null) {
            ((MvMusicSelectActivity)getActivity()).setSelectedMusic(musicBean);
            StatUtils.recordEvent(51501004);
            exitSearch();
        }
    }

    @Override
    public boolean canAddMusic() {
        if (getActivity() != null) {
            return ((MvMusicSelectActivity)getActivity()).allowsExit();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Releases the player before the base teardown so no preview keeps playing after the
        // fragment is gone.
        musicPlayer.release();
        super.onDestroy();
    }

    /**
     * Tapping an autocomplete row searches its displayed text (the artist, or name-artist); with
     * searchType 1 that text is saved to history, unlike chip taps.
     */
    private class NameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;

        public NameViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            keyword = nameView.getText().toString();
            suppressSearch = false;
            searchText.setText(keyword);
            searchType = 1;
            searchMv(false);
        }
    }

    /**
     * Items are replaced as a whole by setItems; before the first call items is null and
     * getItemCount reports 0.
     */
    private class AutoCompleteAdapter extends RecyclerView.Adapter<NameViewHolder> {

        private List<MusicAutoComplete> items;

        public void setItems(List<MusicAutoComplete> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public NameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NameViewHolder(LayoutInflater.from(getContext())
                    .inflate(R.layout.item_music_autocomplete, parent, false));
        }

        @Override
        public void onBindViewHolder(NameViewHolder holder, int position) {
            // Singer entries show only the artist; a song with audioName Song and artist Band
            // shows "Song-Band", and with no artist just "Song".
            MusicAutoComplete item = items.get(position);
            if (item.isSinger) {
                holder.nameView.setText(item.artist);
            } else {
                if (EmptyCheckUtil.hasText(item.artist)) {
                    holder.nameView.setText(item.audioName + "-" + item.artist);
                } else {
                    holder.nameView.setText(item.audioName);
                }
            }
        }

        @Override
        public int getItemCount() {
            return EmptyCheckUtil.hasCollectionItems(items) ? items.size() : 0;
        }
    }
}
