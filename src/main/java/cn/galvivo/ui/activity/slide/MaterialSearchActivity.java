/*
 * Runs a material keyword search screen: a text field, tappable recommended keywords fetched from
 * the server, and a stored list of recent searches. Results appear in a MaterialSearchFragment
 * hosted in the container. Every search path sets currentKeyword and searchSubmitted and then
 * calls performSearch, which hands the keyword to the fragment; the fragment reports back through
 * updateResultVisibility. Only text typed and then submitted by key or button has searchSubmitted
 * true and so enters the history. Taps on recommended or history chips, and keywords passed
 * through startWithKeyword, do not. History is kept as a JSON array string under the preference
 * key material_search_history.
 */
package cn.galvivo.ui.activity.slide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.MusicRecommendTextResp;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.AutoLinefeedLayout;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MaterialSearchActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnKeyListener {

    /**
     * Static hand-off from startWithKeyword to onResume, which searches with it once and then
     * resets it to null; being static, it is shared by all instances.
     */
    private static String pendingKeyword = null;


    private EditTextWithDel searchEditText;
    private View recommendBox;
    private TextView recommendTitle;
    private AutoLinefeedLayout autoLineFeedLayout;

    private MaterialSearchFragment resultFragment;
    private FrameLayout container;

    private TextView historyTitle;
    private View clearHistoryBtn;
    private AutoLinefeedLayout historyBox;
    private List<String> historyList = new ArrayList<>();

    private String currentKeyword;
    /**
     * True only when the current search came from typed text submitted by key or button;
     * performSearch reads it to decide whether to record currentKeyword in history.
     */
    private boolean searchSubmitted;

    public static void start(Context context, boolean push) {
        Intent intent = new Intent(context, MaterialSearchActivity.class);
        PushHelper.startActivity(context,intent,push);
    }

    public static void startWithKeyword(Context context, boolean push, String keyword) {
        Intent intent = new Intent(context, MaterialSearchActivity.class);
        // The keyword is stored in the static field before starting because the Intent itself
        // carries no keyword.
        pendingKeyword = keyword;
        PushHelper.startActivity(context,intent,push);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_search);

        this.findViewById(R.id.back).setOnClickListener(this);
        searchEditText = (EditTextWithDel) this.findViewById(R.id.search_text);
        searchEditText.setHint("输入素材关键词");
        searchEditText.addTextChangedListener(this);

        searchEditText.setOnKeyListener(this);
        clearHistoryBtn = this.findViewById(R.id.clear_history_btn);
        clearHistoryBtn.setOnClickListener(this);
        AppUtil.showKeyBoard(searchEditText);
        this.findViewById(R.id.cancel_btn).setOnClickListener(this);
        recommendBox = this.findViewById(R.id.recommend_box);
        recommendTitle = (TextView) this.findViewById(R.id.recommend_title);

        historyTitle = (TextView) this.findViewById(R.id.history_title);
        historyBox = (AutoLinefeedLayout) this.findViewById(R.id.history_box);

        loadHistory();
        autoLineFeedLayout = (AutoLinefeedLayout) this.findViewById(R.id.auto_line_feed_layout);
        container = (FrameLayout) this.findViewById(R.id.container);

        resultFragment = MaterialSearchFragment.newInstance();
        // The fragment is added once per onCreate, and performSearch relies on resultFragment
        // being set here before any search runs.
        getSupportFragmentManager().beginTransaction().add(R.id.container, resultFragment).commit();
        resultFragment.setUserVisibleHint(true);

        loadRecommendWords();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the handed-off keyword as a search that is not recorded in history, then clears it
        // so later resumes do not repeat the search.
        if (pendingKeyword != null) {
            currentKeyword = pendingKeyword;
            searchEditText.setText(currentKeyword);
            searchSubmitted = false;
            performSearch(false);
            pendingKeyword = null;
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
        searchEditText.setDrawable(s.length());
        // Clearing the field returns to the recommendation view: the title is reset, the
        // recommendation box is shown and the results container is hidden. Non-empty text leaves
        // visibility as it is.
        if (s.length() == 0) {
            recommendTitle.setText("尝试搜索");
            recommendBox.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
        }
    }

    private void loadRecommendWords() {
        RetrofitManager.getInstance().getApi().getMaterialRecommendText().enqueue(new Callback<BaseResponse<MusicRecommendTextResp>>() {
            @Override
            public void onResponse(Call<BaseResponse<MusicRecommendTextResp>> call, Response<BaseResponse<MusicRecommendTextResp>> response) {
                // Only a body with non-null data adds chips; a failed or empty response leaves the
                // recommendation area without chips.
                if (response != null && response.body() != null && response.body().data != null) {
                    showRecommendTexts(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<MusicRecommendTextResp>> call, Throwable t) {
            }
        });

    }

    private void showRecommendTexts(MusicRecommendTextResp resp) {
        List<String> text_list = resp.text_list;
        if (EmptyCheckUtil.hasCollectionItems(text_list)) {
            // Returns before building any views if the activity reference from BaseActivity is
            // null.
            if (activity == null) {
                return;
            }
            for (int i = 0; i < text_list.size(); i++) {
                TextView textView = new TextView(activity);
                textView.setTextColor(Color.parseColor("#FF666666"));
                textView.setTextSize(15);
                textView.setBackgroundResource(R.drawable.music_recommend_text_bg);
                String text = text_list.get(i);
                textView.setText(text);
                // A chip tap searches its text with searchSubmitted false, so recommended words
                // are never added to history.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentKeyword = text;
                        searchEditText.setText(currentKeyword);
                        searchSubmitted = false;
                        performSearch(false);
                    }
                });
                autoLineFeedLayout.addView(textView);
            }
        }
    }

    /**
     * Every caller in this class passes false, so the fragment is always asked for a refreshed
     * first page; history is saved first only for submitted searches.
     */
    private void performSearch(boolean searchMore) {
        if (searchSubmitted && !searchMore) {
            saveHistory();
        }

        // The keyword is written to the fragment's public field before loadMaterials because the
        // fragment reads it when building the request.
        resultFragment.keyword = currentKeyword;
        resultFragment.loadMaterials(!searchMore);
    }

    private void loadHistory() {
        String historyString = MyPreference.INSTANCE.getAttributeString("material_search_history", "");
        // An empty or missing preference leaves historyList empty. On malformed JSON the exception
        // is printed, and any entries read before the error remain.
        if (EmptyCheckUtil.hasText(historyString)) {
            try {
                JSONArray arr = new JSONArray(historyString);
                for (int i = 0; i < arr.length(); i ++) {
                    historyList.add(arr.getString(i));
                    if (i > 5) {
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Called in both cases so the history views are shown or hidden to match the list.
        refreshHistoryView();
    }

    private void saveHistory() {
        // Removing an existing copy first keeps each keyword once and moves it to the front. With
        // [a, b, c, d, e], searching c gives [c, a, b, d, e]; searching f gives six entries, which
        // are trimmed to [f, a, b, c, d].
        if (historyList.contains(currentKeyword)) {
            historyList.remove(currentKeyword);
        }

        historyList.add(0, currentKeyword);
        if (historyList.size() > 5) {
            historyList = historyList.subList(0, 5);
        }

        // The whole list is rewritten to the preference each time, newest first, in the order
        // loadHistory reads it back.
        JSONArray arr = new JSONArray();
        for (String title : historyList) {
            arr.put(title);
        }

        MyPreference.INSTANCE.setAttributeString("material_search_history", arr.toString());

        refreshHistoryView();
    }

    private void refreshHistoryView() {
        if(EmptyCheckUtil.hasCollectionItems(historyList)) {
            historyTitle.setVisibility(View.VISIBLE);
            clearHistoryBtn.setVisibility(View.VISIBLE);
            historyBox.setVisibility(View.VISIBLE);
            // Old chips are removed before rebuilding, so each refresh shows the list once instead
            // of appending to the previous set.
            historyBox.removeAllViews();
            for (int i = 0; i < historyList.size(); i ++) {
                TextView textView = new TextView(activity);
                textView.setTextColor(Color.parseColor("#FF666666"));
                textView.setTextSize(15);
                textView.setBackgroundResource(R.drawable.music_recommend_text_bg);
                textView.setText(historyList.get(i));
                final int index = i;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the list by the captured index at tap time. Like recommendation
                        // chips, history taps search with searchSubmitted false, so the order of
                        // the history does not change.
                        currentKeyword = historyList.get(index);
                        searchEditText.setText(currentKeyword);
                        searchSubmitted = false;
                        performSearch(false);
                    }
                });
                historyBox.addView(textView);
            }
        } else {
            historyTitle.setVisibility(View.GONE);
            clearHistoryBtn.setVisibility(View.GONE);
            historyBox.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Both down and up events of Enter or Search are consumed, but the search runs only on
            // ACTION_UP, so one key press triggers one search.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                currentKeyword = searchEditText.getText().toString();
                // A blank field shows a toast and starts no search, although currentKeyword has
                // already been set to the blank text.
                if (EmptyCheckUtil.isBlankText(currentKeyword)) {
                    ToastUtil.showToast(this, "请输入关键字");
                    return true;
                }

                searchSubmitted = true;
                performSearch(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Called by the fragment after a refreshed load. With results it hides the keyboard and shows
     * the container; without results it only changes the recommendation title.
     */
    public void updateResultVisibility(boolean hasResult) {
        if (hasResult) {
            AppUtil.closeKeyBoard(searchEditText);

            container.setVisibility(View.VISIBLE);
        } else {
            recommendTitle.setText("没有找到相关内容，不如用下面的关键词试试~");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.cancel_btn:
                // This button submits the typed text exactly as the Enter/Search key path does,
                // including the blank check and the history save.
                currentKeyword = searchEditText.getText().toString();
                if (EmptyCheckUtil.isBlankText(currentKeyword)) {
                    ToastUtil.showToast(this, "请输入关键字");
                    return;
                }

                searchSubmitted = true;
                performSearch(false);
                break;
            case R.id.clear_history_btn:
                // Clears the stored string as well as the in-memory list, and the refresh then
                // hides the history views.
                MyPreference.INSTANCE.setAttributeString("material_search_history", "");
                historyList.clear();
                refreshHistoryView();
                break;
        }
    }
}
