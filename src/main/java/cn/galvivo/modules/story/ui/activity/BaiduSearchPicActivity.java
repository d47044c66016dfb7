/*
 * Lets the user search web images by keyword, shows the hits in a three-column grid, and downloads
 * a tapped image to local storage before opening it in StoryPhotoPreviewActivity. Every search,
 * whether typed, picked from history or triggered by load-more, goes through search. That method
 * records the word in a persisted history list and calls loadImages, which fetches and parses JSON
 * on a worker thread and posts the results back to the main thread. Tapping a thumbnail turns its
 * full-size URL into a plain one with decodeUrl and charMap, then hands it to downloadImage. The
 * activity finishes itself when a StoryResEvent arrives on the EventBus.
 */
package cn.galvivo.modules.story.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.story.model.event.StoryResEvent;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.ListItem;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.MyPreference;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;

public class BaiduSearchPicActivity extends BaseActivity implements View.OnKeyListener{

    private ImageView backButton;
    private EditTextWithDel searchText;
    private TextView searchButton;
    private XBaseView<Data,PicViewHolder> picView;
    /**
     * Page most recently requested; 1 means a fresh search whose data replaces results, and
     * onLoadMore increments it.
     */
    private int page;
    private BlankView blankView;
    private LoadingDialog progressDialog;
    /**
     * Keyword of the last request, set by loadImages.
     */
    private String word;
    private GridLayoutManager layoutManager;
    private ListView historyList;
    private HistoryAdapter historyAdapter;
    /**
     * Single-character substitution table filled by initCharMap and applied character by character
     * in decodeUrl.
     */
    private HashMap<String,String> charMap;
    /**
     * Grid items gathered across pages; cleared only when page 1 comes back with data.
     */
    private List<Data> results = new ArrayList<>();
    /**
     * Recent search words, newest first; replaced as a whole by loadHistory and clearHistory, and
     * saved as a JSON array by search.
     */
    private List<String> history = new ArrayList<>();
    /**
     * Maximum number of history entries kept; -1 turns the cap off.
     */
    protected int historyLimit = 5;
    protected String searchWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_baidu_search_pic);
        initViews();
        // charMap must exist before decodeUrl runs on a thumbnail tap, so it is filled here during
        // onCreate.
        initCharMap();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Handles both the search and enter keys and fires only on key release, so one press does
        // not search twice. Returning true for both the down and up events consumes them; blank
        // text does nothing, but the key is still consumed.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (EmptyCheckUtil.hasText(searchText.getText().toString())) {
                    search(1);
                    AppUtil.closeKeyBoard(v);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on the main thread; while the activity is registered, any StoryResEvent closes this
     * picker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StoryResEvent event) {
        finish();
    }
    private void initViews() {
        backButton = (ImageView)findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        searchText = (EditTextWithDel)findViewById(R.id.search_text);
        searchText.setOnKeyListener(this);
        searchButton = (TextView)findViewById(R.id.tv_search);
        // The search button is visible only while EmptyCheckUtil.hasText accepts the field's
        // current text.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (EmptyCheckUtil.hasText(editable.toString())){
                    searchButton.setVisibility(View.VISIBLE);
                }else {
                    searchButton.setVisibility(View.GONE);
                }
            }
    });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.closeKeyBoard(BaiduSearchPicActivity.this);
                search(1);
            }
        });
        // Gaining focus reloads history from preferences and shows the list if anything was
        // loaded.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    loadHistory();
                }
            }
        });
        picView = (XBaseView<Data, PicViewHolder>) findViewById(R.id.x_base_view);
        PicUnifyListener unifyListener = new PicUnifyListener();
        // Three columns; PicViewHolder sizes each cell to a third of the screen width to match.
        layoutManager = new GridLayoutManager(this, 3);
        picView.getRecyclerView().setLayoutManager(layoutManager);
        picView.setSilenceLoadMore(true);
        picView.setUnifyListener(unifyListener);
        // Pull-to-refresh is off, so new pages arrive only through onLoadMore.
        picView.setPullRefreshEnable(false);
        blankView = (BlankView) findViewById(R.id.blank_view);
        blankView.setPullRefreshEnable(false);
        blankView.setVisibility(View.GONE);
        historyList = (ListView) findViewById(R.id.history_list);
        historyAdapter = new HistoryAdapter();
        historyList.setAdapter(historyAdapter);
        // The header holds the clear-history control. As a ListView header it sits at position 0
        // and shifts every history row down by one, which onItemClick accounts for.
        View header = LayoutInflater.from(this).inflate(R.layout.header_search_history, (ViewGroup) historyList.getParent(), false);
        View clear = header.findViewById(R.id.tv_clear_history);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearHistory();
            }
        });
        historyList.addHeaderView(header);
        historyList.setOnItemClickListener(historyAdapter);
    }

    /**
     * Stores page and word, then fetches off the main thread with the page and keyword joined into
     * the query string unchanged. A null response, or JSON that Gson rejects, ends the request
     * without any UI change. On success the UI update is posted to the main handler. There, page 1
     * with data replaces results and later pages append. An empty page 1 shows the blank view with
     * a no-content message, and any page without items stops load-more.
     */
    private void loadImages(final String word,final int page) {
        this.page = page;
        this.word = word;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String s = HttpHelper.getInstance().get("https://image.baidu.com/search/acjson?nc=1&cl=2&is=&ipn=rj&height=&tab=&ic=0&st=-1&ie=utf-8&ct=201326592&lm=-1&qc=&tn=resultjson_com&width=&istype=2&rn=200&pn=" + page + "&fp=result&fr=&adpicid=&1488942260214=&word=" + word + "&oe=utf-8&queryWord=" + word + "&face=0&s=&z=&gsm=1e",null,null);
                if (s != null) {
                    final ImageSearchBean bean;
                    try {
                        bean = new Gson().fromJson(s,ImageSearchBean.class);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (bean != null) {
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (EmptyCheckUtil.hasCollectionItems(bean.data)) {
                                    // Example: page 1 returns 30 items, so results holds 30; page
                                    // 2 returns 30 more, so results holds 60 and the adapter
                                    // receives the whole list again.
                                    if (page == 1) {
                                        results.clear();
                                    }
                                    blankView.setVisibility(View.GONE);
                                    results.addAll(bean.data);
                                    picView.getItemAdapter().setItems(results);
                                } else {
                                    if (page == 1) {
                                        blankView.setVisibility(View.VISIBLE);
                                        blankView.updateInfo("暂无内容", true);
                                    }
                                    picView.stopLoadMore();
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Shows a progress dialog, then on a worker thread downloads url with Retrofit's synchronous
     * execute. It writes the body to a new .jpg under AppConfig.rootDir and opens the preview only
     * if saveResponse succeeds. The dialog is dismissed on the main thread on both the normal and
     * the IOException path. An unsuccessful response or a failed write dismisses it without a
     * preview.
     */
    private void downloadImage(final String url) {
        progressDialog = AppUtil.getProgressDialog(activity, "正在下载");
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Call<ResponseBody> call = RetrofitManager.getInstance().getApi().downloadFile(url);
                try {
                    final Response<ResponseBody> response = call.execute();
                    // Naming the file by the current time in milliseconds gives each download its
                    // own file.
                    final String path = AppConfig.rootDir + System.currentTimeMillis() + ".jpg";
                    // Both a success status and a non-null body are needed before any file is
                    // created.
                    if (response.isSuccessful() && response.body() != null) {
                        FileUtil.INS.createFile(new File(path));
                        if (saveResponse(response.body(), path)) {
                            StoryPhotoPreviewActivity.start(activity,path,false,false,false);
                        }
                    }
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtil.safeDismiss(progressDialog);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtil.safeDismiss(progressDialog);
                        }
                    });
                }
            }
        }).start();
    }

    //解码百度url
    private String decodeUrl(String encodeUrl) {
        // First replaces three multi-character tokens with ':', '.' and '/'. This must happen
        // before the per-character pass, or their letters would be substituted first. It then maps
        // each remaining character through charMap, leaves characters with no entry unchanged, and
        // joins the pieces back in order.
        String temp = encodeUrl.replaceAll("_z2C[$]q", ":").replaceAll("_z&e3B", ".").replaceAll("AzdH3F", "/");
        String[] chars = temp.split("");
        for (int i = 0;i < chars.length;i ++) {
            String key = chars[i];
            String value = charMap.get(key);
            if (value != null) {
                chars[i] = value;
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0;i < chars.length;i ++) {
            builder.append(chars[i]);
        }
        return builder.toString();
    }

    /**
     * Streams the body to path in 8 KB chunks and reports the outcome as a boolean instead of
     * throwing. A read or write IOException returns false from the inner catch. The finally block
     * closes both streams, and a failure while closing is caught by the outer try and also gives
     * false. Only a fully copied and flushed file returns true.
     */
    private static boolean saveResponse(ResponseBody responseBody, String path) {

        File file = new File(path);
        InputStream is = null;
        OutputStream os = null;

        try {
            try {
                byte[] buffer = new byte[8192];
                int len;

                is = responseBody.byteStream();
                os = new FileOutputStream(file);

                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }

                os.flush();
            } catch (IOException e) {
                return false;
            } finally {
                // 关闭失败时由外层返回false
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onCreate, so the bus stops delivering events to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * When fromAnother is true the launch goes through PushHelper.openInNewTask; otherwise the
     * given context starts the activity directly.
     */
    public static void start(Context context,boolean fromAnother) {
        Intent intent = new Intent(context,BaiduSearchPicActivity.class);
        if (fromAnother) {
            PushHelper.openInNewTask(context,intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Builds the lookup used by decodeUrl; any character that is not a key here passes through
     * decodeUrl unchanged.
     */
    private void initCharMap() {
        charMap = new HashMap<>();
        charMap.put("w" ,"a");
        charMap.put("k" ,"b");
        charMap.put("v" ,"c");
        charMap.put("1" ,"d");
        charMap.put("j" ,"e");
        charMap.put("u" ,"f");
        charMap.put("2" ,"g");
        charMap.put("i" ,"h");
        charMap.put("t" ,"i");
        charMap.put("3" ,"j");
        charMap.put("h" ,"k");
        charMap.put("s" ,"l");
        charMap.put("4" ,"m");
        charMap.put("g" ,"n");
        charMap.put("5" ,"o");
        charMap.put("r" ,"p");
        charMap.put("q" ,"q");
        charMap.put("6" ,"r");
        charMap.put("f" ,"s");
        charMap.put("p" ,"t");
        charMap.put("7" ,"u");
        charMap.put("e" ,"v");
        charMap.put("o" ,"w");
        charMap.put("8" ,"1");
        charMap.put("d" ,"2");
        charMap.put("n" ,"3");
        charMap.put("9" ,"4");
        charMap.put("c" ,"5");
        charMap.put("m" ,"6");
        charMap.put("0" ,"7");
        charMap.put("b" ,"8");
        charMap.put("l" ,"9");
        charMap.put("a" ,"0");
    }

    /**
     * Gson target for the search response; only the data array is read, and each element becomes a
     * Data item.
     */
    public class ImageSearchBean implements BaseBean {
        public List<Data> data;
    }

    /**
     * Ignores blank input. Otherwise it hides history, closes the keyboard and calls loadImages
     * with the given page, always taking the word from the field's current trimmed text, even when
     * onLoadMore calls it. It then moves the word to the front of history, trims the list to
     * historyLimit and saves it under getHistoryKey. Example with limit 5 and history [a, b, c, d,
     * e]: searching c gives [c, a, b, d, e], while searching f gives [f, a, b, c, d, e], which the
     * cap cuts to [f, a, b, c, d].
     */
    private void search(int index) {
        String text = searchText.getText().toString().trim();
        if (EmptyCheckUtil.hasText(text)) {
            // 收起历史
            historyList.setVisibility(View.GONE);
            // 关闭键盘
            AppUtil.closeKeyBoard(searchText);
            // 更新历史
            searchWord = text;
            loadImages(searchWord, index);
            // 已记录，删除
            if (history.contains(searchWord)) {
                history.remove(searchWord);
            }
            // 最新的放在最前
            history.add(0, searchWord);
            if (historyLimit != -1 && history.size() > historyLimit) {
                history = history.subList(0, historyLimit);
            }
            // 记录
            JSONArray arr = new JSONArray();
            for (String s : history) {
                arr.put(s);
            }
            // Saved on every search, so the next loadHistory, even after a restart, sees the
            // updated order.
            MyPreference.INSTANCE.setAttributeString(getHistoryKey(), arr.toString());
        }
    }

    /**
     * The key includes the runtime class's simple name, so a subclass keeps its own history; this
     * class uses search_historyBaiduSearchPicActivity.
     */
    protected String getHistoryKey() {
        return "search_history" + getClass().getSimpleName();
    }
    /**
     * Replaces the list, stores an empty string so loadHistory finds nothing, refreshes the
     * adapter and hides the list.
     */
    private void clearHistory() {
        history = new ArrayList<>();
        MyPreference.INSTANCE.setAttributeString(getHistoryKey(), "");
        historyAdapter.notifyDataSetChanged();
        historyList.setVisibility(View.GONE);
    }

    /**
     * Rebuilds history from the stored JSON array, with reading capped by historyLimit. A
     * malformed value is logged and keeps whatever entries were read before the error. The list is
     * made visible only if entries were loaded.
     */
    private void loadHistory() {
        history = new ArrayList<>();
        String storedData = MyPreference.INSTANCE.getAttributeString(getHistoryKey(), "");
        if (EmptyCheckUtil.hasText(storedData)){
            try {
                JSONArray arr = new JSONArray(storedData);
                for (int i = 0; i < arr.length(); i++) {
                    history.add(arr.getString(i));
                    if (historyLimit != -1 && i >= historyLimit) {
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (EmptyCheckUtil.hasCollectionItems(history)) {
            historyList.setVisibility(View.VISIBLE);
        }
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the activity's history field afresh on every call, so replacing history and calling
     * notifyDataSetChanged is enough to refresh the list; it also handles row clicks.
     */
    public class HistoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public Object getItem(int i) {
            return getItemText(i);
        }

        @Override
        public int getCount() {
            if (EmptyCheckUtil.isEmptyCollection(history)) {
                return 0;
            }
            return history.size();
        }

        public String getItemText(int i) {
            return history.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            HistoryViewHolder holder;
            // A recycled row reuses the holder stored under R.id.tag_first instead of calling
            // findViewById again.
            if (view == null) {
                view = LayoutInflater.from(BaiduSearchPicActivity.this).inflate(R.layout.history_item,viewGroup,false);
                holder = new HistoryViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.content);
                view.setTag(R.id.tag_first,holder);
            } else {
                holder = (HistoryViewHolder) view.getTag(R.id.tag_first);
            }
            String content = getItemText(i);
            holder.textView.setText(content);
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // 第一是标题项
            if (i == 0) {
                return;
            }

            // Positions count the header row, so subtracting the header count gives the history
            // index: with one header, tapping position 2 searches history[1].
            searchText.setText(getItemText(i - historyList.getHeaderViewsCount()));
            search(1);
        }

        public class HistoryViewHolder {
            public TextView textView;
        }
    }

    /**
     * Connects the grid to this activity: it supplies the holder and layout, binds thumbnails,
     * turns taps into downloads and turns load-more into the next page.
     */
    public class PicUnifyListener extends BaseListLoader {

        @Override
        public PicViewHolder createHolder(View v, boolean init) {
            return new PicViewHolder(v, init);
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_baidu_search_pic;
        }

        @Override
        public void bindItem(Object holder, int index, Object data, int row) {
            bindImage((PicViewHolder) holder, index, (Data) data, row);
        }

        @Override
        public void onItemClick(View view, Object data) {
            downloadPic(view, (Data) data);
        }

        public void bindImage(PicViewHolder holder, int index, Data data, int row) {
            // Glide loads the thumbnail as a bitmap; an item without a thumbnail URL clears the
            // image, so a recycled cell does not keep its previous picture.
            if (EmptyCheckUtil.hasText(data.thumbURL)) {
                Glide.with(BaiduSearchPicActivity.this).load(data.thumbURL).asBitmap().into(holder.imageView);
            } else {
                holder.imageView.setImageBitmap(null);
            }
        }

        @Override
        protected Context getLoaderContext() {
            return BaiduSearchPicActivity.this;
        }

        public void downloadPic(View view,Data data) {
            // Only the full-size objURL is downloaded, after passing through decodeUrl; taps on
            // items without one do nothing.
            if (EmptyCheckUtil.hasText(data.objURL)) {
                String encodeUrl = decodeUrl(data.objURL);
                downloadImage(encodeUrl);
            }
        }

        @Override
        public void onLoadMore(boolean isRefresh) {
            // Advances page and runs search again, which appends because the page is no longer 1.
            page ++;
            search(page);
        }
    }

    public static class PicViewHolder extends ItemViewHolder {
        public ImageView imageView;

        /**
         * When init is true, sets each image's height to a third of the screen width so cells fit
         * the three-column grid; a 1080-pixel-wide screen gives 360-pixel-tall images.
         */
        public PicViewHolder(View v, boolean init) {
            super(v, init);
            if (init) {
                imageView = (ImageView) v.findViewById(R.id.item_img);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                int width = MyApplication.getScreenRect().width();
                params.height = width / 3;
                imageView.setLayoutParams(params);
            }
        }
    }
    /**
     * One search hit as Gson parses it: thumbURL feeds the grid, and objURL is decoded and
     * downloaded on tap.
     */
    public static class Data implements BaseBean, ListItem {
        public String objURL;
        public int height;
        public String is;
        public String pi;
        public String token;
        public String type;
        public String os;
        public String thumbURL;
        public int width;
    }
}
