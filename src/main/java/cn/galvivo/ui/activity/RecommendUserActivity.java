/*
 * Shows one recommendation popup built from a Serializable RecommendBean passed in the "bean"
 * extra. Its kind field selects one of six layouts (video, user, task, invitation, group, img),
 * and the raw list is cast to the matching type: the whole list for user and group, only its first
 * element otherwise. onClick dispatches by view id, and the "option" button switches on kind again
 * to bulk-follow, mark a video for making, or open a web page. For the video kind, an embedded
 * ColorvPlayView follows the activity's resume, stop and destroy, and an activity result is handed
 * to SlideActionHandler before finishing.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.VideoSession;
import cn.galvivo.modules.main.model.bean.Group;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.main.ui.views.ColorvPlayView;
import cn.galvivo.modules.main.ui.views.NameMedalView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.follow.FollowClickListener;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.activity.hanlder.SlideActionHandler;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import com.baidu.mobstat.StatService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecommendUserActivity extends BaseActivity implements View.OnClickListener,ColorvPlayView.PlayCallback {
    private Context context;
    private SlideActionHandler resultHandler;
    /**
     * users and groups are filled only for the user and group kinds, and RecommendAdapter picks
     * between them by kind.
     */
    private List<User> users;
    private List<Group>groups;
    private RecommendSign sign;
    private RecommendInvitation invitation;
    private RecommendImage image;
    private ColorvPlayView playView;
    private VideoSession session;
    private Video video;
    private RecommendBean bean;
    private ImageView signImage;
    private TextView continueDaysText;
    private TextView tomorrowInfoText;
    private TextView tomorrowCountText;
    private TextView signButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_user);
        // Every branch below reads bean.kind and bean.list, so this extra must be present.
        bean = (RecommendBean)getIntent().getSerializableExtra("bean");
        context = this;
        //构建视图
        TextView option = (TextView) findViewById(R.id.option);
        option.setOnClickListener(this);
        View view = findViewById(R.id.center_view1);
        View closeView = findViewById(R.id.close1);
        closeView.setOnClickListener(this);
        ListView listView = (ListView) findViewById(com.moxin.caipai.R.id.list_view);
        RelativeLayout videoView = (RelativeLayout)findViewById(R.id.video_view);

        // Unknown kinds fall to default and leave all optional views in their layout state.
        switch (bean.kind){
            case "video":
                view.setVisibility(View.VISIBLE);
                closeView.setVisibility(View.VISIBLE);
                option.setText("使用模板");
                // Only the video kind creates resultHandler and session, which onClick and
                // onActivityResult later use.
                resultHandler = new SlideActionHandler(this);
                session = new VideoSession();
                //显示视频
                video = (Video)(bean.list.get(0));
                // The video is tagged with the category "recommend" before it is bound to the
                // player.
                video.setCatId("recommend");
                playView = new ColorvPlayView(this);
                playView.setWidth(AppUtil.dp2px(210));
                // The activity passes itself as PlayCallback, so onVideoStart and onVideoEnd
                // toggle the keep-screen-on flag during playback.
                playView.bindSlide(video,this);
                playView.setShowLandIcon(false);
                videoView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                videoView.addView(playView);
                break;
            case "user":
                //显示用户列表
                view.setVisibility(View.VISIBLE);
                closeView.setVisibility(View.VISIBLE);
                option.setText("全部关注");
                users = bean.list;
                videoView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                RecommendAdapter adapter = new RecommendAdapter();
                // The adapter also serves as the row click listener, so rows and taps share the
                // same kind-based lookup.
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(adapter);
                break;
            case "task":
                //显示签到界面
                View signView = findViewById(R.id.center_view2);
                View closeView2 = findViewById(R.id.close2);
                closeView2.setOnClickListener(this);
                signView.setVisibility(View.VISIBLE);
                closeView2.setVisibility(View.VISIBLE);

                signImage = (ImageView)findViewById(R.id.sign_image);
                continueDaysText = (TextView)findViewById(R.id.tv_continue_days);
                tomorrowInfoText = (TextView)findViewById(R.id.tomorrow_info);
                tomorrowCountText = (TextView)findViewById(R.id.tomorrow_count);
                signButton = (TextView)findViewById(R.id.sign);
                signButton.setOnClickListener(this);
                sign = (RecommendSign)(bean.list.get(0));
                // String.valueOf is needed because TextView.setText(int) treats an int as a string
                // resource id.
                continueDaysText.setText(String.valueOf(sign.continue_days));
                tomorrowCountText.setText(sign.today_reward);
                break;
            case "invitation":
                //显示邀请界面
                findViewById(R.id.invite_view).setVisibility(View.VISIBLE);
                ImageView topPicView = (ImageView)findViewById(R.id.top_pic);
                View closeBtn = findViewById(R.id.invite_close);
                closeBtn.setOnClickListener(this);
                TextView titleView = (TextView)findViewById(R.id.invite_title);
                TextView contentView = (TextView)findViewById(R.id.invite_info);
                TextView okView = (TextView)findViewById(R.id.tv_ok);
                okView.setOnClickListener(this);

                invitation = (RecommendInvitation) bean.list.get(0);
                ImageLoader.loadImageDirect(context, invitation.image_url, 0, topPicView);
                titleView.setText(invitation.title);
                contentView.setText(invitation.detail);
                okView.setText(invitation.button_text);
                break;
            case "group":
                //显示群组列表
                view.setVisibility(View.VISIBLE);
                closeView.setVisibility(View.VISIBLE);
                option.setText("查看更多");
                groups = bean.list;
                videoView.setVisibility(View.GONE);

                listView.setVisibility(View.VISIBLE);
                // This assigns the adapter local declared in the user case. All cases of a switch
                // share one block scope, so it is in scope here but not yet assigned.
                adapter = new RecommendAdapter();
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(adapter);
                break;
            case "img":
                //图片类型的
                image = (RecommendImage) bean.list.get(0);
                ImageView imageView = (ImageView)findViewById(R.id.image_view);
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(context, image.image_url,0,imageView);
                imageView.setOnClickListener(this);
                View closeBtn4 = findViewById(R.id.close4);
                closeBtn4.setVisibility(View.VISIBLE);
                closeBtn4.setOnClickListener(this);
                break;
            default:
                break;
        }

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_view:
                // The image route goes through UnifyJumpHandler, the same router used for the
                // invitation and group routes.
                UnifyJumpHandler.INS.jump(context,image.route,false);
                break;
            case R.id.close1:
            case R.id.close2:
            case R.id.close4:
            case R.id.invite_close:
                // All four close buttons share one exit path, so each gets the same closing
                // animation.
                closeActivity();
                break;
            case R.id.option:
                //根据不同的类型执行不同的操作
                switch (bean.kind){
                    case "user":
                        // An analytics event is logged before the bulk follow starts.
                        StatService.onEvent(this, "batch_follow", "");

                        // Server ids are collected in list order; e.g. three recommended users
                        // give a list of three ids sent in one request.
                        List<Integer>userIds = new ArrayList<>();
                        for(User user:users){
                            userIds.add(user.getIdInServer());
                        }
                        followUsers(userIds);
                        break;
                    case "video":
                        StatService.onEvent(this, "recommend_make_as", "");
                        // Only stores the video on the session; nothing else happens on this tap.
                        session.makeVideo = video;
                        break;
                    case "group":
                        // The web page opens only when h5_url has text; otherwise the tap does
                        // nothing.
                        if(EmptyCheckUtil.hasText(bean.h5_url)) {
                            H5Activity.start(context,bean.h5_url,true);
                        }
                        break;
                }
                break;
            case R.id.sign:
                //更新UI界面
                signIn();
                break;
            case R.id.tv_ok:
                UnifyJumpHandler.INS.jump(context,invitation.route,false);
                // Jumps first, then closes this popup behind the new screen.
                closeActivity();
                break;
            default:
                break;
        }
    }
    /**
     * overridePendingTransition is called right after finish so the closing animation replaces the
     * default exit transition; onBackPressed does the same.
     */
    public void closeActivity(){
        finish();
        overridePendingTransition(R.anim.slide_stay, R.anim.recommend_close_animtion);
    }
    private void signIn(){
        // The button's selected state records whether the sign-in already succeeded on this
        // screen: before that, a tap calls the sign task API; after it, the tap jumps to
        // signed_route.
        if(!signButton.isSelected()) {
            RetrofitManager.getInstance().getApi().signTask().enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                @Override
                public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                    // A null body, like a network failure in onFailure, leaves the screen
                    // unchanged.
                    if(response.body() != null) {
                        if (response.body().state == 200) {
                            signImage.setImageResource(R.drawable.recommend_signed);
                            // The day count shows the pre-sign value plus one, e.g. continue_days
                            // 3 becomes "4"; string concatenation avoids the resource-id form of
                            // setText(int).
                            continueDaysText.setText("" + (sign.continue_days + 1));
                            tomorrowInfoText.setText("明天可获得: ");

                            tomorrowCountText.setText(sign.tomorrow_reward);

                            // Marking the button selected switches later taps to the signed route
                            // branch.
                            signButton.setSelected(true);
                            signButton.setText("领取更多粮票");
                            //跳转
                            if(EmptyCheckUtil.hasText(bean.h5_url)) {
                                H5Activity.start(context,bean.h5_url,true);
                            }
                        }else{
                            // For a non-200 state, the server's error_msg is shown only when it
                            // has text.
                            if(EmptyCheckUtil.hasText(response.body().data.error_msg)){
                                ToastUtil.showToast(context,response.body().data.error_msg);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                }
            });
        }else{
            UnifyJumpHandler.INS.jump(context,sign.signed_route,false);
        }
    }
    private void followUsers(final List<Integer> userIds) {
        // onPreExecute shows the progress dialog on the main thread, doInBackground sends the
        // follow request off it, and onPostExecute dismisses the dialog back on the main thread.
        new AsyncTask<String, Void, Boolean>() {
            Dialog dialog;
            @Override
            protected Boolean doInBackground(String... params) {
                // The tag "recommendation" is sent with the ids in a single call.
                return ServerApi.notifyUsers(userIds, "recommendation");
            }

            @Override
            protected void onPreExecute() {
                dialog = AppUtil.showProgressDialog(context, getString(R.string.input_data));
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.safeDismiss(dialog);

                // Only success closes the popup with a toast; a false result keeps it open with no
                // message.
                if (result) {
                    ToastUtil.showToast(context, "全部关注成功");
                    closeActivity();
                }
            }
        }.execute();
    }
    class RecommendAdapter extends BaseAdapter implements  AdapterView.OnItemClickListener{
        /**
         * Maximum running width, in pixels, for a group row's tags.
         */
        private int tagWidthLimit = AppUtil.dp2px(155);
        @Override
        public int getCount() {
            // For any kind other than user or group the list stays empty.
            if(bean.kind.equals("user")){
                return users.size();
            }else if(bean.kind.equals("group")){
                return  groups.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if(bean.kind.equals("user")){
                return users.get(position);
            }else if(bean.kind.equals("group")){
                return  groups.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(bean.kind.equals("user")) {
                UserHolder holder;
                final User currentUser = users.get(position);
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.recommend_list_item, parent, false);
                    holder = new UserHolder();
                    holder.headIconView = (HeadIconView) convertView.findViewById(R.id.head_icon_view);
                    holder.nameMedalView = (NameMedalView) convertView.findViewById(R.id.name_medal_view);
                    holder.followView = (ImageView) convertView.findViewById(R.id.follow);
                    convertView.setTag(holder);
                } else {
                    holder = (UserHolder) convertView.getTag();
                }
                // The name, head icon and follow state are bound on every call, because recycled
                // rows still hold the previous user's data.
                holder.nameMedalView.bindUser(currentUser);
                holder.headIconView.setHeadIcon(currentUser.getUserId(), currentUser.getIcon(), currentUser.getVip());
                // applyFollowState sets the icon for the current follow state, and its result
                // decides whether a follow click listener is attached.
                boolean shouldShow = StateIconHelper.applyFollowState(currentUser.getFollowState(), holder.followView, currentUser.getIdInServer());
                if (shouldShow)
                    holder.followView.setOnClickListener(new FollowClickListener(RecommendUserActivity.this, currentUser, holder.followView, "recommend"));
            }else if(bean.kind.equals("group")){
                GroupHolder holder;
                final Group currentItem = groups.get(position);
                if(convertView == null){
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_group_recommend,parent,false);
                    holder = new GroupHolder();
                    holder.logoView = (ImageView)convertView.findViewById(R.id.group_image);
                    holder.titleView = (TextView)convertView.findViewById(R.id.group_name);
                    holder.tagBox = (LinearLayout)convertView.findViewById(R.id.tag_box);
                    convertView.setTag(holder);
                }else{
                    holder = (GroupHolder)convertView.getTag();
                }
                ImageLoader.loadImageDirect(context, currentItem.logo_url, 0, holder.logoView);
                holder.titleView.setText(currentItem.title);

                //在tagbox中填加item
                holder.tagBox.removeAllViews();
                if (EmptyCheckUtil.hasCollectionItems(currentItem.tag)){
                    int width = 0;
                    for (int i = 0; i < currentItem.tag.size(); i++) {
                        String item = currentItem.tag.get(i);
                        if (EmptyCheckUtil.hasText(item)){
                            final TextView textView = new TextView(context);
                            textView.setPadding(AppUtil.dp2px(5),AppUtil.dp2px(2),AppUtil.dp2px(5),AppUtil.dp2px(2));
                            textView.setGravity(Gravity.CENTER);
                            textView.setText(item);
                            textView.setTextSize(9);
                            textView.setSingleLine();
                            textView.setTextColor(Color.parseColor("#79b7e3"));
                            textView.setBackground(MyApplication.getContext().getResources().
                                    getDrawable(R.drawable.group_tag_recommend_bg));
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, AppUtil.dp2px(4), AppUtil.dp2px(6), 0);
                            textView.setLayoutParams(layoutParams);

                            // Measuring with UNSPECIFIED gives each tag its natural single-line
                            // width before it is added.
                            textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            // The running total adds each tag's width plus 10dp. With a density of
                            // 1 and tags 60, 50 and 40px wide, the totals are 70, 130 and 180. The
                            // third reaches the 155px limit, so the loop stops and only two tags
                            // are shown.
                            width += (textView.getMeasuredWidth() + AppUtil.dp2px(10));

                            // The break happens before addView, so the tag that crosses the limit
                            // is dropped, and every later tag is dropped too.
                            if (width >= tagWidthLimit) break;
                            holder.tagBox.addView(textView);
                        }
                    }
                }
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(bean.kind.equals("user")) {
                // Opens the detail screen with the user's server id in the "user_id" extra.
                Intent intent = new Intent(getApplicationContext(), NewUserDetailFontActivity.class);
                intent.putExtra("user_id", users.get(position).getIdInServer());
                startActivity(intent);
            }else if(bean.kind.equals("group")){
                Group group = groups.get(position);
                UnifyJumpHandler.INS.jump(context,group.group_route,false);
            }
        }
        class UserHolder {
            private HeadIconView headIconView;
            private NameMedalView nameMedalView;
            private ImageView followView;
        }
        class GroupHolder {
            private ImageView logoView;
            private TextView titleView;
            private LinearLayout tagBox;
        }
    }
    @Override
    public void onVideoStart() {
        // Keeps the screen on only while the video plays; onVideoEnd clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onVideoEnd() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onFullScreenChanged(boolean fullScreen) {

    }

    @Override
    public void onCompactChanged(boolean compact) {

    }

    @Override
    public void onMoreClick() {

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed on together with the session, whose makeVideo may have been set by
        // the option button, and then the popup finishes whatever the request code was.
        resultHandler.handleResult(requestCode,resultCode,data,session);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // playView exists only for the video kind, so these lifecycle hooks do nothing for other
        // kinds.
        if(playView!=null)
            playView.resumePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(playView!=null)
            playView.pauseForHost();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_stay, R.anim.recommend_close_animtion);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(playView!=null){
            // Releases the player when the activity is destroyed.
            playView.releasePlayer();
        }
    }

    /**
     * Payload for the whole popup: kind selects the layout, and list holds either the full user or
     * group list or, in its first element, the single item for the other kinds.
     */
    public static class RecommendBean implements Serializable {
        public String info;
        public String kind;
        public Map<?,?> route;
        public String h5_url; // 需要展示的H5页面
        public String button_text;
        /**
         * A raw List, so elements are cast by kind with no type check at compile time.
         */
        public List list;
    }
    /**
     * Data for the task kind: the current streak, the rewards for today and tomorrow, and the
     * route opened after signing in.
     */
    public static class RecommendSign implements BaseBean,Serializable{
        public int continue_days;
        public String today_reward;
        public String tomorrow_reward;
        public Map<?,?> signed_route;
    }
    public static class RecommendObj implements BaseBean,Serializable {
        public String title;
        public String desc;
        public String image_url;
        public Map<?,?> route;
        public String button_text;
    }
    public static class RecommendInvitation implements BaseBean,Serializable{
        public String button_text;
        public String title;
        public String detail;
        public String image_url;
        public Map<?,?> route;
    }
    public static class RecommendImage implements BaseBean,Serializable{
        public Map<?,?> route;
        public String image_url;
    }
}
