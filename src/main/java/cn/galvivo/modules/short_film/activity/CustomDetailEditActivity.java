/*
 * Lets the user type the text lines of a short-film template and submit them to the server. The
 * template's content entries, passed in a bundle by start, become one EditText row each in a
 * RecyclerView, and a request object with one blank item per entry is built alongside. Typed text
 * is kept per row position in lineTexts so it survives view recycling. submitEdits reads each row
 * from its laid-out EditText or from lineTexts, checks its length against the entry's min and max,
 * and only then sends the request. A successful response opens a progress dialog fragment and
 * hides the submit button until that dialog is dismissed.
 */
package cn.galvivo.modules.short_film.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.short_film.bean.CustomDetailEditInfo;
import cn.galvivo.modules.short_film.bean.CustomListDetailInfo;
import cn.galvivo.modules.short_film.fragment.CustomProgressDialogFragment;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomDetailEditActivity extends BaseActivity {



    @BindView(R.id.recyclerView) RecyclerView mRecyclerView;
    @BindView(R.id.btn_edit) Button mBtnEdit;
    @BindView(R.id.topBar) TopBar mTopBar;


    private CustomListDetailInfo detailInfo;
    private String templateId;
    /**
     * Holds one item per content entry, in the same order as the adapter rows, so row i fills
     * content.get(i).
     */
    private CustomDetailEditInfo.CustomDetailEditRequestInfo requestInfo;
    private ContentAdapter adapter;
    /**
     * Maps a row's layout position to the raw text last typed into it, as written by each row's
     * TextWatcher.
     */
    private final SparseArray<String> lineTexts = new SparseArray<>();

    public static void start(Activity activity, CustomListDetailInfo detailInfo, String templateId){
        Intent intent = new Intent(activity, CustomDetailEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("customListDetailInfo", detailInfo);
        bundle.putString("templateId", templateId);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }


    /**
     * Passes no bundle, so loadIntentData leaves detailInfo, templateId and requestInfo null and
     * the adapter gets null data.
     */
    public static void start(Activity activity){
        Intent intent = new Intent(activity, CustomDetailEditActivity.class);
        activity.startActivity(intent);
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        if(bundle != null){
            this.detailInfo = bundle.getParcelable("customListDetailInfo");
            templateId = bundle.getString("templateId");

            requestInfo = new CustomDetailEditInfo.CustomDetailEditRequestInfo();
            requestInfo.content = new ArrayList<>();
            // Items are created blank here; their value is filled only after every row passes
            // validation in submitEdits.
            for(int i = 0; i < detailInfo.getContent().size(); i++){
                CustomDetailEditInfo.CustomDetailEditRequestInfo.CustomDetailEditItemInfo itemInfo = new CustomDetailEditInfo.CustomDetailEditRequestInfo.CustomDetailEditItemInfo();
                requestInfo.content.add(itemInfo);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_detail_edit);
        ButterKnife.bind(this);
        loadIntentData();
        initRecyclerView();
        initListeners();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not read, so the screen keeps the template it was created with.
        super.onNewIntent(intent);
    }

    private void initListeners() {
        mTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(21007);
                finish();
            }
        });


        mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button goes to ClickDebouncer before the event is recorded and the edits are
                // sent.
                ClickDebouncer.disableViewBriefly(mBtnEdit);
                StatUtils.recordEvent(21008);
                submitEdits();
            }
        });
    }

    private void submitEdits() {
        showCancelableLoading();
        // A row whose EditText is not laid out uses the text last typed into that line.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            EditText item = (EditText) adapter.getViewByPosition(mRecyclerView, i, R.id.et_text);
            String text;
            if(item == null){
                String saved = lineTexts.get(i);
                text = saved == null ? "" : saved.trim();
            }else{
                text = item.getText().toString().trim();
            }
            CustomDetailEditInfo.CustomDetailEditRequestInfo.CustomDetailEditItemInfo requestItem = requestInfo.content.get(i);
            CustomListDetailInfo.ContentBean itemInfo = adapter.getItem(i);

            // Lengths are compared with the parsed min and max, both inclusive. With min "2" and
            // max "8", "abc" passes, while "a" or a 9-character line stops the loop with a toast
            // naming the row, counted from 1.
            if(itemInfo==null || text.length()< TextFormatUtil.parseIntSafe(itemInfo.getMin())
                    ||  text.length()> TextFormatUtil.parseIntSafe(itemInfo.getMax())){
                int lineNum = i+1;
                ToastUtil.showToast(this, "第" + lineNum + "行文字不符合规则，请修改");
                hideCancelableLoading();
                return;
            }
            // Values are written in row order, so a later failing row leaves earlier items already
            // filled.
            requestItem.value = text;
        }

        RetrofitManager.getInstance().getApi().submitCustomEdit(templateId, requestInfo).enqueue(new Callback<BaseResponse<CustomDetailEditInfo.CustomDetailEditResponseInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<CustomDetailEditInfo.CustomDetailEditResponseInfo>> call, Response<BaseResponse<CustomDetailEditInfo.CustomDetailEditResponseInfo>> response) {
                if(response.body() == null){
                    hideCancelableLoading();
                    return;
                }
                CustomDetailEditInfo.CustomDetailEditResponseInfo data = response.body().data;
                // Only state 200 with non-null data counts as success; otherwise the server's msg
                // is toasted when present.
                if(response.body().state == 200 && data != null){
                    showSubmitResult(data);
                }else{
                    if(CollectionUtil.isNotEmpty(response.body().msg)){
                        ToastUtil.showToast(CustomDetailEditActivity.this, response.body().msg);
                    }
                }
                // The loading indicator is hidden on every path, including empty bodies and
                // network failures.
                hideCancelableLoading();
            }

            @Override
            public void onFailure(Call<BaseResponse<CustomDetailEditInfo.CustomDetailEditResponseInfo>> call, Throwable t) {
                hideCancelableLoading();
            }
        });
    }

    private void showSubmitResult(CustomDetailEditInfo.CustomDetailEditResponseInfo responseInfo) {
        FragmentManager fragmentManager = getFragmentManager();
        CustomProgressDialogFragment fragment = new CustomProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", responseInfo);
        fragment.setArguments(bundle);
        fragment.show(fragmentManager, "");
        // The button is hidden while the result dialog is up and comes back in onDismissed, so the
        // same edits cannot be submitted again from behind it.
        mBtnEdit.setVisibility(View.GONE);
        fragment.setDismissListener(new CustomProgressDialogFragment.DismissListener() {
            @Override
            public void onDismissed() {
                mBtnEdit.setVisibility(View.VISIBLE);
            }
        });
    }



    private void initRecyclerView() {
        // Without a bundle there is no detailInfo, so the adapter is built with null data.
        adapter = new ContentAdapter(R.layout.item_custom_detail_edit, detailInfo == null ? null : detailInfo.getContent());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
    }

    private void validateLine(CustomListDetailInfo.ContentBean itemInfo, String t) {
        int min = TextFormatUtil.parseIntSafe(itemInfo.getMin());
        int max = TextFormatUtil.parseIntSafe(itemInfo.getMax());
        // A length outside min..max shows the allowed range. An empty line also shows it when min
        // parses to 0.
        if(t.length() < min || t.length()>max || (t.length()==0 && min ==0)){
            ToastUtil.showToast(this, "该行字数需为" + itemInfo.getMin() + "-"+ itemInfo.getMax() +"个");
        }
    }

    class ContentAdapter extends BaseQuickAdapter<CustomListDetailInfo.ContentBean, BaseViewHolder> {

        ContentAdapter(int layoutResId, List<CustomListDetailInfo.ContentBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, CustomListDetailInfo.ContentBean item) {
            bindItemView(helper, item);
        }

        /**
         * Rows are recycled, so each bind first detaches the watcher left by the previous row.
         * Otherwise typing here would also write into that row's lineTexts slot.
         */
        protected void bindItemView(BaseViewHolder helper, final CustomListDetailInfo.ContentBean itemInfo){
            final EditText editText = helper.getView(R.id.et_text);
            // The position is captured once per bind and used as the lineTexts key by this row's
            // watcher.
            final int position = helper.getLayoutPosition();
            Object oldWatcher = editText.getTag(R.id.et_text);
            if (oldWatcher instanceof TextWatcher) {
                editText.removeTextChangedListener((TextWatcher) oldWatcher);
            }
            String saved = lineTexts.get(position);
            // Text is replaced only when this row has saved text or the view came from an earlier
            // row. A fresh view with nothing saved keeps its layout content, and a recycled one is
            // cleared of the old row's text.
            if (saved != null || oldWatcher != null) {
                editText.setText(saved == null ? "" : saved);
            }

            editText.setHint(itemInfo.getHint());
            final int maxLength = TextFormatUtil.parseIntSafe(itemInfo.getMax());
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Validation runs when the field gains focus, not when it loses it.
                    if(editText.hasFocus()){
                        String t = editText.getText().toString().trim();
                        validateLine(itemInfo, t);
                    }
                }
            });

            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The raw text is stored before truncation. Calling setText below re-enters
                    // this method with the shortened text, which then overwrites the stored value.
                    lineTexts.put(position, s.toString());
                    String t = editText.getText().toString().trim();
                    if (t.length() > maxLength) {
                        // With max 8, typing a 10-character line keeps its first 8 trimmed
                        // characters and moves the cursor to the end. The re-entered call then
                        // sees length 8 and stops.
                        editText.setText(t.substring(0, maxLength));
                        editText.setSelection(maxLength);
                    }
                    validateLine(itemInfo, t);

                }
            };
            editText.addTextChangedListener(watcher);
            // The watcher is kept in the view's tag under the et_text id so the next bind of this
            // view can find and remove it.
            editText.setTag(R.id.et_text, watcher);
        }
    }

}
