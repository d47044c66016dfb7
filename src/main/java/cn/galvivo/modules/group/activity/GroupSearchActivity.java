/*
 * Runs a group search screen with three parts: a keyword box, a panel of suggested words loaded
 * from the server, and a result list that replaces the panel once a search starts. A search starts
 * when the user taps a suggested word or presses search or enter in the box. Both paths set the
 * public keyword field and then call search, which asks the server for 20 groups starting at an
 * offset. The list adapter calls back through onScrollDone to fetch the next page. Clearing the
 * box shows the panel again and hides the results.
 */
package cn.galvivo.modules.group.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.OrientationHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.MusicRecommendTextResp;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.main.model.bean.GroupListResponse;
import cn.galvivo.modules.main.ui.fragment.GroupListFragment;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.AutoLinefeedLayout;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupSearchActivity extends DialogActivity implements
        TextWatcher, View.OnClickListener,
        View.OnFocusChangeListener, View.OnKeyListener, GroupListActivity.ScrollCallback {
    private EditTextWithDel searchInput;               // 搜索的关键词
    private ImageView searchIcon;
    private View recommendBox;
    private AutoLinefeedLayout recommendLayout;
    private BaseRecyclerView<GroupListResponse.GroupListItem, GroupListFragment.GroupListViewHolder> resultList;
    /**
     * The adapter for resultList, kept here so each first-page response can set its showHeader
     * flag before items are handed over.
     */
    private GroupListFragment.GroupListAdapter resultListener;
    /**
     * The response from the last offset-0 search, replaced only when such a request succeeds;
     * load-more pages are added to the adapter, not stored here, and the next offset is read from
     * this object's list.
     */
    private GroupListResponse searchResult;

    // 关键词
    public String keyword;

    public static void start(Context context, boolean removeTop) {
        Intent intent = new Intent(context, GroupSearchActivity.class);
        PushHelper.startActivity(context, intent, removeTop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_search);

        // 初始化顶部布局的各个控件
        findViewById(R.id.back).setOnClickListener(this);
        searchIcon = (ImageView) findViewById(R.id.search_img);
        searchInput = (EditTextWithDel) findViewById(R.id.search_text);
        searchInput.setOnFocusChangeListener(this);
        searchInput.addTextChangedListener(this);
        searchInput.setOnKeyListener(this);
        searchInput.requestFocus();

        recommendLayout = (AutoLinefeedLayout) findViewById(R.id.auto_line_feed_layout);
        recommendBox = findViewById(R.id.recommend_box);
        recommendBox.setOnClickListener(this);

        resultList = (BaseRecyclerView) findViewById(R.id.search_result_recycler);
        resultList.setLayoutManager(new MyLinearLayoutManager(activity, OrientationHelper.VERTICAL, false));
        // The adapter is given this activity, whose onScrollDone is the only caller of
        // search(true).
        resultListener = new GroupListFragment.GroupListAdapter(activity, this);
        resultList.setUnifyListener(resultListener);
        loadRecommendWords();

        // Runs on the main handler 100 ms later, after onCreate has returned and requestFocus has
        // been called on the input.
        MyApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtil.showKeyBoard(searchInput);
            }
        }, 100);
    }

    /**
     * A failed request or a response without data is ignored, so the suggestion panel stays empty.
     */
    private void loadRecommendWords() {
        RetrofitManager.getInstance().getApi().getRecommendTexts().enqueue(new Callback<BaseResponse<MusicRecommendTextResp>>() {
            @Override
            public void onResponse(Call<BaseResponse<MusicRecommendTextResp>> call, Response<BaseResponse<MusicRecommendTextResp>> response) {
                if (response != null && response.body() != null && response.body().data != null) {
                    showRecommendWords(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<MusicRecommendTextResp>> call, Throwable t) {
            }
        });
    }

    /**
     * Adds one styled TextView per suggested word to the wrapping layout; nothing is added when
     * the list is empty or the activity reference is null.
     */
    private void showRecommendWords(MusicRecommendTextResp textResp) {
        List<String> list = textResp.text_list;
        if (EmptyCheckUtil.hasCollectionItems(list)) {
            if (activity == null) return;
            for (int i = 0; i < list.size(); i++) {
                final TextView view = new TextView(activity);
                view.setTextColor(Color.parseColor("#333333"));
                view.setTextSize(15);
                view.setBackgroundResource(R.drawable.music_recommend_text_bg);
                final String text = list.get(i);
                view.setText(text);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // keyword is set before search reads it; setText also fires
                        // afterTextChanged, which moves the cursor to the end.
                        keyword = text;
                        searchInput.setText(keyword);
                        search(false);
                    }
                });
                recommendLayout.addView(view);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                GroupSearchActivity.this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Typing never starts a search; only an emptied box changes the screen, putting the suggestion
     * panel back in place of the result list.
     */
    @Override
    public void afterTextChanged(Editable s) {
        searchInput.setDrawable(s.length());
        searchInput.setSelection(s.length());
        if (s.length() == 0) {
            recommendBox.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
        }
    }


    /**
     * Both down and up events of the search and enter keys are consumed, but only ACTION_UP runs
     * the search, so one key press gives one request.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                keyword = searchInput.getText().toString();
                search(false);
            }
            return true;
        }
        return false;
    }


    /**
     * Without loadMore the offset is 0 and the list is replaced. With loadMore and a non-empty
     * stored list the offset is that list's size: a first page of 20 items makes the next request
     * ask for offset 20. If the first page was empty and recommended groups were shown, load-more
     * falls back to offset 0 and reloads the first page.
     */
    private void search(final boolean loadMore) {
        AppUtil.closeKeyBoard(searchInput);
        recommendBox.setVisibility(View.GONE);
        resultList.setVisibility(View.VISIBLE);
        int offset = 0;
        if (loadMore && searchResult != null && EmptyCheckUtil.hasCollectionItems(searchResult.list)) {
            offset = searchResult.list.size();
        }
        // A final copy lets the callback decide between replacing the list and appending to it.
        final int offsetCopy = offset;
        RetrofitManager.getInstance().getApi().searchGroups(keyword, offset, 20).enqueue(new Callback<BaseResponse<GroupListResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<GroupListResponse>> call, retrofit2.Response<BaseResponse<GroupListResponse>> response) {
                if (response != null && response.body() != null && response.body().data != null) {
                    if (offsetCopy == 0) {
                        searchResult = response.body().data;
                        // Matching groups are shown without a header; with no matches, the
                        // response's recommend_list is shown under a header instead.
                        if (EmptyCheckUtil.hasCollectionItems(searchResult.list)) {
                            resultListener.showHeader = false;
                            resultList.getItemAdapter().setItems(searchResult.list);
                        } else {
                            resultListener.showHeader = true;
                            resultList.getItemAdapter().setItems(searchResult.recommend_list);
                        }
                    } else {
                        // Appends the next page only; searchResult keeps the first page.
                        resultList.getItemAdapter().addItems(response.body().data.list);
                    }
                }
            }

            // Network failures are ignored and the list is left as it was.
            @Override
            public void onFailure(Call<BaseResponse<GroupListResponse>> call, Throwable t) {
            }
        });
    }

    @Override
    public void onScrollDone() {
        search(true);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The icon is set to unselected whether focus is gained or lost.
        searchIcon.setSelected(false);
    }
}
