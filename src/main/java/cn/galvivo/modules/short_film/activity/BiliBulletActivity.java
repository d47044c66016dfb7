/*
 * Lets the user edit the on-screen caption text for each scenario of the short film held by
 * ShortFilmJSONManager, plus the title, subtitle, author and star of the header scenario. It loads
 * a parsed copy of the film's scenario list into scenarios and shows every entry except the last
 * in a multi-type RecyclerView. The text watchers write each keystroke straight into the shown
 * scenario beans. Tapping a row saves a temp draft in the background and opens
 * BiliBulletEditFragment; a BilibulletDialogMissEvent re-parses the shown rows and syncs them back
 * into scenarios. The top bar's right button copies the header credits into the tail scenario,
 * hands scenarios back to the manager and cache and finishes with RESULT_OK, while the left button
 * just finishes.
 */
package cn.galvivo.modules.short_film.activity;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.modules.short_film.bean.TailJSONBean;
import cn.galvivo.modules.short_film.bean.TextJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.event.BilibulletDialogMissEvent;
import cn.galvivo.modules.short_film.event.BilibulletEditEvent;
import cn.galvivo.modules.short_film.fragment.BiliBulletEditFragment;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.manager.ShortFilmJsonCache;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.modules.short_film.util.ShortFilmScenarioParser;
import cn.galvivo.modules.short_film.view.ScenariosView;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.PinyinUtil;
import cn.galvivo.util.StatUtils;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BiliBulletActivity extends BaseActivity {

    /**
     * ButterKnife.bind in onCreate fills in both views, so they are null until then.
     */
    @BindView(R.id.rlv_list)
    RecyclerView mRecyclerView;
    @BindView(com.moxin.caipai.R.id.top_bar)
    TopBar mTopBar;
    /**
     * Created in onCreate; its data list holds the same bean objects as the shown prefix of
     * scenarios.
     */
    private ScenariosAdapter adapter;
    /**
     * Full parsed scenario list, including the last entry that the list does not show; this is the
     * list the draft save and the right button hand to ShortFilmJSONManager.
     */
    private List<ScenariosJSONBean> scenarios;
    /**
     * Keyed by the adapter position captured when a row was bound; header rows store nothing here.
     */
    private HashMap<Integer,TextWatcher> textWatchers;     //  保存每个recyclerview view cache的textWatcher并且在itemView回收时removeTextChangedListener

    /**
     * Maps a scenario type string to the view type registered in ScenariosAdapter; any other type,
     * such as "tail", yields -1, which no case in bindItem handles. A null type would throw, since
     * a String switch calls hashCode.
     */
    private int typeToViewType(String type) {
        switch (type) {
            case "video":
                return 1;
            case "photo":
                return 2;
            case "header":
                return 0;
            case "text":
                return 3;
            case "ae":
                return 4;
            default: return -1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bilibullet);
        EventBus.getDefault().register(this);
        // Binding must come before initTopBar, which reads mTopBar.
        ButterKnife.bind(this);
        initTopBar();
        // Created before the adapter is attached, because bindItem stores watchers in it.
        textWatchers = new HashMap<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new ScenariosAdapter();
        mRecyclerView.setAdapter(adapter);
        adapter.bindToRecyclerView(mRecyclerView);
        // Converts 12dp to pixels for the gap between rows; see SpaceItemDecoration.
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(AppUtil.dp2px(12.0F)));
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Acts only when the debouncer reports this key as available, and marks the key
                // busy right after the save starts, which gates repeated taps.
                if(ClickDebouncer.isKeyAvailable("BiliBulletActivity")){
                    // Hands the current scenarios to the manager and saves a temp draft on the
                    // shared thread pool, so the save stays off the main thread while the editor
                    // opens.
                    new AsyncTask<Void,Void,Void>(){

                        @Override
                        protected Void doInBackground(Void... params) {
                            ShortFilmJSONManager.INS.setScenarioList(scenarios);
                            ShortFilmJSONManager.INS.saveTempDraft();
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    ClickDebouncer.markKeyBusy("BiliBulletActivity");
                    StatUtils.recordEvent(20805);
                    ScenariosJSONBean itemJSONBean = (ScenariosJSONBean) adapter.getItem(position);
                    // Posted as a sticky event so the fragment, which is created and shown just
                    // below, can still receive the tapped bean after it subscribes.
                    BilibulletEditEvent event = new BilibulletEditEvent("bilibullet_edit_event");
                    event.scenariosJSONBean = itemJSONBean;
                    EventBus.getDefault().postSticky(event);
                    BiliBulletEditFragment biliBulletEditFragment = new BiliBulletEditFragment();
                    // Static field set before show, so the fragment can tell which row was tapped.
                    BiliBulletEditFragment.previewIndex = position;
                    biliBulletEditFragment.show(getSupportFragmentManager(), "bilibullet_edit_fragment");
                }
            }
        });
        mRecyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // Detaches the watcher stored for the row's current adapter position, so a reused
                // EditText stops writing into the bean of the row it showed before.
                int itemViewType = holder.getItemViewType();
                if(itemViewType != 0){     //  0type is head type,it has no textwatcher
                    EditText contentView = (EditText) holder.itemView.findViewById(R.id.et_set_bilibullet);
                    int position = holder.getAdapterPosition();
                    TextWatcher textWatcher = textWatchers.get(position);
                    if(textWatcher != null && contentView != null){
                        contentView.removeTextChangedListener(textWatcher);
                        textWatchers.remove(position);
                    }
                }
            }
        });
        // Runs last, once the adapter and textWatchers exist.
        loadScenarios();
    }

    private void initTopBar(){
        int color = Color.parseColor("#161616");
        mTopBar.setSplitLineColor(color);
        mTopBar.setBackgroudColor(color);
        mTopBar.setTitleTextColor(Color.WHITE);
        mTopBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(20800);
                finish();
            }
        });
        mTopBar.rightButton.setTextColor(getResources().getColor(R.color.v4_outstanding));
        mTopBar.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(20801);
                // Author and star names are typed on the header row, so they are copied into the
                // tail's TailJSONBean before saving. This branch needs a tail scenario to exist,
                // because findTail's result is used without a null check.
                ScenariosJSONBean headBean = findHeader();
                if(headBean != null){
                    ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) headBean.data;
                    ScenariosJSONBean tailBean = findTail();
                    TailJSONBean tailJSONBean = (TailJSONBean) tailBean.data;
                    tailJSONBean.author_zh = headJSONBean.author_zh;
                    tailJSONBean.author_en = headJSONBean.author_en;
                    tailJSONBean.star_zh = headJSONBean.star_zh;
                    tailJSONBean.star_en = headJSONBean.star_en;
                }
                // Hands the edited list to the manager, then reloads the cache's bean configs from
                // the manager's film JSON. setResult runs before finish so the caller receives
                // RESULT_OK.
                ShortFilmJSONManager.INS.setScenarioList(scenarios);
                ShortFilmJsonCache.getInstance().loadBeanConfigs(ShortFilmJSONManager.INS.getShortFilmJSON());
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    //  查找header
    private ScenariosJSONBean findHeader(){
        // Linear scan that returns the first scenario of type header. It returns null if scenarios
        // is not loaded or has no header. bindItem and the header watchers use the result without
        // a check.
        if(scenarios != null){
            for (ScenariosJSONBean scenariosJSONBean : scenarios) {
                if("header".equals(scenariosJSONBean.type)){
                    return scenariosJSONBean;
                }
            }
        }
        return null;
    }

    //  查找tail
    private ScenariosJSONBean findTail(){
        // Same scan as findHeader, for the first entry of type tail; null when scenarios is unset
        // or has none.
        if(scenarios != null){
            for (ScenariosJSONBean scenariosJSONBean : scenarios) {
                if("tail".equals(scenariosJSONBean.type)){
                    return scenariosJSONBean;
                }
            }
        }
        return null;
    }

    private void loadScenarios() {
        // An empty adapter counts as the first load, so the film is parsed fresh from the manager.
        // Otherwise the list is rebuilt from the adapter's own beans, which hold the edits typed
        // into the rows.
        int count = adapter.getData().size();
        if(count == 0){
            ArrayList<ScenariosJSONBean> showScenarios = new ArrayList<>();
            // scenarios keeps every entry, including the hidden last one; only showScenarios goes
            // to the adapter.
            scenarios = ShortFilmScenarioParser.copyAndParseShortFilm(ShortFilmJSONManager.INS.getShortFilmJSON()).scenarios;
            for (int i = 0; i < scenarios.size() - 1; i++) {    //  the last scenario is not displayed.
                ScenariosJSONBean scenariosJSONBean = scenarios.get(i);
                showScenarios.add(scenariosJSONBean);
            }
            adapter.setNewData(showScenarios);
        }else{
            List<ScenariosJSONBean> data = adapter.getData();
            // Wraps the shown beans in a throwaway ShortFilmJSONBean only so they can go through
            // the same parser.
            ShortFilmJSONBean temp = new ShortFilmJSONBean();
            temp.scenarios = data;
            List<ScenariosJSONBean> parsedScenarios = ShortFilmScenarioParser.copyAndParseShortFilm(temp).scenarios;
            // Replaces entries by index, which lines up because the shown list is scenarios minus
            // its last entry. E.g. with 5 scenarios, 4 are shown and re-parsed, indices 0 to 3 are
            // replaced and index 4 is left as it was.
            for (int i = 0; i < parsedScenarios.size(); i++) {
                scenarios.set(i,parsedScenarios.get(i));         //  sync edited data back into scenarios
            }
            // After this the adapter and scenarios share the same bean objects at those indices,
            // so later row edits reach scenarios too.
            adapter.setNewData(parsedScenarios);
        }
    }

    /**
     * Delivered on the main thread, because loadScenarios replaces the adapter's data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BilibulletDialogMissEvent event){
        loadScenarios();
    }

    /**
     * Rows take their layout from the multi-type delegate rather than a single layout id; convert
     * only forwards to bindItem.
     */
    private class ScenariosAdapter extends BaseQuickAdapter<ScenariosJSONBean, BaseViewHolder> {

        @Override
        protected void convert(BaseViewHolder helper, ScenariosJSONBean item) {
            bindItem(helper, item);
        }

        ScenariosAdapter() {
            // No layout id and no initial data; the delegate picks the layouts and loadScenarios
            // supplies the data.
            super(null);
            setMultiTypeDelegate(new MultiTypeDelegate<ScenariosJSONBean>() {
                @Override
                protected int getItemType(ScenariosJSONBean item) {
                    return typeOf(item);
                }


                protected int typeOf(ScenariosJSONBean item) {
                    return typeToViewType(item.type);
                }
            });
            // These ids must match typeToViewType. ae rows (type 4) reuse the video layout but
            // stay a separate view type, so their disabled EditText is never recycled into a video
            // row.
            getMultiTypeDelegate().registerItemType(0, R.layout.recyclerview_bilibullet_filmhead);
            getMultiTypeDelegate().registerItemType(1, R.layout.recyclerview_bilibullet_videoset);
            getMultiTypeDelegate().registerItemType(2, R.layout.recyclerview_bilibullet_photoset);
            getMultiTypeDelegate().registerItemType(3, R.layout.recyclerview_bilibullet_biliset);
            getMultiTypeDelegate().registerItemType(4, R.layout.recyclerview_bilibullet_videoset);
        }

        protected void bindItem(BaseViewHolder helper, ScenariosJSONBean item) {
            // Recomputes the same view type the delegate used, to choose how to bind the row.
            int realType = typeToViewType(item.type);
            switch (realType) {
                case 0: {
                    final ScenariosView scenariosView = (ScenariosView) helper.getView(R.id.scenarios_view);
                    scenariosView.setData(item);     //  设置好数据
                    scenariosView.showHead();       //  设置为 header
                    // Header fields are read from findHeader() in scenarios rather than from item.
                    // After each load these are the same object, because the adapter and scenarios
                    // share beans.
                    ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) findHeader().data;
                    String title = headJSONBean.title;
                    String sub_title = headJSONBean.sub_title;
                    String author_zh = headJSONBean.author_zh;
                    String star_zh = headJSONBean.star_zh;
                    // Fields are filled before this bind adds its watchers, so this setText does
                    // not fire them.
                    helper.setText(R.id.et_title,title);
                    helper.setText(R.id.et_second_title,sub_title);
                    helper.setText(R.id.et_author,author_zh);
                    helper.setText(R.id.et_star,star_zh);
                    EditText etTitle = helper.getView(R.id.et_title);
                    etTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(hasFocus){
                                StatUtils.recordEvent(20802);
                            }
                        }
                    });
                    // On each keystroke the watcher looks up the header again and stores the
                    // field's full current text in it.
                    etTitle.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) findHeader().data;
                            headJSONBean.title = s.toString();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    // Title capped at 12 characters, subtitle at 15, author and star at 7 each,
                    // enforced by MaxLengthFilter.
                    etTitle.setFilters(new InputFilter[]{new MaxLengthFilter(12)});
                    EditText etSecondTitle = helper.getView(R.id.et_second_title);
                    etSecondTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(hasFocus){
                                StatUtils.recordEvent(20803);
                            }
                        }
                    });
                    etSecondTitle.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) findHeader().data;
                            headJSONBean.sub_title = s.toString();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    etSecondTitle.setFilters(new InputFilter[]{new MaxLengthFilter(15)});
                    scenariosView.setTopRightTv(getIndexLabel(item));    //  设置序号
                    EditText etAuthor = (EditText) helper.getView(R.id.et_author);
                    etAuthor.setFilters(new InputFilter[]{new MaxLengthFilter(7)});
                    etAuthor.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) findHeader().data;
                            headJSONBean.author_zh = s.toString();
                            // The English credit is derived rather than typed: it stores the
                            // pinyin of the Chinese text, recomputed on every change.
                            headJSONBean.author_en = PinyinUtil.toPinyin(s.toString(),false,true);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    EditText etStar = (EditText) helper.getView(R.id.et_star);
                    etStar.setFilters(new InputFilter[]{new MaxLengthFilter(7)});
                    etStar.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) findHeader().data;
                            headJSONBean.star_zh = s.toString();
                            headJSONBean.star_en = PinyinUtil.toPinyin(s.toString(),false,true);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
                break;
                case 2: {
                    final ScenariosView scenariosView = (ScenariosView) helper.getView(R.id.scenarios_view);
                    scenariosView.setData(item);
                    scenariosView.setCenterIcon(R.mipmap.color_circle_list);
                    scenariosView.setBottomRightIcon(R.drawable.short_film_preview_album);
                    scenariosView.setTopRightTv(getIndexLabel(item));
                    final PhotoJSONBean photoJSONBean = (PhotoJSONBean) item.data;
                    // Creates the text holder when it is absent, so the watcher below always has
                    // an object to write into.
                    if(photoJSONBean.text == null){
                        photoJSONBean.text = new PhotoJSONBean.Text();
                    }
                    EditText contentView = (EditText) helper.getView(R.id.et_set_bilibullet);
                    // Clears the field explicitly when there is no content, because a recycled
                    // view may still show the previous row's text.
                    if(CollectionUtil.isNotEmpty(photoJSONBean.text.content)){
                        contentView.setText(photoJSONBean.text.content);
                    }else{
                        contentView.setText("");
                    }
                    // The position captured now is the key stored in textWatchers; the recycle
                    // listener looks it up by the holder's adapter position at recycle time.
                    int position = helper.getAdapterPosition();
                    TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                            photoJSONBean.text.content = sequence.toString();
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    };
                    // Added after setText above, so filling the field does not write back into the
                    // bean.
                    contentView.addTextChangedListener(textWatcher);
                    contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(hasFocus){
                                StatUtils.recordEvent(20804);
                            }else{
                                // Losing focus releases any intercept lock the touch listener may
                                // still hold.
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        }
                    });
                    textWatchers.put(position,textWatcher);
                    // Captions are limited to 200 characters.
                    contentView.setFilters(new InputFilter[]{new MaxLengthFilter(200)});
                    // While the field has focus, ancestors are asked not to intercept touches, so
                    // a drag scrolls the text instead of the list. The lock is released on
                    // ACTION_UP, or at once when the field is not focused. Returning false leaves
                    // the event to the EditText's normal handling.
                    contentView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(contentView.hasFocus()){
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                                return false;
                            }else{
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                return false;
                            }
                        }
                    });
                }
                break;
                case 1: {
                    final ScenariosView scenariosView = (ScenariosView) helper.getView(R.id.scenarios_view);
                    scenariosView.setData(item);
                    scenariosView.setCenterIcon(R.mipmap.color_circle_list);
                    scenariosView.setTopRightTv(getIndexLabel(item));
                    // Same flow as the photo row, but the caption lives in VideoJSONBean's text
                    // and there is no bottom-right icon; here losing focus does not release the
                    // intercept lock, only ACTION_UP or an unfocused touch does.
                    final VideoJSONBean videoJSONBean = (VideoJSONBean) item.data;
                    if(videoJSONBean.text == null){
                        videoJSONBean.text = new VideoJSONBean.Text();
                    }
                    EditText contentView = (EditText) helper.getView(R.id.et_set_bilibullet);
                    if(CollectionUtil.isNotEmpty(videoJSONBean.text.content)){
                        contentView.setText(videoJSONBean.text.content);
                    }else{
                        contentView.setText("");
                    }
                    int position = helper.getAdapterPosition();
                    TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                            videoJSONBean.text.content = sequence.toString();
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    };
                    contentView.addTextChangedListener(textWatcher);
                    contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(hasFocus){
                                StatUtils.recordEvent(20804);
                            }
                        }
                    });
                    textWatchers.put(position,textWatcher);
                    contentView.setFilters(new InputFilter[]{new MaxLengthFilter(200)});
                    contentView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(contentView.hasFocus()){
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                                return false;
                            }else{
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                return false;
                            }
                        }
                    });
                }
                break;
                case 3:{
                    final ScenariosView scenariosView = (ScenariosView) helper.getView(R.id.scenarios_view);
                    scenariosView.setData(item);
                    scenariosView.setCenterIcon(R.mipmap.color_circle_list);
                    scenariosView.setTopRightTv(getIndexLabel(item));
                    EditText editText = helper.getView(R.id.et_set_bilibullet);
                    // Same pattern, but the caption is TextJSONBean's scenario_text, so there is
                    // no nested holder to create.
                    final TextJSONBean textJSONBean = (TextJSONBean) item.data;
                    if(CollectionUtil.isNotEmpty(textJSONBean.scenario_text)){
                        editText.setText(textJSONBean.scenario_text);
                    }else{
                        editText.setText("");
                    }
                    int position = helper.getAdapterPosition();
                    TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            textJSONBean.scenario_text = s.toString();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    };
                    editText.addTextChangedListener(textWatcher);
                    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(hasFocus){
                                StatUtils.recordEvent(20804);
                            }
                        }
                    });
                    textWatchers.put(position,textWatcher);
                    editText.setFilters(new InputFilter[]{new MaxLengthFilter(200)});
                    editText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(editText.hasFocus()){
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                                return false;
                            }else{
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                return false;
                            }
                        }
                    });
                }
                break;
                case 4:{
                    final ScenariosView scenariosView = (ScenariosView) helper.getView(R.id.scenarios_view);
                    scenariosView.setData(item);
                    scenariosView.setCenterIcon(R.mipmap.color_circle_list);
                    scenariosView.setTopRightTv(getIndexLabel(item));
                    // Advanced custom segments get no watcher and no filter. The field is disabled
                    // and its hint says subtitle input is not supported, so the recycle listener
                    // finds nothing to remove for these rows.
                    EditText editText = helper.getView(R.id.et_set_bilibullet);
                    editText.setEnabled(false);
                    editText.setHint("高级定制片段暂不支持字幕输入");
                }
            }

        }
    }

    private String getIndexLabel(ScenariosJSONBean item) {
        // 1-based index of the item in the adapter's data, found by equals; e.g. the third row
        // yields "3", and an item not in the list yields "0".
        int indexOf = adapter.getData().indexOf(item);
        return "" + (indexOf + 1);
    }


    /**
     * 自定义InputFilter,设置输入最大长度为maxLength.
     */
    public class MaxLengthFilter implements InputFilter {
        /**
         * Largest number of chars the edited text may hold once the change is applied; each
         * Chinese character counts as one.
         */
        private int maxLength;

        MaxLengthFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // 原字符串长度
            int sourceLen = dest.length() - (dend - dstart);
            // 可以输入的长度
            int maxAddLen = maxLength - sourceLen;
            // Example with maxLength 12: the text has 11 chars and 3 are typed with no selection,
            // so sourceLen is 11, maxAddLen 1, inputLen 3; the dialog shows and only the first
            // typed char is kept. Replacing a 2-char selection of a 12-char text with 1 char gives
            // sourceLen 10 and maxAddLen 2, so the whole input is accepted.
            int inputLen = end - start;
            //  输入字符过多时提示下用户足以
            if (maxAddLen < inputLen){
                // The dialog appears for every over-long input, even when part of it is still
                // accepted; a deletion has inputLen 0 and never triggers it.
                MessageDialog messageDialog = new MessageDialog(BiliBulletActivity.this);
                messageDialog.setContentText("最多只能输入"+maxLength+"个字");
                messageDialog.setShowLeftButton(false);
                messageDialog.show();
            }
            // A deletion in a full field also lands here, and its empty result equals the empty
            // source, so deleting still works.
            if (maxAddLen <= 0) {  // 不可输入,返回空字符串
                return "";
            }
            if (maxAddLen >= inputLen) { // 可以输入全部
                // 返回为null表示接收输入的全部字符
                return null;
            }
            // 返回截取的字符串,实现输入部分字符的目的.
            return source.subSequence(start, start + maxAddLen);
        }

    }

    /**
     * Every row gets spacing below it and the first row also gets it above, so the gaps between
     * rows and at both ends of the list are equal; spacing is in pixels.
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        SpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = spacing;
            if (parent.getChildPosition(view) == 0) {
                outRect.top = spacing;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so the destroyed activity stops receiving events.
        EventBus.getDefault().unregister(this);
    }
}
