/*
 * A chat input bar that inflates its layout, hands every button tap, voice-button gesture, typed
 * change and picked emoji or face to a ChatInputListener, and switches which panel is showing. The
 * inputMode field holds the one visible panel, and switchInputMode always has hideCurrentPanel
 * undo the old mode before the new mode is shown. The watched EditText's emptiness decides whether
 * the send or the add button appears. A ViewPager with FacePagerAdapter pages through emoji images
 * (3 rows of 7) or face grids (8 per page in 4 columns), and a row of dots marks the current page.
 * The listener is used without null checks, so setChatView must run before the user types or taps.
 */
package cn.galvivo.modules.im.ui.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.im.listener.ChatInputListener;
import cn.galvivo.modules.im.model.bean.Face;
import cn.galvivo.modules.im.ui.adapter.FaceAdapter;
import cn.galvivo.modules.im.util.FaceDataProvider;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmojiUtils;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MyPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息输入框
 * <p/>
 * 会处理输入面板中输入模式的切换，分为
 * <ul>
 * <li>{@link InputMode#NONE}：什么输入面板都不显示</li>
 * <li>{@link InputMode#MORE}：输入更多信息输入面板</li>
 * <li>{@link InputMode#TEXT}：文本输入面板</li>
 * <li>{@link InputMode#VOICE}：语音输入面板</li>
 * </ul>
 * </p>
 * <p/>
 * 同时还会判断是否需要显示发送按钮
 * <p/>
 * 使用该控件需要实现一个{@link ChatInputListener}
 */
public class ChatInput extends RelativeLayout implements TextWatcher, View.OnClickListener {
    /**
     * 输入面板内的按钮，这些按钮的操作会调用相应的{@link ChatInputListener}接口方法
     */
    private LinearLayout normalPanel, groupPanel, groupLiveVideoPanel, groupImagePanel, groupPhotoPanel, groupVideoPanel, groupMaterialPanel, groupRedBagPanel;
    private Button sendButton;
    private ImageButton addButton, voiceButton, keyboardButton;
    private TextView voicePanel;
    private EditText inputEditText;
    private LinearLayout textPanel, morePanel, emoticonPanel;
    private RelativeLayout addButtonContainer;
    private View editTextUnderline;
    /**
     * Set only through setChatView. Every action is forwarded here, and the focus and click
     * handlers also cast it to ChatView to scroll the list.
     */
    private ChatInputListener chatInputListener;
    /**
     * 标识现在按下的是  “按住说话” 还是 “松开发送”
     */
    private boolean voicePressed;
    /**
     * The camera, audio and storage requests all use this one code.
     */
    private final int requestCode = 100;

    private LinearLayout faceIndexView;
    private ImageView emojiTab, faceTab, redPointView, groupRedPointView;
    private ViewPager viewPager;
    private FacePagerAdapter faceAdapter;
    /**
     * Points at either emojiPages or facePages, whichever the adapter filled last. destroyItem and
     * instantiatePage index into it by page position.
     */
    private List<View> currentPages;
    private List<View> emojiPages;
    private List<View> facePages;
    private List<ImageView> indicatorViews;
    /**
     * Drawable resource ids that loadEmojiPage decodes with BitmapFactory.decodeResource.
     */
    private int[] emojiCodes;
    /**
     * Equals the 3 rows times 7 columns laid out in loadEmojiPage, and is also the stride from one
     * page's first emoji to the next page's.
     */
    private int emojiPerPage;
    private int faceCount;
    private boolean isGroup = false;//区分群和私信
    /**
     * Starts from the "firstGroupRedBag" preference and is cleared in memory only when the group
     * red-bag tap writes false to that preference.
     */
    private boolean showRedBagHint = true;

    /**
     * Drives refreshSendButtons, so send shows only while the field holds at least one character.
     */
    private boolean hasText;

    /**
     * The red dots appear only when the hint is still pending and the chat is a group. isGroup
     * also decides which button set the MORE panel shows. This depends on views bound by
     * initViews, so it is only valid after construction.
     */
    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
        if (showRedBagHint && isGroup) {
            redPointView.setVisibility(VISIBLE);
            groupRedPointView.setVisibility(VISIBLE);
        } else {
            redPointView.setVisibility(GONE);
            groupRedPointView.setVisibility(GONE);
        }
    }

    public ChatInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentPages = new ArrayList<>();
        emojiPages = new ArrayList<>();
        facePages = new ArrayList<>();
        indicatorViews = new ArrayList<>();
        // The emoji ids, page size and face count are filled before inflating and initViews, so
        // they are ready when the ViewPager is given its adapter.
        emojiCodes = EmojiUtils.INS.getEmojis(getContext());
        emojiPerPage = 21;
        faceCount = FaceDataProvider.getFaces().size();
        LayoutInflater.from(context).inflate(R.layout.chat_input, this);
        initViews();
    }

    private void initViews() {
        boolean isUsedRedbag = MyPreference.INSTANCE.getAttributeBoolean("firstGroupRedBag", true);
        showRedBagHint = isUsedRedbag;
        textPanel = (LinearLayout) findViewById(R.id.text_panel);
        addButtonContainer = (RelativeLayout) findViewById(R.id.rl_btn_add);
        redPointView = (ImageView) findViewById(R.id.iv_red_point);
        groupRedPointView = (ImageView) findViewById(R.id.iv_group_red_point);
        // Both dots start hidden, and only setIsGroup can show them.
        redPointView.setVisibility(GONE);
        groupRedPointView.setVisibility(GONE);
        addButton = (ImageButton) findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);
        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        voiceButton = (ImageButton) findViewById(R.id.btn_voice);
        voiceButton.setOnClickListener(this);
        findViewById(R.id.btnEmoticon).setOnClickListener(this);

        morePanel = (LinearLayout) findViewById(R.id.morePanel);
        editTextUnderline = findViewById(R.id.edit_text_underline);

        LinearLayout imageButton = (LinearLayout) findViewById(R.id.btn_photo);
        imageButton.setOnClickListener(this);
        LinearLayout pictureButton = (LinearLayout) findViewById(R.id.btn_image);
        pictureButton.setOnClickListener(this);
        LinearLayout videoButton = (LinearLayout) findViewById(R.id.btn_video);
        videoButton.setOnClickListener(this);
        View materialButton = findViewById(R.id.btn_material);
        materialButton.setOnClickListener(this);

        normalPanel = (LinearLayout) findViewById(R.id.ll_normal);
        groupPanel = (LinearLayout) findViewById(R.id.ll_group);

        groupLiveVideoPanel = (LinearLayout) findViewById(R.id.ll_group_live_video);
        groupLiveVideoPanel.setOnClickListener(this);

        groupImagePanel = (LinearLayout) findViewById(R.id.ll_group_image);
        groupImagePanel.setOnClickListener(this);

        groupPhotoPanel = (LinearLayout) findViewById(R.id.ll_group_photo);
        groupPhotoPanel.setOnClickListener(this);

        groupVideoPanel = (LinearLayout) findViewById(R.id.ll_group_video);
        groupVideoPanel.setOnClickListener(this);

        groupMaterialPanel = (LinearLayout) findViewById(R.id.ll_group_material);
        groupMaterialPanel.setOnClickListener(this);

        groupRedBagPanel = (LinearLayout) findViewById(R.id.ll_group_redbag);
        groupRedBagPanel.setOnClickListener(this);

        emojiTab = (ImageView) findViewById(R.id.emoji);
        faceTab = (ImageView) findViewById(R.id.face);
        emojiTab.setOnClickListener(this);
        faceTab.setOnClickListener(this);
        emojiTab.setSelected(false);
        // The face tab starts selected, so the adapter first builds face grids and two dots are
        // created to match.
        faceTab.setSelected(true);

        faceIndexView = (LinearLayout) findViewById(R.id.msg_face_index_view);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        faceAdapter = new FacePagerAdapter();
        viewPager.setAdapter(faceAdapter);
        initFaceIndicators(2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // selectIndicator highlights only an index that has a dot, so a page beyond the
                // dot count leaves every dot in its normal state.
                selectIndicator(position);
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // hasText is still its default false at this point, so this shows the add button and hides
        // send.
        refreshSendButtons();


        keyboardButton = (ImageButton) findViewById(R.id.btn_keyboard);
        keyboardButton.setOnClickListener(this);

        voicePanel = (TextView) findViewById(R.id.voice_panel);
        // The touch listener returns true for every event so that this view keeps getting the MOVE
        // and UP events of the gesture. DOWN starts recording, MOVE reports live whether the
        // finger is above the button, and UP or CANCEL stops recording.
        voicePanel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        voicePressed = true;
                        // With voicePressed true, updateVoiceButton takes the start-recording path
                        // and ignores the false argument.
                        updateVoiceButton(false);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        voicePressed = false;
                        // Y is relative to the panel's top edge. A release at y = -30 (above the
                        // panel) stops with cancel = true, and a release at y = 15 stops and
                        // sends.
                        if (motionEvent.getY() < 0) {
                            updateVoiceButton(true);
                        } else {
                            updateVoiceButton(false);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (motionEvent.getY() < 0) {//手指移到按钮上方，进入取消状态
                            chatInputListener.onVoiceStateChanged(true);
                        } else {
                            chatInputListener.onVoiceStateChanged(false);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        inputEditText = (EditText) findViewById(R.id.input);
        inputEditText.addTextChangedListener(this);
        // Gaining focus switches to TEXT. When switchInputMode(TEXT) itself requested the focus,
        // inputMode is already TEXT, so that nested call returns at once.
        inputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ((ChatView) chatInputListener).scrollToBottom();
                if (hasFocus) {
                    switchInputMode(InputMode.TEXT);
                }
            }
        });
        inputEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ChatView) chatInputListener).scrollToBottom();
            }
        });
        // Records whether the field starts non-empty. The buttons are not refreshed again here.
        hasText = inputEditText.getText().length() != 0;

        emoticonPanel = (LinearLayout) findViewById(R.id.emoticonPanel);

    }

    /**
     * Rebuilds exactly n dots and selects the first one. The margins are 10 raw pixels and each
     * dot is 7dp square.
     */
    private void initFaceIndicators(int n) {
        indicatorViews.clear();
        faceIndexView.removeAllViews();
        for (int i = 0; i < n; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setBackgroundResource(R.drawable.face_normal_point);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearParams.leftMargin = 10;
            linearParams.rightMargin = 10;
            linearParams.width = AppUtil.dp2px(7);
            linearParams.height = AppUtil.dp2px(7);
            faceIndexView.addView(imageView, linearParams);
            if (i == 0) {
                imageView.setBackgroundResource(R.drawable.face_select_point);
            }
            indicatorViews.add(imageView);
        }
    }

    /**
     * Asking for the current mode does nothing. Otherwise the old panel is hidden while inputMode
     * still names it, and only then is the field updated, because hideCurrentPanel reads
     * inputMode. NONE, FACE and VIDEO show nothing new, so switching to them only hides.
     */
    private void switchInputMode(InputMode mode) {
        if (mode == inputMode) {
            return;
        }

        hideCurrentPanel();

        inputMode = mode;

        switch (mode) {
            case NONE:
                break;
            case MORE:
                morePanel.setVisibility(VISIBLE);
                // A group shows the group buttons with video. The material entry is hidden in both
                // cases.
                if (isGroup) {
                    normalPanel.setVisibility(GONE);
                    groupPanel.setVisibility(VISIBLE);

                    groupMaterialPanel.setVisibility(GONE);
                    groupVideoPanel.setVisibility(VISIBLE);
                } else {
                    normalPanel.setVisibility(VISIBLE);
                    groupPanel.setVisibility(GONE);

                    groupMaterialPanel.setVisibility(GONE);
                    groupVideoPanel.setVisibility(GONE);
                }
                break;
            case TEXT:
                // inputMode is already TEXT when focus is requested, so the focus listener's
                // nested switch is a no-op. The soft keyboard is shown only if the focus was
                // obtained.
                if (inputEditText.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            case VOICE:
                voicePanel.setVisibility(VISIBLE);
                textPanel.setVisibility(GONE);
                voiceButton.setVisibility(GONE);
                keyboardButton.setVisibility(VISIBLE);
                break;
            case EMOTICON:
                emoticonPanel.setVisibility(VISIBLE);
                break;
            case FACE:

                break;

            case VIDEO:
                break;
        }
    }

    /**
     * Reverses exactly what switchInputMode showed for the current mode. For TEXT, clearing focus
     * fires the focus listener with hasFocus false, which only scrolls the chat to the bottom.
     */
    private void hideCurrentPanel() {
        switch (inputMode) {
            case NONE:
                break;
            case MORE:
                morePanel.setVisibility(GONE);
                break;
            case TEXT:
                AppUtil.closeKeyBoard(inputEditText);
                inputEditText.clearFocus();
                break;
            case VOICE:
                voicePanel.setVisibility(GONE);
                textPanel.setVisibility(VISIBLE);
                voiceButton.setVisibility(VISIBLE);
                keyboardButton.setVisibility(GONE);
                break;
            case EMOTICON:
                emoticonPanel.setVisibility(GONE);
                break;
            case FACE:
                break;
            case VIDEO:
                break;
        }
    }

    /**
     * 此方法改变"按住说话"按钮样式与其状态，同时通知对应监听者进行相应操作
     *
     * @param isCancel 现在是否是"取消发送"状态
     */
    private void updateVoiceButton(boolean isCancel) {
        // voicePressed alone picks between starting and stopping. isCancel reaches the listener
        // only on the stop path.
        if (voicePressed) {
            voicePanel.setText(getResources().getString(R.string.chat_release_send));
            voicePanel.setBackground(getResources().getDrawable(R.drawable.btn_voice_pressed));
            chatInputListener.startVoiceRecord();
        } else {
            voicePanel.setText(getResources().getString(R.string.chat_press_talk));
            voicePanel.setBackground(getResources().getDrawable(R.drawable.btn_voice_normal));
            chatInputListener.onVoiceStopped(isCancel);
        }
    }

    public void setChatView(ChatInputListener chatInputListener) {
        this.chatInputListener = chatInputListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * 文本变化，判断是否需要显示发送按钮
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The listener hears sendTyping only for non-empty text, so clearing the field reports
        // nothing.
        hasText = s != null && s.length() > 0;
        refreshSendButtons();
        if (hasText) {
            chatInputListener.sendTyping();
        }
    }

    /**
     * The add button (with its container) and the send button are never visible together. The
     * underline colour also follows the empty or non-empty state.
     */
    private void refreshSendButtons() {
        if (hasText) {
            addButton.setVisibility(GONE);
            addButtonContainer.setVisibility(GONE);
            sendButton.setVisibility(VISIBLE);
            editTextUnderline.setBackgroundColor(Color.parseColor("#fb8e7f"));
        } else {
            addButton.setVisibility(VISIBLE);
            addButtonContainer.setVisibility(VISIBLE);
            sendButton.setVisibility(GONE);
            editTextUnderline.setBackgroundColor(Color.parseColor("#e3e3e3"));
        }
    }

    @Override
    public void onClick(View view) {
        // Requesting permissions needs an Activity, so this view must sit in an Activity context.
        final Activity context = (Activity) getContext();
        int id = view.getId();

        // Each id gets its own if, and only one of them matches the clicked view.
        if (id == R.id.btn_send) {
            chatInputListener.sendText();
        }
        if (id == R.id.btn_add) {
            // The add button toggles between MORE and TEXT, so a second tap opens the keyboard
            // rather than leaving no panel.
            switchInputMode(inputMode == InputMode.MORE ? InputMode.TEXT : InputMode.MORE);
            ((ChatView) chatInputListener).scrollToBottom();
        }
        if (id == R.id.btn_photo) {
            // When the permission is missing, the check starts an asynchronous request and returns
            // false. The camera then does not open, and the user must tap again after granting.
            if (context != null && checkCameraPermission(context)) {
                chatInputListener.openCamera();
            }
        }
        if (id == R.id.btn_image) {
            if (context != null && checkStoragePermission(context)) {
                chatInputListener.openAlbum();
            }
        }
        if (id == R.id.btn_voice) {
            if (context != null && checkRecordPermission(context)) {
                // Voice mode is entered only once audio recording is already granted.
                switchInputMode(InputMode.VOICE);
            }
        }
        if (id == R.id.btn_keyboard) {
            switchInputMode(InputMode.TEXT);
        }
        if (id == R.id.btn_material) {
            chatInputListener.openMaterialSelect();
        }
        if (id == R.id.btn_video) {
            chatInputListener.openVideoSelect();
        }
        if (id == R.id.btnEmoticon) {
            // Toggles between the emoticon panel and the keyboard, just as the add button does for
            // MORE.
            switchInputMode(inputMode == InputMode.EMOTICON ? InputMode.TEXT : InputMode.EMOTICON);
        }
        if (id == R.id.ll_group_live_video) {
            chatInputListener.enterLiveRoom();
        }
        if (id == R.id.ll_group_image) {
            if (context != null && checkStoragePermission(context)) {
                chatInputListener.openAlbum();
            }
        }
        if (id == R.id.ll_group_photo) {
            if (context != null && checkCameraPermission(context)) {
                chatInputListener.openCamera();
            }
        }
        if (id == R.id.ll_group_video) {
            chatInputListener.openVideoSelect();
        }
        if (id == R.id.ll_group_material) {
            chatInputListener.openMaterialSelect();
        }

        // The tab selection is set before the adapter is re-attached, because getCount and
        // instantiatePage read emojiTab.isSelected(). Six dots are created for the emoji tab.
        if (id == R.id.emoji) {
            emojiTab.setSelected(true);
            faceTab.setSelected(false);
            viewPager.setAdapter(faceAdapter);
            initFaceIndicators(6);
        }
        if (id == R.id.face) {
            emojiTab.setSelected(false);
            faceTab.setSelected(true);
            viewPager.setAdapter(faceAdapter);
            initFaceIndicators(2);
        }
        if (id == R.id.ll_group_redbag) {
            // Only the first red-bag tap clears the hint and persists that. sendRedBag is called
            // on every tap.
            if (showRedBagHint) {
                MyPreference.INSTANCE.setAttributeBoolean("firstGroupRedBag", false);
                groupRedPointView.setVisibility(GONE);
                redPointView.setVisibility(GONE);
            }
            chatInputListener.sendRedBag();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public Editable getText() {
        return inputEditText.getText();
    }

    /**
     * Setting text fires onTextChanged, which refreshes the buttons and, for non-empty text, calls
     * sendTyping.
     */
    public void setText(String text) {
        inputEditText.setText(text);
    }

    /**
     * The public way to change panels, for example NONE to collapse whatever is open.
     */
    public void setInputMode(InputMode mode) {
        switchInputMode(mode);
    }

    public enum InputMode {
        TEXT, VOICE, EMOTICON, MORE, VIDEO, NONE, FACE,
    }

    /**
     * NONE means that at start no panel is open and hideCurrentPanel has nothing to undo.
     */
    private InputMode inputMode = InputMode.NONE;

    /**
     * On API levels below M this returns true without checking. From M on, true means the
     * permission is already granted, while false means a request has just been started.
     */
    private boolean checkCameraPermission(Activity activity) {
        if (needsRuntimePermission()) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
                return false;
            }
        }
        return true;
    }

    private boolean checkRecordPermission(Activity activity) {
        if (needsRuntimePermission()) {
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
                return false;
            }
        }
        return true;
    }

    private boolean checkStoragePermission(Activity activity) {
        if (needsRuntimePermission()) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return false;
            }
        }
        return true;
    }


    /**
     * Runtime permission requests exist only from Android M (API 23) onward.
     */
    private boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Page contents depend on which tab is selected. Pages are built in instantiateItem and kept
     * in the list that currentPages points to.
     */
    class FacePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (emojiTab.isSelected()) {
                return (int) Math.ceil(emojiCodes.length / emojiPerPage);
            } else {
                // The face count is divided by 8 as a float and rounded up, so 20 faces give
                // ceil(2.5) = 3 pages.
                return (int) Math.ceil(faceCount / 8.0f);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is returned as its own key, so matching is by identity.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(currentPages.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            return instantiatePage(container, position);
        }

        /**
         * The emoji tab builds one page and appends it. The face tab builds all grids from the
         * provider. The page at position is then attached to the container and returned as its
         * key.
         */
        public View instantiatePage(ViewGroup container, final int position) {

            if (emojiTab.isSelected()) {
                loadEmojiPage(position);
            } else {
                loadFacePages(FaceDataProvider.getFaces());
            }

            container.addView(currentPages.get(position));

            return currentPages.get(position);
        }
    }

    /**
     * Lays out 3 weighted rows of 7 icons. Icon (row i, column j) on page p uses emojiCodes[i*7 +
     * j + 21*p]. For example, page 1, row 2, column 3 gives 17 + 21 = 38.
     */
    private void loadEmojiPage(final int page) {
        // Without the emoticon panel no page is built, and nothing is added to emojiPages.
        if (emoticonPanel == null)
            return;

        LinearLayout pageLayout = new LinearLayout(getContext());
        pageLayout.setOrientation(LinearLayout.VERTICAL);
        pageLayout.setHorizontalGravity(Gravity.LEFT);
        pageLayout.removeAllViews();

        for (int i = 0; i < 3; i++) {
            LinearLayout iconLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 on each row splits the page height evenly among the three rows.
            layoutParams.weight = 1;
            iconLayout.setLayoutParams(layoutParams);
            for (int j = 0; j < 7; j++) {
                final int iconIndex = i * 7 + j;
                try {
                    final int y = iconIndex + emojiPerPage * page;
                    Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), emojiCodes[y]);
                    Matrix matrix = new Matrix();
                    // The identity matrix makes this a same-size copy of the decoded bitmap.
                    final Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    ImageView iconButton = new ImageView(getContext());
                    iconButton.setImageBitmap(scaled);
                    LinearLayout.LayoutParams iconLParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    iconButton.setLayoutParams(iconLParams);
                    iconLayout.addView(iconButton);
                    iconButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Appends the index as text, with an image span covering all of it.
                            // Index 38 inserts the characters "38", which display as that emoji's
                            // bitmap.
                            String text = String.valueOf(y);
                            SpannableString ss = new SpannableString(String.valueOf(y));
                            ss.setSpan(new CenteredImageSpan(getContext(), scaled, ImageSpan.ALIGN_BASELINE), 0,
                                    text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            inputEditText.append(ss);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            pageLayout.addView(iconLayout);
        }

        emojiPages.add(pageLayout);
        currentPages = emojiPages;
    }

    /**
     * Splits the faces into pages of 8, shown in 4 columns. Picking a face sends it at once
     * through sendFace instead of inserting it into the text.
     */
    private void loadFacePages(List<Face> faceList) {
        int gridNum = 8;
        int count = (int) Math.ceil(faceList.size() / (float) gridNum);
        for (int i = 0; i < count; i++) {
            GridView gv = new GridView(getContext());
            gv.setNumColumns(4);
            gv.setPadding(AppUtil.dp2px(27), 0, AppUtil.dp2px(27), 0);
            gv.setVerticalSpacing(AppUtil.dp2px(15));
            int total = faceList.size();
            List<Face> pageFaceList = new ArrayList<>();
            pageFaceList.clear();// 先清空
            int end;
            // The last page is clamped to the list size. With 20 faces, page i = 2 would end at
            // 24, so end becomes 20 and the page holds faces 16 to 19.
            if ((((i + 1) * gridNum) > total)) {
                end = total;
            } else {
                end = (i + 1) * gridNum;
            }
            for (int j = i * gridNum; j < end; j++) {
                Face face = faceList.get(j);
                pageFaceList.add(face);
            }
            // A page with no faces still gets its GridView added, just without an adapter.
            if (EmptyCheckUtil.hasCollectionItems(pageFaceList)) {
                FaceAdapter fa = new FaceAdapter(getContext(), pageFaceList);
                gv.setAdapter(fa);
                gv.setOnItemClickListener(fa);
                fa.setOnFaceClickListener(new FaceAdapter.OnFaceClickListener() {
                    @Override
                    public void onFaceClick(Face face) {
                        chatInputListener.sendFace(face);
                    }
                });
                fa.notifyDataSetChanged();
            }
            facePages.add(gv);
        }
        currentPages = facePages;
    }

    /**
     * Exactly one dot, the one at index, gets the selected drawable, and all others are reset.
     */
    public void selectIndicator(int index) {
        for (int i = 0; i < indicatorViews.size(); i++) {
            if (index == i) {
                indicatorViews.get(i).setBackgroundResource(
                        R.drawable.face_select_point);
            } else {
                indicatorViews.get(i).setBackgroundResource(
                        R.drawable.face_normal_point);
            }
        }
    }
}
