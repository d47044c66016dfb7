/*
 * Shows the profile of the user whose id arrives in the intent and lets that user edit it in
 * place. Fields that have no value show a prompt instead. The profile is fetched into userInfo and
 * drawn by renderUserInfo. Taps open sub-editors, pickers or crop screens, and their results go
 * into the public new* fields, newIconPath or the photo lists. saveUserInfo then sends the changes
 * from an AsyncTask and reloads the profile. A save takes one of two branches: when photosChanged
 * is set it uploads only photos, otherwise it sends one merged profile request that falls back to
 * server values for anything unedited. Clicks are ignored until the first load has filled
 * userInfo.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.EditUserInfoEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.main.model.bean.EditTagBody;
import cn.galvivo.modules.main.model.bean.UserInfo;
import cn.galvivo.modules.main.model.bean.UserTagsEditInfo;
import cn.galvivo.modules.main.ui.views.BirthdayPickerView;
import cn.galvivo.modules.topic.TopicRnBridge;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.CountrySelectActivity;
import cn.galvivo.ui.activity.EditIntroduceActivity;
import cn.galvivo.ui.activity.EditNickNameActivity;
import cn.galvivo.ui.activity.EditProfessionActivity;
import cn.galvivo.ui.activity.EditSignActivity;
import cn.galvivo.ui.activity.PhotoDisplayActivity;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.PhotoFactory;
import cn.galvivo.ui.view.RoundRectImageView;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.qqtheme.framework.widget.WheelView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the one click listener for every profile row and its value text. onClick dispatches by
 * view id, so a row and its text view lead to the same editor.
 */
public class UserInfoEditActivity extends BaseActivity implements View.OnClickListener {
    private TextView locationText;
    private TextView sexText;
    private TextView signText;
    private TextView birthdayText;
    private TextView nameText;
    private TextView fanText;
    private RoundRectImageView avatarView;

    /**
     * Relative cloud path of a freshly cropped avatar that has already been written under
     * AppConfig.rootDir. When it is non-empty, the next saveUserInfo uploads that file first and
     * sends the path as the icon. It is reset to null after every save attempt, whether or not the
     * save succeeded.
     */
    private String newIconPath;

    /**
     * Pending edits. An empty string means unchanged, and saveUserInfo then falls back to the
     * server's value. saveUserInfo does not clear these fields, so an edit made once is sent again
     * with every later save from this screen.
     */
    public String newName = "";
    public String newSignature = "";
    public String newLocation = "";
    public String newProfession = "";
    public String newPersonalProfile = "";
    /**
     * Below 1 means unchanged, because saveUserInfo uses this value only when it is greater than
     * zero.
     */
    public int newAgeZone = -1;
    public String newGender = "";
    public String newBirthday = "";

    /**
     * Read from the "user_id" extra, defaulting to 0. It is used as the request id for getUserInfo
     * and shown as the account id.
     */
    private int userId;
    /**
     * Null until the first successful load, and replaced on every reload. onClick returns early
     * while it is null, and the background save reads its fields as the fallback values.
     */
    private UserInfo userInfo;

    private TextView baseCompleteText;
    private TextView personCompleteText;
    /**
     * Copied from the server birthday only when its display string has text; otherwise they stay
     * 0. With 0, the range check in showBirthdayPicker falls back to preselecting 1970-01-01.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay;
    private View photoRow;
    private View nicknameRow;
    private View birthdayRow;
    private View sexRow;
    private View signRow;
    private View locationRow;
    private View fanRow;
    private View introduceRow;
    private View professionRow;
    /**
     * Rebuilt each time the tag screen is opened. onActivityResult handles request 4007 only when
     * this list is non-null, that is, after that screen was opened from here.
     */
    private ArrayList<String> selectedTagIds;
    private View addPhotoButton;
    private BaseRecyclerView photoRecycler;
    private UserPhotoAdapter photoAdapter;
    private Vibrator vibrator;

    /**
     * Backing list that photoAdapter holds directly. refreshPhotoList clears and refills this same
     * instance with at most four of userInfo.photos.
     */
    private ArrayList<Photo> photoList = new ArrayList<>();
    /**
     * When set, saveUserInfo takes the photo-upload branch instead of the profile update.
     * addPhotos or a 1620 result sets it, and onPostExecute clears it after every save.
     */
    private boolean photosChanged;
    private TextView personalProfileText;
    private TextView professionText;
    private View pendantRow;
    private RecyclerView pendantRecycler;
    private PendantAdapter pendantAdapter;
    private ImageView pendantImage;
    private TextView registrationTimeText;
    private TextView pendantText;

    /**
     * The user id travels under "user_id", which bindViews reads back. PushHelper decides how the
     * activity is launched.
     */
    public static void start(Context context, int userId) {
        Intent intent = new Intent(context, UserInfoEditActivity.class);
        intent.putExtra("user_id", userId);
        PushHelper.openInNewTask(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_edit);
        // bindViews must run before bindClickListeners, because initAdapters, called at its end,
        // uses photoAdapter, pendantAdapter and photoRecycler created in bindViews.
        bindViews();
        bindClickListeners();
        // Registered here and unregistered in onDestroy so BuyVipSuccessEvent reaches this screen
        // only while it exists. loadUserInfo runs last, so every view is bound before its callback
        // renders.
        EventBus.getDefault().register(this);
        loadUserInfo();
    }

