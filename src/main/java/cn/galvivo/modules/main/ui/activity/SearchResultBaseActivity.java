package cn.galvivo.modules.main.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MyPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class SearchResultBaseActivity extends DialogActivity implements View.OnClickListener {
     private HistoryAdapter historyAdapter;
     private List<String> historyItems=new ArrayList<>();
     protected EditTextWithDel searchText;
     private ListView historyList;
     private View backButton;
     protected String query;
     protected int maxHistorySize=5;

     private TextView cancelButton;

    /**
     * 布局由子类通过getLayoutId提供
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        cancelButton = (TextView) findViewById(R.id.cancel_btn);
        backButton = findViewById(R.id.back);
        searchText = (EditTextWithDel) findViewById(R.id.search_text);
        historyList = (ListView) findViewById(R.id.history_list);


        //返回按钮
        backButton.setOnClickListener(this);

        SearchInputWatcher searchInputWatcher = new SearchInputWatcher();
        searchText.setOnFocusChangeListener(searchInputWatcher);
        searchText.setOnKeyListener(searchInputWatcher);
        searchText.addTextChangedListener(searchInputWatcher);

        cancelButton.setOnClickListener(this);

        historyAdapter = new HistoryAdapter();
        historyList.setAdapter(historyAdapter);
        View ll = LayoutInflater.from(this).inflate(R.layout.header_search_history, (ViewGroup) historyList.getParent(), false);
        ll.findViewById(R.id.tv_clear_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistory();
            }
        });
        historyList.addHeaderView(
                ll
        );
        historyList.setOnItemClickListener(historyAdapter);

    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == cancelButton) {
            submitSearch();
        }
    }

    private void submitSearch() {
        String keyword = searchText.getText().toString().trim();
        if (EmptyCheckUtil.hasText(keyword)) {
            historyList.setVisibility(View.GONE);
            AppUtil.closeKeyBoard(searchText);
            query = keyword;
            doSearch();

            if(historyItems.contains(query))
                historyItems.remove(query);
            historyItems.add(0,query);
            if(maxHistorySize != -1 && historyItems.size()>maxHistorySize)
                historyItems = historyItems.subList(0,maxHistorySize);
            JSONArray jsonArray = new JSONArray();
            for (String item:historyItems) {
                jsonArray.put(item);
            }
            MyPreference.INSTANCE.setAttributeString(getHistoryKey(), jsonArray.toString());
        }
    }

    protected String getHistoryKey(){

        return "search_history"+getClass().getSimpleName();
    }

    private void clearHistory() {
        historyItems = new ArrayList<>();
        MyPreference.INSTANCE.setAttributeString(getHistoryKey(),"");
        historyAdapter.notifyDataSetChanged();
        historyList.setVisibility(View.GONE);
    }

    protected void initFromIntent() {
        loadHistory();
        query = getIntent().getStringExtra("queryString");
        if (EmptyCheckUtil.hasText(query)) {
            searchText.setText(query);
            submitSearch();
        } else {
            searchText.requestFocus();
            AppUtil.showKeyBoard(searchText);
        }
    }

    private void loadHistory() {
        historyItems=new ArrayList<>();
        String historyString = MyPreference.INSTANCE.getAttributeString(getHistoryKey(),"");
        if(EmptyCheckUtil.hasText(historyString)) {
            try {
                JSONArray jsonArray = new JSONArray(historyString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    historyItems.add(jsonArray.getString(i));
                    if(maxHistorySize != -1 && i >=maxHistorySize)
                        break;

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(EmptyCheckUtil.hasCollectionItems(historyItems))
            historyList.setVisibility(View.VISIBLE);
        historyAdapter.notifyDataSetChanged();
    }

    public class HistoryAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            if(EmptyCheckUtil.isEmptyCollection(historyItems))
                return 0;
            return historyItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getHistoryItem(position);
        }

        public String getHistoryItem(int position) {
            return historyItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class HistoryViewHolder {
            public TextView content;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SearchResultBaseActivity.this).inflate(R.layout.
                        history_item, parent, false);
                holder = new HistoryViewHolder();
                holder.content = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(R.id.tag_first, holder);
            } else {
                holder = (HistoryViewHolder) convertView.getTag(R.id.tag_first);
            }
            String item = getHistoryItem(position);
            holder.content.setText(item);
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            //点击ListView头部，跳过
            if (position == 0) {
                return;
            }
            searchText.setText(getHistoryItem(position-historyList.getHeaderViewsCount()));
            submitSearch();
        }

    }

    public class SearchInputWatcher implements TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

        @Override
        public void afterTextChanged(Editable editable) {
            query = editable.toString();
            searchText.setDrawable(editable.length());
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void onFocusChange(View view, boolean focus) {
            if (focus) {
                loadHistory();
            }
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_SEARCH) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    submitSearch();
                }
                return true;
            }
            return false;
        }
    }


    protected abstract int getLayoutId();

    protected abstract void doSearch();

}
