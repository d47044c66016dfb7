/*
 * Shows one user's profile (avatar, photo strip, name, gender, birthday, location, signature and
 * interest tags) and lets the viewer edit it only when they are logged in as that same user.
 * onCreate wires the views, and only for the owner attaches click listeners; loadUserInfo fetches
 * the profile and bindUserInfo renders it together with four completeness counters. Edits arrive
 * from pickers, a crop screen or child activities through onActivityResult and are parked in the
 * pending* fields. saveProfile then uploads files and posts either the photo list or the profile
 * in an AsyncTask, updates the local user record, re-renders, reloads from the server and
 * broadcasts EditUserInfoEvent. Interest tags take a separate path through updateTags, which just
 * reloads on success.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.CountrySelectActivity;
import cn.galvivo.ui.activity.EditNickNameActivity;
import cn.galvivo.ui.activity.EditSignActivity;
import cn.galvivo.ui.activity.PhotoDisplayActivity;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.PhotoFactory;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.qqtheme.framework.widget.WheelView;

import java.net.HttpURLConnection;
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
 * Owner-or-visitor profile screen; isSelf, decided once in onCreate, controls whether any field
 * reacts to taps.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout photoLayout;
    private LinearLayout nicknameLayout;
    private LinearLayout sexLayout;
    private LinearLayout birthdayLayout;
    private LinearLayout signLayout;
    private LinearLayout locationLayout;
    private LinearLayout fanLayout;
    private LinearLayout photosLayout;

    private TextView photoCountView;
    private TextView baseCountView;
    private TextView userCountView;
    private TextView fanCountView;
    //用户id
    private TextView accountIdView;
    private TextView photoDesc;
    private HeadIconView headIconView;
    private TextView setIconText;
    private ImageView addImageView;

    private BaseRecyclerView<Photo, UserPhotoListener.PhotoViewHolder> imageRecycler;
    /**
     * Rebuilt each time the tag editor is opened from this screen; onActivityResult only accepts a
     * tag result (4007) while this list is non-null.
     */
    private ArrayList<String> selectedTagIds;
    // 名字
    private TextView nameView;
    //性别
    private TextView sexView;
    //生日
    private TextView birthdayView;
    //个性签名
    private TextView signView;
    //来自
    private TextView locationView;
    //兴趣
    private TextView fanView;

    /**
     * Path relative to AppConfig.rootDir of a freshly cropped avatar; it is uploaded and sent as
     * the new icon on the next save, then cleared in onSaveResult whether or not the save
     * succeeded.
     */
    private String pendingIconPath;
    /**
     * New photos whose image files still have to be written to the cloud; filled by uploadPhotos
     * and set back to null by savePhotos once every file is written.
     */
    private List<Photo> pendingPhotos;
    /**
     * Complete photo list to send to the server; on a successful photo save it replaces
     * userInfo.photos.
     */
    public List<Photo> pendingPhotoList;
    /**
     * Switches saveProfile from the profile branch to the photo branch; onSaveResult always resets
     * it to false.
     */
    private boolean photosChanged;

    /**
     * Profile being shown; 0 when the intent carries no "user_id" extra.
     */
    private int userId;
    /**
     * Null until the first successful load; onClick ignores all taps while it is null.
     */
    private UserInfo userInfo;
    //是否本人
    private boolean isSelf;

    //生日
    private int birthYear;
    private int birthMonth;
    private int birthDay;

    //待定属性
    public int pendingAgeZone = -1;
    public String pendingName;
    public String pendingSignature;
    public String pendingLocation;
    public String pendingGender;
    public String pendingBirthday;


    /**
     * Puts the id under "user_id" and hands the intent to PushHelper.openInNewTask instead of
     * starting it directly.
     */
    public static void start(Context context, int userId) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("user_id", userId);
        PushHelper.openInNewTask(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        // A missing extra gives 0, and with 0 the account id label below is left untouched.
        userId = getIntent().getIntExtra("user_id", 0);

        photoCountView = findViewById(R.id.tv_photo_complate_count);
        baseCountView = findViewById(R.id.tv_base_complate_count);
        userCountView = findViewById(R.id.tv_user_complate_count);
        fanCountView = findViewById(R.id.tv_user_fan_count);
        accountIdView = findViewById(R.id.tv_account_id);
        photosLayout = findViewById(R.id.ll_user_photos);
        photoDesc = findViewById(R.id.tv_photo_desc);

        if (userId != 0) {
            accountIdView.setText(userId + "");
        }

        headIconView = findViewById(R.id.head_icon_view);
        setIconText = findViewById(R.id.tv_set_icon);
        addImageView = findViewById(R.id.add_img);
        addImageView.setOnClickListener(this);
        birthdayView = findViewById(R.id.tv_user_birthday);
        fanView = findViewById(R.id.tv_user_fan);
        // Cast is needed to recover the generic item and holder types; its items are supplied
        // later by bindPhotos.
        imageRecycler = (BaseRecyclerView<Photo, UserPhotoListener.PhotoViewHolder>) findViewById(R.id.image_recycler);
        // Horizontal strip; bindPhotos limits it to at most four photos.
        imageRecycler.setLayoutManager(new MyLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // UserPhotoListener is attached for every viewer, so visitors can still open photos, but
        // without the delete option.
        imageRecycler.setUnifyListener(new UserPhotoListener());
        nameView = findViewById(R.id.tv_user_name);
        locationView = findViewById(R.id.tv_user_location);
        sexView = findViewById(R.id.tv_user_sex);
        signView = findViewById(R.id.tv_user_sign);

        photoLayout = findViewById(R.id.ll_user_photo);
        nicknameLayout = findViewById(R.id.ll_nickname);
        birthdayLayout = findViewById(R.id.ll_birthday);
        sexLayout = findViewById(R.id.ll_sex);
        signLayout = findViewById(R.id.ll_user_sign);
        locationLayout = findViewById(R.id.ll_location);
        fanLayout = findViewById(R.id.ll_fan);

        // Only the owner gets listeners on the rows and values; for anyone else the rows stay
        // inert and the trailing drawables (edit hints) are removed.
        if (ServerApi.isLoggedIn() && userId == ApiClient.getCurrentUserId()) {
            isSelf = true;

            headIconView.setOnClickListener(this);
            setIconText.setVisibility(View.VISIBLE);
            nameView.setOnClickListener(this);
            locationView.setOnClickListener(this);
            sexView.setOnClickListener(this);
            signView.setOnClickListener(this);
            fanView.setOnClickListener(this);
            birthdayView.setOnClickListener(this);
            photoLayout.setOnClickListener(this);
            nicknameLayout.setOnClickListener(this);
            birthdayLayout.setOnClickListener(this);
            sexLayout.setOnClickListener(this);
            signLayout.setOnClickListener(this);
            locationLayout.setOnClickListener(this);
            fanLayout.setOnClickListener(this);

            addImageView.setVisibility(View.VISIBLE);
            photoDesc.setVisibility(View.GONE);
        } else {
            nameView.setCompoundDrawables(null, null, null, null);
            sexView.setCompoundDrawables(null, null, null, null);
            birthdayView.setCompoundDrawables(null, null, null, null);
            signView.setCompoundDrawables(null, null, null, null);
            locationView.setCompoundDrawables(null, null, null, null);
            fanView.setCompoundDrawables(null, null, null, null);

            setIconText.setVisibility(View.GONE);
            addImageView.setVisibility(View.GONE);
            photoDesc.setVisibility(View.GONE);
        }

        // Registered before the first load so a VIP purchase event can trigger a reload; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        loadUserInfo();
    }

    private void loadUserInfo() {

        // The id is sent as a string with the fixed arguments "v2" and "1"; Retrofit on Android
        // runs enqueue callbacks on the main thread, so the views can be touched directly.
        Call<BaseResponse<UserInfo>> call = RetrofitManager.getInstance().getApi().getUserInfo(userId + "", "v2", "1");
        call.enqueue(new Callback<BaseResponse<UserInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserInfo>> call, Response<BaseResponse<UserInfo>> response) {
                // A missing body or data, like a network failure, leaves the previous userInfo and
                // views as they were.
                if (response.body() != null && response.body().data != null) {
                    userInfo = response.body().data;
                    bindUserInfo();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<UserInfo>> call, Throwable t) {

            }
        });

    }

    /**
     * Renders userInfo and computes the counters: photos x/2 (icon, at least one photo), base x/3
     * (name, birthday, gender), profile x/2 (location, signature), interests x/1. Example: icon
     * set, no photos, name and gender set, no birthday gives "1/2" and "2/3". Missing fields show
     * a red prompt for the owner and a grey "未知" or placeholder for visitors.
     */
    private void bindUserInfo() {

        headIconView.setHeadIcon(null, userInfo.icon, userInfo.vip + "");
        // bindPhotos dereferences userInfo.photos, so the server data is expected to carry a
        // non-null list.
        bindPhotos();
        int photosCount = 0;
        if (EmptyCheckUtil.hasText(userInfo.icon)) photosCount++;
        if (EmptyCheckUtil.hasCollectionItems(userInfo.photos)) photosCount++;
        photoCountView.setText(photosCount + "/2");

        int baseInfoCout = 0;
        if (EmptyCheckUtil.hasText(userInfo.name)) baseInfoCout++;

        //名字
        nameView.setText(userInfo.name);
        // For the owner an empty name is left empty rather than replaced.
        if (!isSelf) {
            if (EmptyCheckUtil.isBlankText(userInfo.name)) {
                nameView.setText("未知");
            }
        }

        // 生日
        if (userInfo.birthday != null && EmptyCheckUtil.hasText(userInfo.birthday.s)) {
            birthdayView.setText(userInfo.birthday.s);
            birthdayView.setTextColor(Color.parseColor("#8e9197"));
            // 保存
            birthYear = userInfo.birthday.y;
            birthMonth = userInfo.birthday.m;
            birthDay = userInfo.birthday.d;
            baseInfoCout++;
        } else {
            birthdayView.setTextColor(Color.parseColor("#f55a45"));
            birthdayView.setText("设置你的生日");
            // Visitors see a neutral "未知" instead of the owner's prompt.
            if (!isSelf) {
                birthdayView.setTextColor(Color.parseColor("#8e9197"));
                birthdayView.setText("未知");
            }
        }

        // 性别
        if (userInfo.gender.equals("male") || userInfo.gender.equals("female")) {
            sexView.setText(userInfo.gender.equals("male") ? "男" : "女");
            sexView.setTextColor(Color.parseColor("#8e9197"));
            baseInfoCout++;
        } else {
            sexView.setTextColor(Color.parseColor("#f55a45"));
            sexView.setText("设置你的性别");
        }
        if (!isSelf) {
            // 非本人且性别为空时显示未知
            if (EmptyCheckUtil.isBlankText(userInfo.gender)) {
                sexView.setTextColor(Color.parseColor("#8e9197"));
                sexView.setText("未知");
            }
        }
        baseCountView.setText(baseInfoCout + "/3");

        int userInfoCount = 0;
        // 来自
        if (EmptyCheckUtil.hasText(userInfo.location)) userInfoCount++;

        // Location counted above and displayed here use the same hasText test, so counter and text
        // always agree.
        if (EmptyCheckUtil.hasText(userInfo.location)) {
            locationView.setTextColor(Color.parseColor("#8e9197"));
            locationView.setText(userInfo.location);
        } else {
            locationView.setTextColor(Color.parseColor("#f55a45"));
            locationView.setText("来自哪里");
        }
        if (!isSelf) {
            if (EmptyCheckUtil.isBlankText(userInfo.location)) {
                locationView.setTextColor(Color.parseColor("#8e9197"));
                locationView.setText("未知");
            }
        }

        // 个性签名
        if (EmptyCheckUtil.hasText(userInfo.signature)) userInfoCount++;

        signView.setText(userInfo.signature);

        //如果为默认的签名,字体为浅灰色
        if (userInfo.is_default_signature) {
            signView.setTextColor(Color.parseColor("#969696"));
        } else {
            signView.setTextColor(Color.parseColor("#8e9197"));
        }
        // An empty signature overrides the colour chosen above with the owner's prompt; for
        // visitors the block below overrides it once more with a placeholder sentence.
        if (!EmptyCheckUtil.hasText(userInfo.signature)) {
            signView.setTextColor(Color.parseColor("#f55a45"));
            signView.setText("填写个人签名");
        }
        if (!isSelf) {
            if (EmptyCheckUtil.isBlankText(userInfo.signature)) {
                signView.setTextColor(Color.parseColor("#8e9197"));
                signView.setText("这个人很酷，什么也没留下");
            }
        }
        userCountView.setText(userInfoCount + "/2");

        int fanCount = 0;
        // 兴趣
        if (userInfo.tags_v2 != null) {
            if (EmptyCheckUtil.hasCollectionItems(userInfo.tags_v2)) {
                fanCount++;
            }
        }
        if (EmptyCheckUtil.hasCollectionItems(userInfo.tags_v2)) {
            fanCountView.setText(fanCount + "/1");
            String interestTag = "";
            // Joins non-blank tag names with commas and then trims the trailing comma. Example:
            // names "a", "", "b" build "a,b," and end as "a,b"; if every name is blank the text is
            // empty while the counter still reads "1/1".
            for (UserInfo.UserTagV2 tag : userInfo.tags_v2) {
                if (EmptyCheckUtil.hasText(tag.name)) {
                    interestTag += tag.name + ",";
                }
            }
            if (interestTag.contains(",")) {
                interestTag = interestTag.substring(0, interestTag.length() - 1);
            }
            fanView.setTextColor(Color.parseColor("#8e9197"));
            fanView.setText(interestTag);
        } else {
            if (!isSelf) {
                fanView.setTextColor(Color.parseColor("#8e9197"));
                fanView.setText("未知");
            } else {
                fanView.setTextColor(Color.parseColor("#f55a45"));
                fanView.setText("设置你的兴趣标签");
            }
            fanCountView.setText("0/1");
        }

    }

    /**
     * The add button is offered only to the owner with fewer than four photos; the strip shows at
     * most the first four. Example: six photos hide the button and bind subList(0, 4).
     */
    private void bindPhotos() {
        if (isSelf && userInfo.photos.size() < 4) {
            addImageView.setVisibility(View.VISIBLE);
        } else {
            addImageView.setVisibility(View.GONE);
        }
        //显示占位描述
        if (!isSelf && EmptyCheckUtil.isEmptyCollection(userInfo.photos)) {
            photoDesc.setVisibility(View.VISIBLE);
        } else {
            photoDesc.setVisibility(View.GONE);
        }
        List<Photo> photoList = userInfo.photos.size() <= 4 ? userInfo.photos : userInfo.photos.subList(0, 4);
        imageRecycler.getItemAdapter().setItems(photoList);
    }

    @Override
    public void onClick(View view) {
        // Taps before the first successful load are dropped because every branch reads userInfo.
        if (userInfo == null) return;

        switch (view.getId()) {
            case R.id.head_icon_view:
            case R.id.ll_user_photo: //设置头像
                changeAvatar();
                break;
            case R.id.ll_nickname: {    //修改昵称
                Intent intent = new Intent(this, EditNickNameActivity.class);
                intent.putExtra("name", userInfo.name);
                // Request codes used by onActivityResult: 4012 nickname, 1618 location, 4013
                // signature, 4007 tags, 1620 photo viewer.
                startActivityForResult(intent, 4012);
            }
            break;
            case R.id.tv_user_name: {   //修改昵称
                Intent intent = new Intent(this, EditNickNameActivity.class);
                intent.putExtra("name", userInfo.name);
                startActivityForResult(intent, 4012);
            }
            break;
            case R.id.ll_location:
            case R.id.tv_user_location: {  //修改来自哪里
                Intent intent = new Intent(this, CountrySelectActivity.class);
                startActivityForResult(intent, 1618);
            }
            break;
            case R.id.ll_sex:
            case R.id.tv_user_sex: {    //修改性别
                showGenderPicker();
            }
            break;
            case R.id.ll_birthday:
            case R.id.tv_user_birthday: {    //修改生日
                showBirthdayPicker();
            }
            break;
            case R.id.ll_user_sign:
            case R.id.tv_user_sign: {    //修改个性签名
                Intent intent = new Intent(this, EditSignActivity.class);
                // A default signature is not passed on, so the editor opens empty instead of
                // showing the server's default text.
                if (!userInfo.is_default_signature) {
                    intent.putExtra("signature", userInfo.signature);
                }
                startActivityForResult(intent, 4013);
            }
            break;
            case R.id.ll_fan:
            case R.id.tv_user_fan: {    //修改兴趣
                // Checked again here in addition to the listeners only being attached for the
                // owner.
                if (!isSelf) break;
                // A fresh list of the current tag ids is sent as the editor's preselection and
                // also marks that a tag result is expected.
                selectedTagIds = new ArrayList<>();
                Intent intent = new Intent(this, UserTagsActivity.class);
                if (EmptyCheckUtil.hasCollectionItems(userInfo.tags_v2)) {
                    for (UserInfo.UserTagV2 tag : userInfo.tags_v2) {
                        selectedTagIds.add(tag.id);
                    }
                }
                intent.putStringArrayListExtra("select_list", selectedTagIds);
                startActivityForResult(intent, 4007);
            }
            break;
            case R.id.add_img: {
                addPhoto();
            }
            break;
            case R.id.tv_vip:
            case R.id.tv_vip_info: {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("vip", userInfo.vip);
                    // Reports the VIP click (event id, length of the enum, ordinal of click_vip,
                    // and the vip level as JSON) before opening the VIP centre; a JSONException
                    // from put skips both the report and the screen.
                    ColorvEvent.report(100700, ColorvEvent.EVENT_SER_BUY_VIP.values().length, ColorvEvent.EVENT_SER_BUY_VIP.click_vip.ordinal(), jo);

                    VipCenterActivity.start(this, "detail_user");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

    }


    /**
     * Sends the chosen tag ids; on state 200 the whole profile is reloaded rather than patched
     * locally, and network failures are ignored.
     */
    private void updateTags(List<String> tags) {
        EditTagBody editTagBody = new EditTagBody();
        editTagBody.tag_ids = tags;
        Call<BaseResponse<UserTagsEditInfo>> call = RetrofitManager.getInstance().getApi().updateUserTags(editTagBody);
        call.enqueue(new Callback<BaseResponse<UserTagsEditInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserTagsEditInfo>> call, Response<BaseResponse<UserTagsEditInfo>> response) {
                if (response != null && response.body() != null) {
                    BaseResponse<UserTagsEditInfo> baseResponse = response.body();
                    if (baseResponse.state == HttpURLConnection.HTTP_OK) {
                        loadUserInfo();
                    } else {
                        if (EmptyCheckUtil.isBlankText(response.body().msg)) {
                            ToastUtil.showToast(UserInfoActivity.this, response.body().msg);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<UserTagsEditInfo>> call, Throwable t) {
                //更新标签失败
            }
        });
    }

    //性别选择
    public void showGenderPicker() {
        // Shares the cancel/confirm header layout with the birthday picker; the choice is only
        // read when confirm is tapped, not through onOptionPicked.
        View headerView = View.inflate(this, R.layout.birthday_picker_header, null);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(50f)));
        TextView tv_cancle = (TextView) headerView.findViewById(R.id.tv_cancle);
        TextView tv_confirm = (TextView) headerView.findViewById(R.id.tv_confirm);
        final cn.qqtheme.framework.picker.OptionPicker picker = new cn.qqtheme.framework.picker.OptionPicker(this, new String[]{"男", "女"});
        picker.setHeaderView(headerView);
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.dismiss();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any selection other than "女" is saved as "male"; the value goes out through
                // saveProfile's gender fallback.
                if ("女".equals(picker.getSelectedItem())) {
                    pendingGender = "female";
                } else {
                    pendingGender = "male";
                }
                picker.dismiss();
                saveProfile();
            }
        });
        picker.setCycleDisable(true);
        picker.setWeightWidth(0f);
        // Preselection is read from the shown text, so "男" and the unset prompt both start on
        // index 0.
        if ("女".equals(sexView.getText())) {
            picker.setSelectedIndex(1);
        } else {
            picker.setSelectedIndex(0);
        }
        picker.setCanceledOnTouchOutside(true);
        WheelView.DividerConfig wheelViewStyle = new WheelView.DividerConfig();
        wheelViewStyle.setColor(Color.parseColor("#f2f2f2"));
        wheelViewStyle.setAlpha(255);
        wheelViewStyle.setRatio(0f);
        picker.setDividerConfig(wheelViewStyle);
        picker.setTopLineVisible(true);
        picker.setTopLineColor(Color.WHITE);
        picker.setTopLineHeight(1);
        picker.setOffset(2);
        picker.setLineSpaceMultiplier(3f);
        picker.setBackgroundColor(Color.WHITE);
        picker.setTextColor(Color.parseColor("#333333"));
        picker.setTextSize(20);
        picker.setOnOptionPickListener(new cn.qqtheme.framework.picker.OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(int i, String item) {
            }
        });
        picker.show();
    }

    /**
     * Lets the owner choose a date between 1900-01-01 and today; confirm stores it as
     * year-month-day joined by hyphens in pendingBirthday and saves.
     */
    private void showBirthdayPicker() {
        View headerView = View.inflate(this, R.layout.birthday_picker_header, null);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(50f)));
        TextView tv_cancle = headerView.findViewById(R.id.tv_cancle);
        TextView tv_confirm = headerView.findViewById(R.id.tv_confirm);
        final BirthdayPickerView picker = new BirthdayPickerView(this);
        picker.setHeaderView(headerView);
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.dismiss();
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingBirthday = picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay();
                saveProfile();
                picker.dismiss();
            }
        });
        picker.setCanceledOnTouchOutside(true);
        picker.setTopLineVisible(true);
        picker.setTopLineColor(Color.WHITE);
        picker.setTopLineHeight(1);
        picker.setOffset(2);
        picker.setLineSpaceMultiplier(3f);
        cn.galvivo.modules.main.ui.views.WheelView.WheelViewStyle wheelViewStyle = new cn.galvivo.modules.main.ui.views.WheelView.WheelViewStyle();
        wheelViewStyle.setColor(Color.parseColor("#f2f2f2"));
        wheelViewStyle.setAlpha(255);
        wheelViewStyle.setRatio(0f);
        picker.setDividerConfig(wheelViewStyle);
        picker.setBackgroundColor(Color.WHITE);
        picker.setTextColor(Color.parseColor("#333333"));
        picker.setTextSize(20);

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence +1 to match the picker's 1-based months.
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        picker.setLabel("", "", "");
        picker.setRangeEnd(currentYear, currentMonth, currentDay);
        picker.setRangeStart(1900, 1, 1);

        //如果已经有生日,控件初始化选中生日,如果没有,默认选中1970年
        if (birthYear > 1899 && birthYear < 2050
                && birthMonth > 0 && birthMonth < 13
                && birthDay > 0 && birthDay < 32) {
            picker.setSelectedItem(birthYear, birthMonth, birthDay);
        } else {
            picker.setSelectedItem(1970, 1, 1);
        }

        picker.setCycleDisable(false);
        // Keeps the title in step with the wheels, combining the wheel that just changed with the
        // current values of the other two.
        picker.setDatePickerListener(new BirthdayPickerView.DatePickerListener() {
            @Override
            public void onYearSelected(int index, String year) {
                picker.setTitleText(year + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay());
            }

            @Override
            public void onMonthSelected(int index, String month) {
                picker.setTitleText(picker.getSelectedYear() + "-" + month + "-" + picker.getSelectedDay());
            }

            @Override
            public void onDaySelected(int index, String day) {
                picker.setTitleText(picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + day);
            }
        });
        picker.show();
    }

    /**
     * Opens the crop screen under a random code; ActivityDispatchManager calls the listener
     * registered under the same code when cropping ends, and the listener closes the crop screen
     * itself in both outcomes.
     */
    private void addPhoto() {
        final String code = AppUtil.getUUID();
        Intent intent = new Intent(this, UserPhotoCropActivity.class);
        intent.putExtra(actCodeExtra, code);
        intent.putExtra("isSquare", true);
        intent.putExtra("photowidth", 900);
        intent.putExtra("photoheight", 600);
        startActivity(intent);
        ActivityDispatchManager.INS.setDispatchListener(code, new ActivityDispatchManager.DispatchListener() {
            @Override
            public void onDone(BaseActivity baseActivity, Object data) {
                baseActivity.finish();
                Bitmap bitmap = (Bitmap) data;
                // Builds "users/<first 4 chars of one UUID>/<another UUID>" and saves the bitmap
                // under AppConfig.rootDir at quality 80; if writing fails nothing further happens.
                String filename = "users/" + AppUtil.getUUID().substring(0, 4) + "/" + AppUtil.getUUID();
                String path = AppConfig.rootDir + filename;

                if (ImageUtil.INS.saveBitmapToFile(bitmap, path, 80)) {
                    final ArrayList<String> list = new ArrayList<>();
                    list.add(path);
                    // uploadPhotos only prepares the pending lists; the actual upload happens in
                    // the saveProfile run started by its callback.
                    uploadPhotos(list, new ResultCallback() {
                        @Override
                        public void onResult(Object... results) {
                            saveProfile();
                        }
                    });
                }
            }

            @Override
            public void onBack(BaseActivity baseActivity) {
                baseActivity.finish();
            }
        });
    }

    /**
     * Same crop flow as addPhoto, but the result becomes the new avatar rather than an extra
     * photo.
     */
    private void changeAvatar() {
        final String code = AppUtil.getUUID();
        Intent intent = new Intent(this, UserPhotoCropActivity.class);
        intent.putExtra(actCodeExtra, code);
        intent.putExtra("isSquare", true);
        startActivity(intent);
        ActivityDispatchManager.INS.setDispatchListener(code, new ActivityDispatchManager.DispatchListener() {
            @Override
            public void onDone(BaseActivity baseActivity, Object data) {
                baseActivity.finish();
                Bitmap bitmap = (Bitmap) data;
                String filename = "users/" + AppUtil.getUUID().substring(0, 4) + "/" + AppUtil.getUUID();
                // Only the relative name is kept, because both CloudAdapter.writeFile and the icon
                // field sent to the server take the path without rootDir.
                pendingIconPath = filename;
                String path = AppConfig.rootDir + pendingIconPath;
                if (ImageUtil.INS.saveBitmapToFile(bitmap, path, 80)) {
                    saveProfile();
                }
            }

            @Override
            public void onBack(BaseActivity baseActivity) {
                baseActivity.finish();
            }
        });
    }

    /**
     * Runs exactly one kind of save: the photo list when photosChanged is set, otherwise the
     * profile. The fields below are initialised when the task is created on the main thread, so
     * the progress dialog appears at once and currentUser is taken before the background work
     * starts.
     */
    private void saveProfile() {
        new AsyncTask<String, Integer, Boolean>() {
            UserInfo info;
            Dialog progressDialog = AppUtil.showProgressDialog(UserInfoActivity.this, getString(R.string.loading_data));
            User currentUser = ServerApi.getCurrentUser();

            @Override
            protected Boolean doInBackground(String... params) {
                return saveInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onSaveResult(success);
            }

            // In the photo branch info stays null, which onSaveResult uses to skip copying profile
            // fields.
            protected Boolean saveInBackground(String... params) {
                if (photosChanged) {
                    return savePhotos();
                }

                info = new UserInfo();
                // The avatar file must be written first; if that fails the whole save returns
                // false and no profile update is sent.
                if (EmptyCheckUtil.hasText(pendingIconPath)) {
                    boolean ok = CloudAdapter.INSTANCE.writeFile(pendingIconPath);
                    if (!ok) return false;
                    info.icon = pendingIconPath;
                } else {
                    info.icon = userInfo.icon;
                }
                // Name, location, gender and age zone fall back to the loaded values, while
                // signature and birthday are sent exactly as pending, null when nothing was
                // chosen.
                info.name = EmptyCheckUtil.hasText(pendingName) ? pendingName : userInfo.name;
                info.signature = pendingSignature;
                info.location = EmptyCheckUtil.hasText(pendingLocation) ? pendingLocation : userInfo.location;

                info.age_zone = (pendingAgeZone > 0) ? pendingAgeZone : userInfo.age_zone;
                info.gender = EmptyCheckUtil.hasText(pendingGender) ? pendingGender : userInfo.gender;
                info.user_birthday = pendingBirthday;

                return ServerApi.updateUserProfile(currentUser, info).getSuccess();
            }

            // Runs on the main thread after the background step; the dialog is dismissed on both
            // success and failure.
            protected void onSaveResult(Boolean success) {
                super.onPostExecute(success);
                AppUtil.safeDismiss(progressDialog);

                if (success) {
                    if (photosChanged) {
                        userInfo.photos = pendingPhotoList;
                    }
                    if (info != null) {
                        userInfo.icon = info.icon;
                        userInfo.name = info.name;

                        // A signature is applied locally only when one was entered, and that also
                        // clears the default-signature flag.
                        if (EmptyCheckUtil.hasText(pendingSignature)) {
                            userInfo.signature = pendingSignature;
                            userInfo.is_default_signature = false;
                        }

                        userInfo.age_zone = info.age_zone;
                        userInfo.location = info.location;
                        userInfo.gender = info.gender;
                        userInfo.user_birthday = info.user_birthday;
                    }
                    // Re-rendering from local values gives immediate feedback; loadUserInfo below
                    // then replaces them with the server's copy.
                    bindUserInfo();

                    if (info != null) {
                        currentUser.setName(info.name);
                        if (EmptyCheckUtil.hasText(pendingSignature)) {
                            currentUser.setSign(pendingSignature);
                        }
                        currentUser.setIcon(info.icon);
                    }
                    // The stored user record is written even after a photo-only save, in which
                    // case none of its fields were changed above.
                    UserDao.getInstance().update(currentUser);
                    loadUserInfo();
                    EventBus.getDefault().post(new EditUserInfoEvent(""));
                    // Tells the calling screen that the profile changed.
                    setResult(RESULT_OK);
                }
                // Reset after failures too, so a failed avatar upload has to be cropped again
                // before it is retried.
                photosChanged = false;
                pendingIconPath = null;
            }
        }.execute();

    }

    /**
     * Each new photo needs both its full image and its logo written; the first failure returns
     * false and leaves pendingPhotos set. With no new photos, as after a deletion in the viewer,
     * only the list is posted.
     */
    private boolean savePhotos() {
        if (EmptyCheckUtil.hasCollectionItems(pendingPhotos)) {
            for (Photo photo : pendingPhotos) {
                boolean ok = CloudAdapter.INSTANCE.writeFile(photo.getPhotoPath())
                        && CloudAdapter.INSTANCE.writeFile(photo.getLogoPath());
                if (!ok) return false;
            }
        }
        pendingPhotos = null;

        return ServerApi.uploadPhotos(pendingPhotoList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens and results without data are ignored; each text result below is saved
        // only when non-empty.
        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == 4012) {
            //修改昵称
            String nickName = data.getStringExtra("name");
            if (EmptyCheckUtil.hasText(nickName)) {
                pendingName = nickName;
                saveProfile();
            }
        } else if (requestCode == 1618) {
            String location = data.getStringExtra("select");
            if (EmptyCheckUtil.hasText(location)) {
                pendingLocation = location;
                saveProfile();
            }
        } else if (requestCode == 4013) {
            String signature = data.getStringExtra("signature");
            if (EmptyCheckUtil.hasText(signature)) {
                pendingSignature = signature;
                saveProfile();
            }
        } else if (requestCode == 4007) {
            // A tags result is used only if the tag editor was opened from this screen instance.
            if (selectedTagIds != null) {
                ArrayList<String> list = (ArrayList<String>) data.getSerializableExtra("tags");
                updateTags(list);
            }
        } else if (requestCode == 1620 && data.getSerializableExtra("photos") != null) {
            //查看图片界面删除图片回调逻辑处理
            pendingPhotoList = (ArrayList<Photo>) data.getSerializableExtra("photos");
            photosChanged = true;
            saveProfile();
        }
    }

    /**
     * Runs PhotoFactory on a plain background thread and then posts the callback and dialog
     * dismissal to the main thread. Photos that PhotoFactory cannot create are skipped; if none
     * can be created, photosChanged keeps its old value and the callback still runs saveProfile.
     */
    private void uploadPhotos(final ArrayList<String> photoPaths, final ResultCallback callback) {
        final Dialog dialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.cl));
        pendingPhotos = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String imgPath : photoPaths) {
                    Photo photo = PhotoFactory.getOrCreatePhoto(imgPath);
                    if (photo == null) continue;

                    photosChanged = true;
                    if (pendingPhotos != null) {
                        pendingPhotos.add(photo);
                    }

                    // The full list is rebuilt from userInfo.photos plus the current photo for
                    // each path; addPhoto always passes a single path.
                    pendingPhotoList = new ArrayList<>();
                    for (int i = 0; i < userInfo.photos.size(); i++) {
                        pendingPhotoList.add(userInfo.photos.get(i));
                    }
                    pendingPhotoList.add(photo);
                }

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
     * 购买会员成功，刷新用户信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent message) {
        loadUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reloads TopicRnBridge when this screen goes away, then drops the EventBus registration
        // made in onCreate.
        TopicRnBridge.getInstance().reload();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Adapter callbacks for the photo strip: item_user_photo rows, thumbnails loaded from each
     * photo's logo path, and taps that open the full viewer.
     */
    public class UserPhotoListener implements BaseRecyclerView.ItemViewListener {
        @Override
        public Object onNewViewHolder(View cell) {
            return createViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(Object holder, int viewType, Object item, int position) {
            bindPhoto((PhotoViewHolder) holder, viewType, (Photo) item, position);
        }

        @Override
        public void onItemClick(View view, Object item) {
            openPhotoDisplay(view, (Photo) item);
        }

        @Override
        public int getItemLayoutResource() {
            return R.layout.item_user_photo;
        }

        public PhotoViewHolder createViewHolder(View view) {
            return new PhotoViewHolder(view);
        }

        public void bindPhoto(PhotoViewHolder holder, int viewType, Photo photo, int position) {
            ImageLoader.loadImageFromServer(UserInfoActivity.this, photo.getLogoPath(), 0, holder.photoView);
        }

        /**
         * Passes the full photo list, not only the four shown, with the tapped photo's index;
         * delete is offered only to the owner, and changes return under code 1620.
         */
        public void openPhotoDisplay(View view, Photo photo) {
            Intent intent = new Intent(UserInfoActivity.this, PhotoDisplayActivity.class);
            intent.putExtra("photos", (ArrayList<Photo>) userInfo.photos);
            intent.putExtra("position", userInfo.photos.indexOf(photo));
            intent.putExtra("showDelete", isSelf);
            startActivityForResult(intent, 1620);
        }

        public class PhotoViewHolder extends RecyclerView.ViewHolder {
            private ImageView photoView;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                photoView = (ImageView) itemView.findViewById(R.id.item_photo);
            }
        }
    }

}