    private void bindClickListeners() {
        avatarView.setOnClickListener(this);
        nameText.setOnClickListener(this);
        locationText.setOnClickListener(this);
        sexText.setOnClickListener(this);
        signText.setOnClickListener(this);
        fanText.setOnClickListener(this);
        birthdayText.setOnClickListener(this);
        photoRow.setOnClickListener(this);
        nicknameRow.setOnClickListener(this);
        birthdayRow.setOnClickListener(this);
        sexRow.setOnClickListener(this);
        signRow.setOnClickListener(this);
        locationRow.setOnClickListener(this);
        fanRow.setOnClickListener(this);
        introduceRow.setOnClickListener(this);
        professionRow.setOnClickListener(this);
        addPhotoButton.setOnClickListener(this);
        // Adapter listeners are set up after the click listeners and depend on the adapters
        // created in bindViews.
        initAdapters();
    }

    private void initAdapters() {
        // Gives a short 100 ms buzz when a photo drag starts.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // 照片拖动开始与结束回调
        ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(photoAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        // The touch helper is driven by the library's drag callback for photoAdapter and attached
        // to the horizontal photo list, so thumbnails can be reordered by dragging item_photo.
        itemTouchHelper.attachToRecyclerView(photoRecycler);
        photoAdapter.enableDragItem(itemTouchHelper, R.id.item_photo, true);
        // 拖拽事件监听
        photoAdapter.setOnItemDragListener(new OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
                vibrator.vibrate(100);
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                // Redraws the list, then sends the adapter's data in its new order to the server
                // off the main thread. The result of uploadPhotos is ignored here, and the screen
                // is not reloaded afterwards.
                photoAdapter.notifyDataSetChanged();
                new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... objects) {
                        ServerApi.uploadPhotos(photoAdapter.getData());
                        return null;
                    }
                }.execute();
            }
        });
        // 照片cell 点击回调 放大展示
        photoAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                // Only taps on the image open the full-screen viewer. It receives all of
                // userInfo.photos, not the four shown, together with the tapped position and the
                // delete option. The edited list comes back as request 1620.
                if (view.getId() == R.id.item_photo) {
                    // 放大展示
                    Intent intent = new Intent(UserInfoEditActivity.this, PhotoDisplayActivity.class);
                    intent.putExtra("photos", (ArrayList<Photo>) userInfo.photos);
                    intent.putExtra("position", position);
                    intent.putExtra("showDelete", true);
                    startActivityForResult(intent, 1620);
                }
            }
        });
        pendantAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Keeps at most one pendant selected and lets a second tap deselect it. With A
                // selected, tapping B sets B on, A off and selected_pendant to B; tapping B again
                // turns all off and sets selected_pendant to null. Every tap saves at once.
                if (EmptyCheckUtil.hasCollectionItems(userInfo.pendants)) {
                    for (int i = 0; i < userInfo.pendants.size(); i++) {
                        UserInfo.Pendants pendant = userInfo.pendants.get(i);
                        if (i == position) {
                            pendant.isSelect = !pendant.isSelect;
                            if (pendant.isSelect) {
                                userInfo.selected_pendant = pendant;
                            } else {
                                userInfo.selected_pendant = null;
                            }
                        } else {
                            pendant.isSelect = false;
                        }
                    }
                    pendantAdapter.notifyDataSetChanged();
                    saveUserInfo();
                }
            }
        });
    }

    /**
     * Draws each owned pendant with its server icon and name. The select mark is visible only when
     * isSelect is true.
     */
    private class PendantAdapter extends BaseQuickAdapter<UserInfo.Pendants, BaseViewHolder> {

        public PendantAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, UserInfo.Pendants pendants) {
            bindPendant(baseViewHolder, pendants);
        }

        protected void bindPendant(BaseViewHolder baseViewHolder, UserInfo.Pendants pendants) {
            if (pendants.isSelect) {
                baseViewHolder.setVisible(R.id.imageView_select, true);
            } else {
                baseViewHolder.setVisible(R.id.imageView_select, false);
            }
            ImageView imageView = (ImageView) baseViewHolder.getView(R.id.imageView);
            ImageLoader.loadImageFromServer(UserInfoEditActivity.this, pendants.icon, 0, imageView);
            baseViewHolder.setText(R.id.textView, pendants.name);
        }
    }

    /**
     * The header row shows the selected pendant's icon and description. With none selected, it
     * hides the image and clears the text.
     */
    private void updatePendantView() {
        if (userInfo.selected_pendant != null) {
            ImageLoader.loadImageFromServer(this, userInfo.selected_pendant.icon, 0, pendantImage);
            pendantImage.setVisibility(View.VISIBLE);
            pendantText.setText(userInfo.selected_pendant.desc);
        } else {
            pendantImage.setVisibility(View.GONE);
            pendantText.setText("");
        }
    }

    private void bindViews() {
        // Read before any view work because the account id text shows it at once.
        userId = getIntent().getIntExtra("user_id", 0);
        baseCompleteText = findViewById(R.id.tv_base_complate_count);
        personCompleteText = findViewById(R.id.tv_user_complate_count);

        TextView accountIdText = findViewById(R.id.tv_account_id);
        accountIdText.setText(userId + "");
        avatarView = findViewById(R.id.head_icon_view);
        birthdayText = findViewById(R.id.tv_user_birthday);
        fanText = findViewById(R.id.tv_user_fan);
        photoRecycler = findViewById(R.id.image_recycler);
        // Both lists scroll horizontally and leave a 12 dp gap to the right of each item.
        photoRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        photoRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.right = AppUtil.dp2px(12);
            }
        });

        nameText = findViewById(R.id.tv_user_name);
        locationText = findViewById(R.id.tv_user_location);
        sexText = findViewById(R.id.tv_user_sex);
        signText = findViewById(R.id.tv_user_sign);

        photoRow = findViewById(R.id.ll_user_photo);
        nicknameRow = findViewById(R.id.ll_nickname);
        birthdayRow = findViewById(R.id.ll_birthday);
        sexRow = findViewById(R.id.ll_sex);
        signRow = findViewById(R.id.ll_user_sign);
        locationRow = findViewById(R.id.ll_location);
        fanRow = findViewById(R.id.ll_fan);
        introduceRow = findViewById(R.id.ll_introduce);
        professionRow = findViewById(R.id.ll_profession);
        addPhotoButton = findViewById(R.id.iv_add_photo);
        personalProfileText = findViewById(R.id.tv_personal_profile);
        professionText = findViewById(R.id.tv_profession);
        pendantImage = (ImageView) findViewById(R.id.iv_pendant);
        registrationTimeText = (TextView) findViewById(R.id.tv_registration_time);

        pendantRow = findViewById(R.id.ll_pendant);
        pendantRecycler = (RecyclerView) findViewById(R.id.rl_pendant);
        pendantText = (TextView) findViewById(R.id.tv_pendant);
        pendantRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pendantRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.right = AppUtil.dp2px(12);
            }
        });


        // The adapter wraps photoList itself, so clearing or refilling photoList changes the
        // adapter's data directly.
        photoAdapter = new UserPhotoAdapter(photoList);
        photoRecycler.setAdapter(photoAdapter);
        photoAdapter.bindToRecyclerView(photoRecycler);

        pendantAdapter = new PendantAdapter(R.layout.item_pendant_view);
        pendantRecycler.setAdapter(pendantAdapter);
    }

    private void loadUserInfo() {
        // Asks for the profile with the id as a string plus the fixed arguments "v2" and "1". Only
        // a body carrying data replaces userInfo and redraws. An empty response or a network
        // failure leaves the screen unchanged, so any previously loaded data stays visible.
        Call<BaseResponse<UserInfo>> call = RetrofitManager.getInstance().getApi().getUserInfo(userId + "", "v2", "1");
        call.enqueue(new Callback<BaseResponse<UserInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserInfo>> call, Response<BaseResponse<UserInfo>> response) {
                if (null != response.body() && null != response.body().data) {
                    userInfo = response.body().data;
                    renderUserInfo();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<UserInfo>> call, Throwable t) {

            }
        });
    }

    /**
     * Redraws every row from userInfo. Each text row uses grey regular text when it has a value
     * and a dark bold prompt when blank. It runs after each load and after each successful save.
     */
    private void renderUserInfo() {
        // 照片
        refreshPhotoList();
        // 头像
        if (EmptyCheckUtil.isBlankText(userInfo.icon)) {
            avatarView.setImageResource(R.mipmap.mine_unlogin);
        } else {
            // An icon that starts with "http" is used as is. A relative path such as
            // "users/ab12/x" is prefixed with the user root dir. Glide shows mine_unlogin if
            // loading fails.
            String iconUrl = userInfo.icon.startsWith("http") ? userInfo.icon : AppConfig.getUserRootDir() + userInfo.icon;
            Glide.with(activity).load(iconUrl).asBitmap().error(R.mipmap.mine_unlogin).into(
                    new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> cVar) {
                            avatarView.setImageBitmap(bitmap);
                        }
                    });
        }
        // 挂件
        updatePendantView();
        // 已持有挂件
        if (EmptyCheckUtil.hasCollectionItems(userInfo.pendants)) {
            pendantRow.setVisibility(View.VISIBLE);
            if (userInfo.selected_pendant != null) {
                for (UserInfo.Pendants pendant : userInfo.pendants) {
                    pendant.isSelect = userInfo.selected_pendant.id.equals(pendant.id);
                }
            }
            if (pendantAdapter != null) {
                pendantAdapter.setNewData(userInfo.pendants);
            }
        } else {
            pendantRow.setVisibility(View.GONE);
        }

        // 昵称
        if (EmptyCheckUtil.hasText(userInfo.name)) {
            nameText.setText(userInfo.name);
        }

        // 性别
        if (userInfo.gender.equals("male") || userInfo.gender.equals("female")) {
            sexText.setText(userInfo.gender.equals("male") ? "男" : "女");
            sexText.setTextColor(Color.parseColor("#FF898F9B"));
            sexText.getPaint().setFakeBoldText(false);
        } else {
            sexText.setTextColor(Color.parseColor("#FF1A1A1C"));
            sexText.setText("请选择你的性别！");
            sexText.getPaint().setFakeBoldText(true);
        }
        // 生日
        if (null != userInfo.birthday && EmptyCheckUtil.hasText(userInfo.birthday.s)) {
            birthdayText.setText(userInfo.birthday.s);
            this.birthdayText.setTextColor(Color.parseColor("#FF898F9B"));
            this.birthdayText.getPaint().setFakeBoldText(false);
            this.birthYear = userInfo.birthday.y;
            this.birthMonth = userInfo.birthday.m;
            this.birthDay = userInfo.birthday.d;
        } else {
            this.birthdayText.setTextColor(Color.parseColor("#FF1A1A1C"));
            this.birthdayText.setText("你的生日是哪天？");
            this.birthdayText.getPaint().setFakeBoldText(true);
        }
        // 签名
        if (EmptyCheckUtil.hasText(userInfo.signature)) {
            signText.setTextColor(Color.parseColor("#FF898F9B"));
            signText.setText(userInfo.signature);
            signText.getPaint().setFakeBoldText(false);
        } else {
            signText.setTextColor(Color.parseColor("#FF1A1A1C"));
            signText.setText("展现你的个性吧！");
            signText.getPaint().setFakeBoldText(true);
        }

        // Completion counter written as done/total, e.g. 3 of 5 base fields gives "3/5".
        baseCompleteText.setText(userInfo.base_complete_count + "/" + userInfo.base_total_count);

        // 城市
        if (EmptyCheckUtil.hasText(userInfo.location)) {
            locationText.setTextColor(Color.parseColor("#FF898F9B"));
            locationText.setText(userInfo.location);
            locationText.getPaint().setFakeBoldText(false);
        } else {
            locationText.setTextColor(Color.parseColor("#FF1A1A1C"));
            locationText.setText("你在哪里？");
            locationText.getPaint().setFakeBoldText(true);
        }
        //所属职业
        if (EmptyCheckUtil.hasText(userInfo.profession)) {
            this.professionText.setTextColor(Color.parseColor("#FF898F9B"));
            this.professionText.setText(userInfo.profession);
            this.professionText.getPaint().setFakeBoldText(false);
        } else {
            this.professionText.setTextColor(Color.parseColor("#FF1A1A1C"));
            this.professionText.setText("你从事什么职业？");
            this.professionText.getPaint().setFakeBoldText(true);
        }

        //个人简介
        if (EmptyCheckUtil.hasText(userInfo.personal_profile)) {
            personalProfileText.setTextColor(Color.parseColor("#FF898F9B"));
            personalProfileText.setText(userInfo.personal_profile);
            personalProfileText.getPaint().setFakeBoldText(false);
        } else {
            personalProfileText.setTextColor(Color.parseColor("#FF1A1A1C"));
            personalProfileText.setText("想让更多人认识你吗？");
            personalProfileText.getPaint().setFakeBoldText(true);
        }

        // 爱好
        if (EmptyCheckUtil.hasCollectionItems(userInfo.tags_v2)) {
            // Joins the named tags with a full-width comma. Tags whose name is blank are skipped.
            StringBuilder fanStr = new StringBuilder();
            for (int i = 0; i < userInfo.tags_v2.size(); i++) {
                UserInfo.UserTagV2 tag = userInfo.tags_v2.get(i);
                if (EmptyCheckUtil.hasText(tag.name)) {
                    fanStr.append(tag.name);
                    fanStr.append("，");
                }
            }
            // Drops the trailing separator: "a，b，" becomes "a，b". If no tag has a name, the text
            // stays empty, still with the regular grey styling.
            if (fanStr.toString().contains("，")) {
                fanStr = new StringBuilder(fanStr.substring(0, fanStr.length() - 1));
            }
            fanText.setTextColor(Color.parseColor("#FF898F9B"));
            fanText.setText(fanStr.toString());
            fanText.getPaint().setFakeBoldText(false);
        } else {
            fanText.setTextColor(Color.parseColor("#FF1A1A1C"));
            fanText.setText("你有哪些兴趣？");
            fanText.getPaint().setFakeBoldText(true);
        }

        personCompleteText.setText(userInfo.person_complete_count + "/" + userInfo.person_total_count);
        registrationTimeText.setText(userInfo.registration_time);
    }

    private void refreshPhotoList() {
        photoList.clear();
        // Shows at most the first four server photos. For example, 6 photos give a sublist of
        // indices 0 to 3.
        List<Photo> photos = userInfo.photos.size() <= 4 ? userInfo.photos : userInfo.photos.subList(0, 4);
        photoList.addAll(photos);
        // The add button hides once four photos are shown. Three or fewer keep it visible, so a
        // user with 3 photos can add a fourth.
        if (photoList.size() > 3) {
            addPhotoButton.setVisibility(View.GONE);
        } else {
            addPhotoButton.setVisibility(View.VISIBLE);
        }
        if (photoAdapter != null) {
            photoAdapter.setNewData(photoList);
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores every tap until loadUserInfo has produced data, since each editor reads from
        // userInfo.
        if (this.userInfo == null) {
            return;
        }
        switch (v.getId()) {
            // The photo row and the avatar both open the avatar crop, which replaces the icon
            // rather than adding a gallery photo.
            case R.id.ll_user_photo:
            case R.id.head_icon_view:
                openAvatarCrop();
                break;
            case R.id.iv_add_photo:
                openSquarePhotoCrop();
                break;
            case R.id.ll_nickname:
            case R.id.tv_user_name:
                Intent intent = new Intent(this, EditNickNameActivity.class);
                intent.putExtra("name", this.userInfo.name);
                startActivityForResult(intent, 4012);
                break;
            case R.id.ll_sex:
            case R.id.tv_user_sex:
                showGenderPicker();
                break;
            case R.id.ll_birthday:
            case R.id.tv_user_birthday:
                showBirthdayPicker();
                break;
            case R.id.ll_user_sign:
            case R.id.tv_user_sign:
                // A default signature is not passed, so the editor opens empty. A user-written one
                // is passed for editing. The result comes back as 4013.
                if (this.userInfo.is_default_signature) {
                    intent = new Intent(this, EditSignActivity.class);
                } else {
                    intent = new Intent(this, EditSignActivity.class);
                    intent.putExtra("signature", this.userInfo.signature);
                }
                startActivityForResult(intent, 4013);
                break;
            case R.id.ll_location:
            case R.id.tv_user_location:
                intent = new Intent(this, CountrySelectActivity.class);
                startActivityForResult(intent, 1618);
                break;
            case R.id.ll_fan:
            case R.id.tv_user_fan:
                // Current tag ids are sent as "select_list" so the tag screen can preselect them.
                // The chosen ids come back as 4007.
                this.selectedTagIds = new ArrayList();
                Intent hobbyIntent = new Intent(this, UserTagsActivity.class);
                if (EmptyCheckUtil.hasCollectionItems(this.userInfo.tags_v2)) {
                    for (UserInfo.UserTagV2 tag : this.userInfo.tags_v2) {
                        this.selectedTagIds.add(tag.id);
                    }
                }
                hobbyIntent.putStringArrayListExtra("select_list", this.selectedTagIds);
                startActivityForResult(hobbyIntent, 4007);
                break;
            case R.id.tv_vip_info:
            case R.id.tv_vip:

                // Reports the VIP click with the user's vip value, then opens the VIP center. A
                // JSONException skips both the report and the screen.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("vip", userInfo.vip);
                    ColorvEvent.report(100700, ColorvEvent.EVENT_SER_BUY_VIP.values().length, ColorvEvent.EVENT_SER_BUY_VIP.click_vip.ordinal(), jsonObject);
                    VipCenterActivity.start(this, "detail_user");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ll_introduce:
                intent = new Intent(this, EditIntroduceActivity.class);
                intent.putExtra("personal_profile", userInfo.personal_profile);
                startActivityForResult(intent, 4019);
                break;
            case R.id.ll_profession:
                intent = new Intent(this, EditProfessionActivity.class);
                intent.putExtra("profession", userInfo.profession);
                startActivityForResult(intent, 4020);
                break;
            default:
                break;
        }
    }

    /**
     * Offers 男 and 女 in a wheel with a custom header. The selection is read from the picker when
     * confirm is tapped. Any item other than 女 saves "male", and the save starts right after the
     * dialog closes.
     */
    public void showGenderPicker() {

        final View wheelViewHead = View.inflate(this, R.layout.birthday_picker_header, null);
        wheelViewHead.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(50)));
        final cn.qqtheme.framework.picker.OptionPicker picker = new cn.qqtheme.framework.picker.OptionPicker(this, new String[]{"男", "女"});
        TextView cancleText = (TextView) wheelViewHead.findViewById(R.id.tv_cancle);
        TextView confirmText = (TextView) wheelViewHead.findViewById(R.id.tv_confirm);
        picker.setHeaderView(wheelViewHead);
        cancleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.dismiss();
            }
        });
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("女".equals(picker.getSelectedItem())) {
                    UserInfoEditActivity.this.newGender = "female";
                } else {
                    UserInfoEditActivity.this.newGender = "male";
                }
                picker.dismiss();
                saveUserInfo();
            }
        });
        picker.setCycleDisable(true);
        picker.setWeightWidth(0.0f);
        // Preselects from the displayed text, so a prompt such as "请选择你的性别！" preselects 男.
        if ("女".contentEquals(this.sexText.getText())) {
            picker.setSelectedIndex(1);
        } else {
            picker.setSelectedIndex(0);
        }
        picker.setCanceledOnTouchOutside(true);
        WheelView.DividerConfig dividerConfig = new WheelView.DividerConfig();
        dividerConfig.setColor(Color.parseColor("#f2f2f2"));
        dividerConfig.setAlpha(255);
        dividerConfig.setRatio(0.0f);
        picker.setDividerConfig(dividerConfig);
        picker.setTopLineVisible(true);
        picker.setTopLineColor(Color.WHITE);
        picker.setTopLineHeight(1);
        picker.setOffset(2);
        picker.setLineSpaceMultiplier(3.0f);
        picker.setBackgroundColor(Color.WHITE);
        picker.setTextColor(Color.parseColor("#333333"));
        picker.setTextSize(20);
        picker.setOnOptionPickListener(new cn.qqtheme.framework.picker.OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(int index, String item) {
            }
        });
        picker.show();
    }

    /**
     * Date wheel limited to the range from 1900-01-01 to today. Confirming stores the chosen date
     * in newBirthday and saves it.
     */
    private void showBirthdayPicker() {

        final View wheelViewHead = View.inflate(this, R.layout.birthday_picker_header, null);
        wheelViewHead.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(50)));
        final BirthdayPickerView picker = new BirthdayPickerView(this);
        TextView cancleText = (TextView) wheelViewHead.findViewById(R.id.tv_cancle);
        TextView confirmText = (TextView) wheelViewHead.findViewById(R.id.tv_confirm);
        picker.setHeaderView(wheelViewHead);
        cancleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.dismiss();
            }
        });
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins year, month and day with "-" as the birthday sent to the server. It is
                // stored before saveUserInfo reads it.
                UserInfoEditActivity.this.newBirthday = picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay();
                saveUserInfo();
                picker.dismiss();
            }
        });
        picker.setCanceledOnTouchOutside(true);
        picker.setTopLineVisible(true);
        picker.setTopLineColor(Color.WHITE);
        picker.setTopLineHeight(1);
        picker.setOffset(2);
        picker.setLineSpaceMultiplier(3.0f);
        cn.galvivo.modules.main.ui.views.WheelView.WheelViewStyle dividerConfig = new cn.galvivo.modules.main.ui.views.WheelView.WheelViewStyle();
        dividerConfig.setColor(Color.parseColor("#f2f2f2"));
        dividerConfig.setAlpha(255);
        dividerConfig.setRatio(0.0f);
        picker.setDividerConfig(dividerConfig);
        picker.setBackgroundColor(Color.WHITE);
        picker.setTextColor(Color.parseColor("#333333"));
        picker.setTextSize(20);
        // MONTH is zero-based (hence +1), so the picker ends at today and starts at 1900-01-01.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        picker.setLabel("", "", "");
        picker.setRangeEnd(year, month, day);
        picker.setRangeStart(1900, 1, 1);
        // Out-of-range or unset values fall back to 1970-01-01. With birthYear 0 (never loaded),
        // the default is used; with 1995, 6, 15, that date is preselected.
        if (this.birthYear <= 1899 || this.birthYear >= 2050 || this.birthMonth <= 0 || this.birthMonth >= 13 || this.birthDay <= 0 || this.birthDay >= 32) {
            picker.setSelectedItem(1970, 1, 1);
        } else {
            picker.setSelectedItem(this.birthYear, this.birthMonth, this.birthDay);
        }
        picker.setCycleDisable(false);
        picker.setDatePickerListener(new BirthdayPickerView.DatePickerListener() {
            @Override
            public void onYearSelected(int index, String item) {
                // Each wheel change rewrites the title with the other two current values, so the
                // header always shows the full date.
                picker.setTitleText(item + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay());
            }

            @Override
            public void onMonthSelected(int index, String item) {
                picker.setTitleText(picker.getSelectedYear() + "-" + item + "-" + picker.getSelectedDay());
            }

            @Override
            public void onDaySelected(int index, String item) {
                picker.setTitleText(picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + item);
            }
        });
        picker.show();
    }

    // 打开裁图页 添加照片
    private void openSquarePhotoCrop() {
        // A fresh UUID identifies this crop session. ActivityDispatchManager routes the crop
        // screen's result back to the listener registered under the same code.
        final String actCode = AppUtil.getUUID();
        Intent photoCropIntent = new Intent(this, UserPhotoCropActivity.class);
        photoCropIntent.putExtra(BaseActivity.actCodeExtra, actCode);
        photoCropIntent.putExtra("isSquare", true);
        // Gallery photos are cropped square at 900 by 900. The avatar crop passes no size.
        photoCropIntent.putExtra("photowidth", 900);
        photoCropIntent.putExtra("photoheight", 900);
        startActivity(photoCropIntent);
        ActivityDispatchManager.INS.setDispatchListener(actCode, new ActivityDispatchManager.DispatchListener() {

            @Override
            public void onDone(BaseActivity act, Object obj) {
                // Closes the crop screen and writes the bitmap at quality 80 to rootDir +
                // "users/<first four chars of one UUID>/<another UUID>". Only when that write
                // succeeds does addPhotos run, and its callback then triggers the save.
                act.finish();
                Bitmap bmp = (Bitmap) obj;
                String iconcloudPath = "users/" + AppUtil.getUUID().substring(0, 4) + "/" + AppUtil.getUUID();
                if (ImageUtil.INS.saveBitmapToFile(bmp, AppConfig.rootDir + iconcloudPath, 80)) {
                    ArrayList<String> photoPaths = new ArrayList<>();
                    photoPaths.add(AppConfig.rootDir + iconcloudPath);
                    addPhotos(photoPaths, new ResultCallback() {
                        @Override
                        public void onResult(Object... objects) {
                            saveUserInfo();
                        }
                    });
                }
            }

            @Override
            public void onBack(BaseActivity act) {
                // Backing out only closes the crop screen; nothing is stored or saved.
                act.finish();

            }
        });
    }

    // 打开裁图页 直接修改头像
    private void openAvatarCrop() {
        final String actCode = AppUtil.getUUID();
        Intent photoCropIntent = new Intent(this, UserPhotoCropActivity.class);
        photoCropIntent.putExtra(BaseActivity.actCodeExtra, actCode);
        photoCropIntent.putExtra("isSquare", true);
        startActivity(photoCropIntent);
        ActivityDispatchManager.INS.setDispatchListener(actCode, new ActivityDispatchManager.DispatchListener() {

            @Override
            public void onDone(BaseActivity act, Object obj) {
                act.finish();
                Bitmap bmp = (Bitmap) obj;
                // The new path is kept in newIconPath for saveUserInfo to upload. saveUserInfo is
                // called only when the local file write succeeds.
                newIconPath = "users/" + AppUtil.getUUID().substring(0, 4) + "/" + AppUtil.getUUID();
                if (ImageUtil.INS.saveBitmapToFile(bmp, AppConfig.rootDir + newIconPath, 80)) {
                    saveUserInfo();
                }
            }

            @Override
            public void onBack(BaseActivity act) {
                act.finish();
            }
        });
    }

    /**
     * Sends either the photo changes or a merged profile update, never both in one run. The
     * progress dialog and the current User are obtained when the task object is built on the
     * calling thread, before the background work starts.
     */
    private void saveUserInfo() {
        new AsyncTask<String, Void, Boolean>() {

            Dialog dialog = AppUtil.showProgressDialog(UserInfoEditActivity.this, getString(R.string.loading_data));
            User user = ServerApi.getCurrentUser();
            UserInfo userInfoReq;

            @Override
            protected Boolean doInBackground(String... params) {

                // The photo branch returns before userInfoReq is built. onPostExecute uses that
                // null to skip copying profile fields, so name and avatar edits wait for a later
                // save.
                if (photosChanged) {
                    return uploadPendingPhotos();
                }

                userInfoReq = new UserInfo();
                // 新选择的头像，先上传
                if (EmptyCheckUtil.hasText(newIconPath)) {
                    if (CloudAdapter.INSTANCE.writeFile(newIconPath)) {
                        userInfoReq.icon = newIconPath;
                    } else {
                        return false;
                    }
                } else {
                    userInfoReq.icon = userInfo.icon;
                }

                // 昵称，如果有做修改，则使用修改的
                userInfoReq.name = EmptyCheckUtil.hasText(newName) ? newName : userInfo.name;

                // 用户签名，如果有做修改，则使用修改的
                userInfoReq.signature = EmptyCheckUtil.hasText(newSignature) ? newSignature : userInfo.signature;

                // 用户所在地，如果有做修改，则使用修改的
                userInfoReq.location = EmptyCheckUtil.hasText(newLocation) ? newLocation : userInfo.location;

                // age_zone has no text test. Only a positive new value replaces the loaded one, so
                // the default -1 keeps it.
                userInfoReq.age_zone = newAgeZone > 0 ? newAgeZone : userInfo.age_zone;
                userInfoReq.gender = EmptyCheckUtil.hasText(newGender) ? newGender : userInfo.gender;
                userInfoReq.user_birthday = EmptyCheckUtil.hasText(newBirthday) ? newBirthday : userInfo.user_birthday;

                userInfoReq.personal_profile = EmptyCheckUtil.hasText(newPersonalProfile) ? newPersonalProfile : userInfo.personal_profile;
                userInfoReq.profession = EmptyCheckUtil.hasText(newProfession) ? newProfession : userInfo.profession;
                //挂件
                userInfoReq.selected_pendant = userInfo.selected_pendant;

                // The boolean result drives onPostExecute. A response that reports no success
                // leaves the screen as it was.
                BaseResponse baseResponse = ServerApi.updateUserProfile(user, userInfoReq);
                return baseResponse.getSuccess();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                AppUtil.safeDismiss(dialog);
                // Copies what was sent into userInfo so renderUserInfo shows it before the reload
                // returns.
                if (success) {
                    // The photo branch replaces the whole photo list with the list that was
                    // uploaded.
                    if (photosChanged) {
                        userInfo.photos = photos;
                    }

                    if (userInfoReq != null) {
                        userInfo.icon = userInfoReq.icon;
                        userInfo.name = userInfoReq.name;
                        // The signature is copied only when it was edited, and then it is no
                        // longer marked as default, so the next signature edit passes the text
                        // along.
                        if (EmptyCheckUtil.hasText(newSignature)) {
                            userInfo.signature = newSignature;
                            userInfo.is_default_signature = false;
                        }
                        userInfo.age_zone = userInfoReq.age_zone;
                        userInfo.location = userInfoReq.location;
                        userInfo.gender = userInfoReq.gender;
                        userInfo.user_birthday = userInfoReq.user_birthday;
                    }

                    renderUserInfo();
                    // Mirrors name, icon and an edited signature into the local User record, which
                    // UserDao persists next.
                    if (userInfoReq != null) {
                        user.setName(userInfoReq.name);
                        if (EmptyCheckUtil.hasText(newSignature)) {
                            user.setSign(newSignature);
                        }
                        user.setIcon(userInfoReq.icon);
                    }

                    // Saves the local user, reloads from the server, notifies other screens
                    // through EditUserInfoEvent and marks the result OK for the caller.
                    UserDao.getInstance().update(user);
                    loadUserInfo();
                    EventBus.getDefault().post(new EditUserInfoEvent(""));
                    UserInfoEditActivity.this.setResult(RESULT_OK);
                }
                // Runs after success and failure alike, so a failed photo or avatar upload is not
                // retried until the user acts again.
                photosChanged = false;
                newIconPath = null;
            }
        }.execute();
    }

    /**
     * pendingPhotos holds new photos whose files still need uploading. photos is the complete list
     * to send and, after a successful save, becomes userInfo.photos.
     */
    private List<Photo> pendingPhotos;
    public List<Photo> photos;

    /**
     * Uploads the photo file and then the logo file for each pending photo. Because of &&, a
     * failed photo file skips its logo. The first failure returns false and leaves pendingPhotos
     * in place. Otherwise the list is cleared and the full photos list is sent.
     */
    private boolean uploadPendingPhotos() {
        if (EmptyCheckUtil.hasCollectionItems(pendingPhotos)) {
            for (Photo photo : pendingPhotos) {
                boolean success = CloudAdapter.INSTANCE.writeFile(photo.getPhotoPath()) && CloudAdapter.INSTANCE.writeFile(photo.getLogoPath());
                if (!success) {
                    return false;
                }
            }
        }
        pendingPhotos = null;
        return ServerApi.uploadPhotos(photos);
    }


    /**
     * Replaces the user's tags with the given ids. State 200 reloads the profile; any other state
     * shows the server's message when it has one. Network failures are silent.
     */
    private void updateTags(List<String> tag_ids) {
        EditTagBody editTagBody = new EditTagBody();
        editTagBody.tag_ids = tag_ids;
        Call<BaseResponse<UserTagsEditInfo>> call = RetrofitManager.getInstance().getApi().updateUserTags(editTagBody);
        call.enqueue(new Callback<BaseResponse<UserTagsEditInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserTagsEditInfo>> call, Response<BaseResponse<UserTagsEditInfo>> response) {
                if (null != response && null != response.body()) {
                    if (response.body().state == 200) {
                        loadUserInfo();
                    } else {
                        if (EmptyCheckUtil.hasText(response.body().msg)) {
                            ToastUtil.showToast(UserInfoEditActivity.this, response.body().msg);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<UserTagsEditInfo>> call, Throwable t) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results that carry data are handled. Empty text results are ignored, so the
        // field stays as it was and no save runs.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 4012) {
                String name = data.getStringExtra("name");
                if (EmptyCheckUtil.hasText(name)) {
                    this.newName = name;
                    this.saveUserInfo();
                }
            } else if (requestCode == 1618) {
                String location = data.getStringExtra("select");
                if (EmptyCheckUtil.hasText(location)) {
                    this.newLocation = location;
                    this.saveUserInfo();
                }
            } else if (requestCode == 4013) {
                String signature = data.getStringExtra("signature");
                if (EmptyCheckUtil.hasText(signature)) {
                    this.newSignature = signature;
                    this.saveUserInfo();
                }
            } else if (requestCode == 4007) {
                // The chosen ids arrive under "tags" and go straight to updateTags rather than
                // through saveUserInfo.
                if (this.selectedTagIds != null) {
                    ArrayList<String> selectTagList = (ArrayList<String>) data.getSerializableExtra("tags");
                    updateTags(selectTagList);
                }
            } else if (requestCode == 1620) {
                // The viewer returns the edited list, for example after a delete. It becomes
                // photos and is saved through the photo branch.
                if (data.getSerializableExtra("photos") != null) {
                    photos = (ArrayList<Photo>) data.getSerializableExtra("photos");
                    this.photosChanged = true;
                    saveUserInfo();
                }
            } else if (requestCode == 4019) {
                //PersonalProfile
                String personal_profile = data.getStringExtra("text");
                if (EmptyCheckUtil.hasText(personal_profile)) {
                    this.newPersonalProfile = personal_profile;
                    this.saveUserInfo();
                }
            } else if (requestCode == 4020) {
                String profession = data.getStringExtra("text");
                if (EmptyCheckUtil.hasText(profession)) {
                    this.newProfession = profession;
                    this.saveUserInfo();
                }
            }
        }
    }

    /**
     * Shows each photo's thumbnail from its logo path. The child click registered on item_photo is
     * what the listener set in initAdapters receives.
     */
    public class UserPhotoAdapter extends BaseItemDraggableAdapter<Photo, BaseViewHolder> {

        public UserPhotoAdapter(ArrayList<Photo> data) {
            super(R.layout.item_user_photo, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Photo item) {
            bindPhoto(helper, item);
        }

        protected void bindPhoto(BaseViewHolder helper, Photo item) {
            ImageView imageView = helper.getView(R.id.item_photo);
            ImageLoader.loadImageFromServer(UserInfoEditActivity.this, item.getLogoPath(), 0, imageView);
            helper.addOnClickListener(R.id.item_photo);
        }
    }

    /**
     * Turns local file paths into Photo objects on a worker thread, queues them for upload and
     * builds the full photos list. The callback then runs on the main thread.
     */
    private void addPhotos(ArrayList<String> photoPaths, final ResultCallback callback) {
        final Dialog dialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.cl));
        // pendingPhotos is reset on the calling thread before the worker starts, so only photos
        // from this call are uploaded.
        pendingPhotos = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String path : photoPaths) {
                    Photo photo = PhotoFactory.getOrCreatePhoto(path);
                    // Paths that produce no Photo are skipped without setting photosChanged. If
                    // none succeed, the callback's save takes the profile branch instead.
                    if (photo == null) {
                        continue;
                    }

                    photosChanged = true;
                    // copy一份，用于上传
                    if (pendingPhotos != null) {
                        pendingPhotos.add(photo);
                    }

                    // photos becomes a copy of userInfo.photos plus the new photo.
                    // openSquarePhotoCrop passes a single path, so the result is the existing list
                    // with one photo added.
                    photos = new ArrayList<>();
                    for (int i = 0; i < userInfo.photos.size(); i++) {
                        photos.add(userInfo.photos.get(i));
                    }
                    photos.add(photo);
                }
                // Posts the callback and the dialog dismissal to the main thread, because the
                // callback starts saveUserInfo, which shows a dialog and runs an AsyncTask.
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult();
                        AppUtil.safeDismiss(dialog);
                    }
                });
            }
        }).start();
    }

    /**
     * Refetches the profile on the main thread after a VIP purchase so the screen shows the
     * updated data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        loadUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reloads the topic bridge when the screen closes, then drops the EventBus registration
        // made in onCreate.
        TopicRnBridge.getInstance().reload();
        EventBus.getDefault().unregister(this);
    }
}
