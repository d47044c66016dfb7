/*
 * Provides a comment input bar with three bottom panels: the soft keyboard, a paged emoji grid
 * with one indicator dot per page, and a list of saved quick answers read as a JSON array from
 * KeyValueDao. Button clicks, focus changes and key presses all go through this view's own
 * listener methods, which switch between the panels and keep the inputActive flag in step with the
 * keyboard. The first showKeyboard registers a layout listener that measures the keyboard once and
 * sizes both panels to match it. Text goes out through CommentSubmitCallback. The constructor
 * registers with EventBus, so the owner must call unregisterEventBus when the view is done.
 */
package cn.galvivo.modules.main.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.eventbus.EditQuickAnswerEvent;
import cn.galvivo.modules.main.ui.adapter.EmojiPagerAdapter;
import cn.galvivo.ormlite.dao.KeyValueDao;
import cn.galvivo.ui.activity.EditQuickAnswerActivity;
import cn.galvivo.ui.activity.QuickAnswerContentActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmojiUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The view is itself every listener it installs, so clicks, focus, keys, text edits, layout passes
 * and emoji taps all end up in the methods below.
 */
public class TextAndEmojiInputView extends LinearLayout implements TextWatcher, View.OnClickListener,
        View.OnFocusChangeListener, View.OnKeyListener, ViewTreeObserver.OnGlobalLayoutListener, EmojiPagerAdapter.OnEmojiClickListener {

    private Context context;

    private Window window;
    private View decorView;

    private LinearLayout faceIndexView;
    private List<ImageView> facePoints;

    private EditText editText;
    private TextView sendTopButton;

    private ListView quickListView;
    private TextView quickAddText;
    private View quickAddContent;
    private ImageView quickManager;
    private TextView quickAnswerButton;

    private EmojiPagerAdapter emojiAdapter;
    private QuickAnswerAdapter quickAdapter;

    /**
     * True from showKeyboard until hideKeyboard runs; the quick-answer button and onFocusChange
     * both read it to decide whether the keyboard is already up.
     */
    private boolean inputActive;
    /**
     * Zero until the first showKeyboard, then 10 as a marker while measurement is pending, then
     * the height measured in onGlobalLayout.
     */
    private int keyboardHeight;

    private CommentSubmitCallback callback;
    private View emoticonPanel;
    private View quickAnswerView;

    private Drawable keyboardIcon, quickReplyIcon, quickAddIcon;

    /**
     * Shared with QuickAnswerAdapter, which reads it directly; loadQuickAnswers clears it and
     * fills it again.
     */
    private List<String> quickAnswers = new ArrayList<>();

    public TextAndEmojiInputView(Context context) {
        super(context);
        initView(context);
    }

    public TextAndEmojiInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TextAndEmojiInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * The context must be an Activity because the window is later taken by casting it; any other
     * context throws here, before any view is looked up.
     */
    private void initView(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            LayoutInflater.from(context).inflate(R.layout.view_text_and_emoji_input, this, true);
        } else {
            throw new RuntimeException("context must instanceof Activity");
        }

        findViewById(R.id.view_hide_comment_box).setOnClickListener(this);

        editText = (EditText) findViewById(R.id.edit_text);
        editText.setOnFocusChangeListener(this);
        editText.setOnKeyListener(this);
        editText.addTextChangedListener(this);

        TextView emojiButton = (TextView) findViewById(R.id.tv_emoji_option);
        emojiButton.setOnClickListener(this);

        emoticonPanel = findViewById(R.id.emoticonPanel);
        emoticonPanel.setVisibility(GONE);
        ViewPager emoticonView = (ViewPager) findViewById(R.id.view_pager);
        // The adapter pages these codes, and its page count decides how many indicator dots
        // createFacePoints adds below.
        int[] codes = EmojiUtils.INS.getEmojiCodes(context);
        emojiAdapter = new EmojiPagerAdapter(context, codes);
        emojiAdapter.setEmojiListener(this);
        emoticonView.setAdapter(emojiAdapter);
        emoticonView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                selectFacePoint(position);
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        faceIndexView = (LinearLayout) findViewById(R.id.msg_face_index_view);
        // One dot per emoji page; onPageSelected keeps the highlighted dot in step with the pager.
        createFacePoints(emojiAdapter.getCount());
        ((ImageView) findViewById(R.id.emoji)).setSelected(true);

        findViewById(R.id.tv_send).setOnClickListener(this);
        sendTopButton = (TextView) findViewById(R.id.tv_send_top);
        sendTopButton.setOnClickListener(this);

        findViewById(R.id.bottom_container).setOnClickListener(this);
        window = ((Activity) context).getWindow();
        decorView = window.getDecorView();

        quickAnswerView = findViewById(R.id.quick_answer_view);
        quickAnswerView.setVisibility(GONE);
        quickListView = (ListView) findViewById(R.id.quick_list_view);
        quickAdapter = new QuickAnswerAdapter();
        quickListView.setAdapter(quickAdapter);
        quickListView.setOnItemClickListener(quickAdapter);
        quickManager = (ImageView) findViewById(R.id.quick_manager);
        quickManager.setOnClickListener(this);
        quickAddContent = findViewById(R.id.quick_add_content);
        quickAddContent.setOnClickListener(this);
        quickAddText = (TextView) findViewById(R.id.quick_add_text);
        quickAnswerButton = (TextView) findViewById(R.id.quick_answer);
        quickAnswerButton.setOnClickListener(this);

        // setCompoundDrawables draws a drawable only at its bounds, so each icon gets explicit
        // bounds here: 25dp for the button icons and 20dp for the add icon.
        quickReplyIcon = context.getDrawable(R.drawable.quick_reply);
        int size = AppUtil.dp2px(25);
        quickReplyIcon.setBounds(0, 0, size, size);
        keyboardIcon = context.getDrawable(R.drawable.keyboard);
        keyboardIcon.setBounds(0, 0, size, size);
        quickAddIcon = context.getDrawable(R.drawable.quick_answer_add);
        size = AppUtil.dp2px(20);
        quickAddIcon.setBounds(0, 0, size, size);
        // Must come after the adapter, quickAddText and quickAddIcon are set, since loading
        // notifies the adapter and styles the add row.
        loadQuickAnswers();

        // From here on EventBus holds this view until unregisterEventBus is called.
        EventBus.getDefault().register(this);
    }

    /**
     * A missing key leaves the list empty without notifying the adapter. Malformed JSON fails in
     * the JSONArray constructor, before any element is added, so the list also stays empty. Each
     * element is stored as its toString() value.
     */
    private void loadQuickAnswers() {
        quickAnswers.clear();
        String quickAnswerJson = KeyValueDao.getInstance().findByKey("quick_answer_comment_key");
        if (quickAnswerJson != null) {
            try {
                JSONArray array = new JSONArray(quickAnswerJson);
                for (int i = 0; i < array.length(); i++) {
                    String name = array.get(i).toString();
                    quickAnswers.add(name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            quickAdapter.notifyDataSetChanged();
        }
        // Exactly ten entries switches the add row to a grey full label with no icon; the click
        // handler refuses to open the editor at ten or more.
        if (quickAnswers.size() == 10) {
            quickAddText.setCompoundDrawables(null, null, null, null);
            quickAddText.setText("条目已满,不可再添加");
            quickAddText.setTextColor(Color.parseColor("#999999"));
        } else {
            quickAddText.setCompoundDrawables(quickAddIcon, null, null, null);
            quickAddText.setText("添加快捷回复内容");
            quickAddText.setTextColor(Color.parseColor("#333333"));
        }
    }

    /**
     * Runs on the main thread because it touches views. The extra notify covers a removed key,
     * where loadQuickAnswers clears the list without notifying.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditQuickAnswerEvent event) {
        loadQuickAnswers();
        quickAdapter.notifyDataSetChanged();
    }

    /**
     * Must be paired with the registration in initView, or EventBus keeps delivering events to
     * this view after it is gone.
     */
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    public void setTextAndEmojiInputCallback(CommentSubmitCallback callback) {
        this.callback = callback;
    }

    /**
     * Shrinks the button to 8dp and makes it INVISIBLE rather than GONE, so a small gap is kept in
     * the row.
     */
    public void hideQuickAnswerButton() {
        quickAnswerButton.setWidth(AppUtil.dp2px(8));
        quickAnswerButton.setVisibility(INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closes everything: keyboard, the whole view and both panels.
            case R.id.view_hide_comment_box:
                hideKeyboard();
                setVisibility(GONE);
                if (emoticonPanel != null) {
                    emoticonPanel.setVisibility(GONE);
                }
                if (quickAnswerView != null) {
                    quickAnswerView.setVisibility(GONE);
                }
                break;
            case R.id.tv_send:
                submitComment();
                break;
            // The top button acts only while selected, which afterTextChanged sets when the text
            // has content. The bottom send button always calls submitComment, which does its own
            // check.
            case R.id.tv_send_top:
                if (sendTopButton.isSelected()) {
                    submitComment();
                }
                break;
            // The keyboard is closed first, then the emoji panel replaces the quick-answer panel
            // in the space that onGlobalLayout sized.
            case R.id.tv_emoji_option:
                hideKeyboard();
                emoticonPanel.setVisibility(VISIBLE);
                quickAnswerView.setVisibility(GONE);
                break;
            // Works as a toggle. With the keyboard up, it swaps the keyboard for the answer list
            // and gives the button the keyboard icon; otherwise it reopens the keyboard, and
            // showKeyboard puts the quick-reply icon back.
            case R.id.quick_answer:
                if (inputActive) {
                    hideKeyboard();
                    quickAnswerView.setVisibility(VISIBLE);
                    quickAnswerButton.setCompoundDrawables(null, null, null, keyboardIcon);
                } else {
                    // Uses ADJUST_NOTHING, unlike show(), which opens with ADJUST_RESIZE.
                    showKeyboard(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
                break;
            case R.id.quick_add_content:
                // The same cap of ten that loadQuickAnswers shows as the full label.
                if (quickAnswers.size() < 10) {
                    Intent intent = new Intent(context, EditQuickAnswerActivity.class);
                    context.startActivity(intent);
                }
                break;
            case R.id.quick_manager:
                Intent intent = new Intent(context, QuickAnswerContentActivity.class);
                context.startActivity(intent);
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && !inputActive) {
            showKeyboard(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Entry point for opening the bar: shows the view, then the keyboard with ADJUST_RESIZE.
     */
    public void show() {
        setVisibility(VISIBLE);
        showKeyboard(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Clearing the text fires afterTextChanged, which deselects the top send button before the bar
     * is hidden.
     */
    public void reset() {
        editText.setText("");
        hideKeyboard();
        setVisibility(GONE);
        if (emoticonPanel != null) {
            emoticonPanel.setVisibility(GONE);
        }
        if (quickAnswerView != null) {
            quickAnswerView.setVisibility(GONE);
        }
    }

    /**
     * Only the first call, or a call while the height is still unknown, registers the layout
     * listener. The marker value 10 stops later calls from adding it again before onGlobalLayout
     * measures a real height and removes it.
     */
    private void showKeyboard(int inputMode) {
        if (keyboardHeight <= 0) {
            keyboardHeight = 10; // placeholder so the layout listener is only added once until measured
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        inputActive = true;
        editText.requestFocus();
        window.setSoftInputMode(inputMode);
        AppUtil.showKeyBoard(editText);
        quickAnswerButton.setCompoundDrawables(null, null, null, quickReplyIcon);
    }

    /**
     * Resets the input mode to ADJUST_NOTHING and clears inputActive, so the next quick-answer
     * click or focus gain reopens the keyboard.
     */
    private void hideKeyboard() {
        editText.clearFocus();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        AppUtil.closeKeyBoard(editText);
        inputActive = false;
    }

    /**
     * Each dot is 7dp square with 10 pixels of margin on each side. Dot 0 starts highlighted to
     * match the pager's first page.
     */
    private void createFacePoints(int count) {
        facePoints = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ImageView point = new ImageView(context);
            point.setBackgroundResource(R.drawable.face_normal_point);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.leftMargin = 10;
            params.rightMargin = 10;
            params.width = AppUtil.dp2px(7);
            params.height = AppUtil.dp2px(7);
            faceIndexView.addView(point, params);
            if (i == 0) {
                point.setBackgroundResource(R.drawable.face_select_point);
            }
            facePoints.add(point);
        }
    }

    /**
     * Highlights only the dot at selectPosition and resets every other dot, so exactly one stays
     * highlighted.
     */
    private void selectFacePoint(int selectPosition) {
        for (int i = 0; i < facePoints.size(); i++) {
            if (selectPosition == i) {
                facePoints.get(i).setBackgroundResource(R.drawable.face_select_point);
            } else {
                facePoints.get(i).setBackgroundResource(R.drawable.face_normal_point);
            }
        }
    }

    /**
     * Example: screen height 1920, visible frame 1000 and status bar 60 give h = 860. That passes
     * the 200 threshold, so both panels become 860 pixels tall and take the keyboard's place with
     * no jump in layout.
     */
    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        decorView.getWindowVisibleDisplayFrame(r);
        // keyboard height = screen height - visible frame height - status bar height
        int h = MyApplication.getScreenRect().height() - (r.bottom - r.top) - MyApplication.getStatusBarHeight(context);
        // Heights of 200 or less are treated as no keyboard shown, and the listener stays
        // registered to try again on the next layout pass.
        if (h > 200) {
            keyboardHeight = h;
            // The adapter's itemHeight is set to the keyboard height less 60dp.
            emojiAdapter.itemHeight = keyboardHeight - AppUtil.dp2px(60);
            // Removed after the first good measurement; keyboardHeight is now above zero, so
            // showKeyboard never adds the listener again.
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ViewGroup.LayoutParams params = emoticonPanel.getLayoutParams();
            params.height = h;
            emoticonPanel.setLayoutParams(params);
            params = quickAnswerView.getLayoutParams();
            params.height = h;
            quickAnswerView.setLayoutParams(params);
        }
    }

    @Override
    public void onEmojiClick(CharSequence emoji) {
        // append always adds at the end of the text, not at the cursor.
        editText.append(emoji);
    }

    @Override
    public void onDeleteClick() {
        // A single synthetic DEL down event deletes like the soft keyboard's backspace.
        KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        // onKey receives this DEL too, but ignores it because it handles only search and enter.
        editText.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                submitComment();
            }
            return true;
        }
        return false;
    }

    /**
     * With no callback set nothing happens, not even the toast. Text that EmptyCheckUtil.hasText
     * rejects shows the empty-comment toast instead of being sent.
     */
    private void submitComment() {
        String comment = editText.getText().toString();
        if (callback != null) {
            if (EmptyCheckUtil.hasText(comment)) {
                callback.onCommentSubmit(comment);
            } else {
                ToastUtil.showToast(context, MyApplication.getResString(R.string.comment_null));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Shows the length toast on every edit while the text is at 60 characters or more; the text
     * itself is left unchanged.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() >= 60) {
            ToastUtil.showToast(context, "评论不可超过60字符");
        }
        sendTopButton.setSelected(EmptyCheckUtil.hasText(s.toString()));
    }

    /**
     * An inner class so it can read quickAnswers and write into editText; it is also the list's
     * item-click listener.
     */
    private class QuickAnswerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public Object getItem(int i) {
            return getQuickAnswer(i);
        }

        @Override
        public int getCount() {
            return quickAnswers.size();
        }

        public String getQuickAnswer(int position) {
            return quickAnswers.get(position);
        }

        /**
         * Rows are reused through the holder kept in the view tag. Delete and edit are always
         * hidden because this list only picks answers.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            QuickAnswerViewHolder viewHolder;
            View view;

            if (convertView == null) {
                viewHolder = new QuickAnswerViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.quick_list_item, viewGroup, false);
                viewHolder.deleteButton = (ImageView) view.findViewById(R.id.delete);
                viewHolder.nameView = (TextView) view.findViewById(R.id.name);
                viewHolder.editButton = (ImageView) view.findViewById(R.id.edit);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (QuickAnswerViewHolder) view.getTag();
            }

            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.editButton.setVisibility(View.GONE);
            if (quickAnswers.get(i) != null) {
                viewHolder.nameView.setText(quickAnswers.get(i));
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Replaces the whole text with the answer without submitting it; afterTextChanged then
            // selects the top send button.
            editText.setText(quickAnswers.get(i));
        }

        class QuickAnswerViewHolder {
            private TextView nameView;
            private ImageView deleteButton;
            private ImageView editButton;
        }
    }

    /**
     * Called by submitComment only with text that passed the empty check.
     */
    public interface CommentSubmitCallback {
        void onCommentSubmit(String content);
    }
}
