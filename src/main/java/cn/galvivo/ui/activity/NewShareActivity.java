/*
 * Shows a bottom sheet grid of share channels for one item, asks the server to prepare a share for
 * the chosen channel, and then acts on the reply. ShareParams collects the arguments and
 * startShare packs them into an Intent. onCreate reads them into one reusable RequestShareBody and
 * builds the grid from the channel codes. A tap sets shareChannel and calls doShare, which may
 * first route to login, a friend picker or a post and group picker; picker results come back as
 * SelectGroupOrUserPostEvent and call doShare again. executeShare runs the request on an
 * AsyncTask, and its integer result selects a share, a server dialog, phone binding or a toast.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.eventbus.SelectGroupOrUserPostEvent;
import cn.galvivo.bean.eventbus.ShareEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.model.bean.ShareWaysMap;
import cn.galvivo.modules.main.ui.activity.BaseBottomPopActivity;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.server.bean.TaskInfo;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.MyGridView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class NewShareActivity extends BaseBottomPopActivity implements View.OnClickListener {
    private ArrayList<String> channels;
    private MyGridView gridView;
    private View rootView;
    private ShareHelper shareHandler;
    private List<TaskInfo> shareWays;
    private RequestShareBody shareBody;
    /**
     * Set in onItemClick before each doShare; doShare, isSpecialChannel and the background request
     * all call equals on it or copy it, so it must be non-null whenever they run.
     */
    private String shareChannel;
    private String sharePicPath;
    /**
     * Records a successful upload of sharePicPath, so a later share to channel 15, 16 or 18 in the
     * same activity skips writeFile.
     */
    private boolean picUploaded;
    private View container;
    private TextView cancelView;

    /**
     * Returns without doing anything when the id or kind is blank. When no channels were given, it
     * fills params.channels in place with four codes, plus four more when channelCount is 8 (the
     * default). For example, channelCount 4 yields "2","1","6","7".
     */
    public static void startShare(ShareParams params) {
        if (EmptyCheckUtil.isBlankText(params.shareId) || EmptyCheckUtil.isBlankText(params.shareKind)) {
            return;
        }

        if (params.channels == null) {
            params.channels = new JSONArray();
            params.channels.put("2");
            params.channels.put("1");
            params.channels.put("6");
            params.channels.put("7");

            if (params.channelCount == 8) {
                params.channels.put("4");
                params.channels.put("15");
                params.channels.put("16");
                params.channels.put("18");
            }
        }

        Intent intent = new Intent(params.context, NewShareActivity.class);
        intent.putExtra("id", params.shareId);
        intent.putExtra("kind", params.shareKind);

        // String.valueOf turns numeric JSON entries such as 2 into "2", matching the String keys
        // later looked up in ShareWaysMap; an entry that fails to read is logged and skipped.
        ArrayList<String> channels = new ArrayList<>();
        for (int i = 0; i < params.channels.length(); i++) {
            try {
                channels.add(String.valueOf(params.channels.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        intent.putExtra("channel", channels);
        intent.putExtra("dm_trace_id", params.dmTraceId);
        intent.putExtra("dm_scene_id", params.dmSceneId);
        intent.putExtra("dm_item_id", params.dmItemId);
        intent.putExtra("share_pic_path", params.sharePicPath);
        PushHelper.startActivity(params.context, intent, params.pushFlag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_share);

        // Created once per activity and reused for every share attempt, so the id lists it carries
        // must be cleared after each request.
        shareBody = new RequestShareBody();
        shareBody.id = getIntent().getStringExtra("id");
        shareBody.kind = getIntent().getStringExtra("kind");
        // Unchecked cast. The value is null only when the activity was started without a "channel"
        // extra, and initShareWays then falls back to the full eight-channel list.
        channels = (ArrayList<String>) getIntent().getSerializableExtra("channel");
        shareBody.dm_trace_id = getIntent().getStringExtra("dm_trace_id");
        shareBody.dm_scene_id = getIntent().getStringExtra("dm_scene_id");
        shareBody.dm_item_id = getIntent().getStringExtra("dm_item_id");
        sharePicPath = getIntent().getStringExtra("share_pic_path");

        shareHandler = new ShareHelper(this);

        rootView = findViewById(R.id.root_view);
        gridView = (MyGridView) findViewById(R.id.grid_view);
        container = findViewById(R.id.container);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With four columns, the eight default channels fill exactly two rows.
        gridView.setNumColumns(4);
        rootView.setOnClickListener(this);

        initShareWays();
        ShareWayAdapter adapter = new ShareWayAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);

        startEnterAnimation(container, rootView);
        // Registers only after shareBody exists, because onSelectEvent writes into it; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * The adapter later reads each TaskInfo's icon from size, its label from id and its channel
     * code from state.
     */
    private void initShareWays() {
        shareWays = new ArrayList<>();

        if (channels == null) {
            shareWays.add(new TaskInfo(MyApplication.getResString(R.string.pyquan), R.drawable.app_share_circle, "1"));
            shareWays.add(new TaskInfo(MyApplication.getResString(R.string.weixin), R.drawable.app_share_wechat, "2"));
            shareWays.add(new TaskInfo(MyApplication.getResString(R.string.qq), R.drawable.app_share_qq, "6"));
            shareWays.add(new TaskInfo(MyApplication.getResString(R.string.kongjian), R.drawable.app_share_space, "7"));
            shareWays.add(new TaskInfo(MyApplication.getResString(R.string.weibo), R.drawable.app_share_weibo, "4"));
            shareWays.add(new TaskInfo(MyApplication.getResString(R.string.quan), R.drawable.app_share_colorv, "15"));
            shareWays.add(new TaskInfo(MyApplication.getResString(R.string.friend), R.drawable.app_share_friend, "16"));
            shareWays.add(new TaskInfo(MyApplication.getResString(R.string.group_bar), R.drawable.app_share_group, "18"));
        } else {
            // The static map is built lazily on first use. Codes with no entry are dropped
            // silently, and the kept ones keep the order they were given in.
            if (ShareWaysMap.shareWayMap == null) {
                ShareWaysMap.initShareWayMap();
            }

            for (int i = 0; i < channels.size(); i++) {
                TaskInfo shareWay = ShareWaysMap.shareWayMap.get(channels.get(i));
                if (shareWay != null) {
                    shareWays.add(shareWay);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Only a tap on the backdrop view plays the exit animation; the cancel text calls finish
        // directly with no animation.
        if (v == rootView) {
            startExitAnimation(container, rootView);
        }
    }

    /**
     * The checks run in order: login first, then the pickers for the in-app channels, then
     * statistics, then the request. A login redirect returns without remembering the tap, so the
     * user must tap again.
     */
    private void doShare() {
        if (!ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start(this, true, false);
            return;
        }

        // A friend share with no chosen users posts ShareEvent type 1 and opens FriendActivity.
        // The chosen users arrive through onSelectEvent, which sets user_ids and re-enters here,
        // and this check then passes.
        if (shareChannel.equals("16")
                && EmptyCheckUtil.isEmptyCollection(shareBody.user_ids)) {
            EventBus.getDefault().post(new ShareEvent("", 1, shareChannel));
            Intent intent = new Intent(this, FriendActivity.class);
            intent.putExtra("byUserId", ServerApi.getCurrentUserId());
            intent.putExtra("topTitle", getString(R.string.my_friend));
            startActivity(intent);
            return;
        }

        // The same detour applies to channel 18, skipped once either post ids or group ids are
        // set.
        if (shareChannel.equals("18")
                && EmptyCheckUtil.isEmptyCollection(shareBody.post_ids)
                && EmptyCheckUtil.isEmptyCollection(shareBody.group_ids)) {
            EventBus.getDefault().post(new ShareEvent("", 1, shareChannel));
            PostAndGroupActivity.launchShared(
                    this, true, ServerApi.getCurrentUserId());
            return;
        }

        // 百度统计分享
        if (!isSpecialChannel(shareChannel)) {
            // Only external platforms are counted and get a type 3 ShareEvent; the in-app channels
            // 15, 16 and 18 skip both.
            StatService.onEvent(this, "share_to_platform", "");
            EventBus.getDefault().post(new ShareEvent("", 3, shareChannel));
        }

        executeShare();
    }


    /**
     * Also decides in doShareRequest whether the local picture must be uploaded before the
     * request.
     */
    private boolean isSpecialChannel(String shareChannel) {
        return shareChannel.equals("15")
                || shareChannel.equals("16")
                || shareChannel.equals("18");
    }

    private void executeShare() {

        // The request runs off the main thread; onPreExecute and onPostExecute run on it, so the
        // dialog and UI work happen there.
        new AsyncTask() {
            private ShareObject shareObject;
            private Dialog progressDialog;
            private String errorMsg;
            long startTime ;

            @Override
            protected void onPreExecute() {
                startTime = System.currentTimeMillis();
                progressDialog = AppUtil.showProgressDialog(
                        NewShareActivity.this, getString(R.string.prepar_share));
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return doShareRequest((String[]) params);
            }

            // Returns 1 to share through ShareHelper, 2 to show a server dialog, 3 to ask for
            // phone binding, and -1 on any failure. For example, state 200 with show_dialog false,
            // a blank logo_url and a picture path set copies picture_url into logo_url, resolves
            // mini_path, and returns 1.
            protected Integer doShareRequest(String... strings) {
                shareBody.channel = shareChannel;
                if (EmptyCheckUtil.hasText(sharePicPath)) {
                    shareBody.picture_url = AppConfig.getUserRootDir() + sharePicPath;
                    // The upload happens only for in-app channels and only until it first
                    // succeeds. A failed upload returns -1 with errorMsg unset, so no toast is
                    // shown.
                    if (isSpecialChannel(shareChannel) && !picUploaded) {
                        picUploaded = CloudAdapter.INSTANCE.writeFile(sharePicPath);
                        if (!picUploaded) {
                            return -1;
                        }
                    }
                }
                // execute() blocks, which is allowed here because this code runs in
                // doInBackground.
                Call<BaseResponse<ShareObject>> call = RetrofitManager.getInstance().getApi().requestShare(shareBody, shareChannel);

                try {
                    Response<BaseResponse<ShareObject>> response = call.execute();
                    if (response.body() == null
                            || response.body().data == null) {
                        return -1;
                    }
                    shareObject = response.body().data;
                    // Checked before the state code, so a bind-phone demand wins even when state
                    // is not 200.
                    if (shareObject.need_bind_phone) {
                        return 3;
                    }
                    // This compares the state field of the response body with 200, not the HTTP
                    // status of the response.
                    if (response.body().state == HttpURLConnection.HTTP_OK) {
                        if(!shareObject.show_dialog){
                            if (EmptyCheckUtil.isBlankText(shareObject.logo_url) && EmptyCheckUtil.hasText(shareBody.picture_url)) {
                                shareObject.logo_url = shareBody.picture_url;
                            }
                            shareObject.channel = shareChannel;
                            if (EmptyCheckUtil.hasText(shareObject.logo_url)) {
                                // The mini path is the logo URL with "_mini.jpg" appended, for
                                // example "a.png" becomes "a.png_mini.jpg"; the value stored is
                                // whatever resolveCachedImage returns for the pair.
                                String mini_path = shareObject.logo_url + "_mini.jpg";
                                shareObject.mini_path = shareHandler.resolveCachedImage(shareObject.logo_url, mini_path);
                            }
                            return 1;
                        }else{
                            return 2;
                        }
                    } else {
                        // Only this branch sets errorMsg, so it is the only failure that shows a
                        // toast.
                        errorMsg = shareObject.error_msg;
                        return -1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Integer) result);
            }

            protected void handleResult(Integer result) {

                // 避免多次分享同一个对象, shareBody 对象复用, 这里重置
                shareBody.post_ids = null;
                // The lists are cleared for every result, failure included, so the next tap on 16
                // or 18 opens the picker again.
                shareBody.user_ids = null;
                shareBody.group_ids = null;

                AppUtil.safeDismiss(progressDialog);

                // Measured from onPreExecute, so the logged time covers the upload and the
                // request.
                long elapse = System.currentTimeMillis() - startTime;
                LogController.logInfo(LogModule.MAIN, "分享消耗时间 = " + elapse);

                reportShareResult(result);

                // Only result 1 closes the sheet here. Result 2 closes it through the dialog
                // buttons, while 3 and -1 leave it open for another try.
                if (result == 1) {
                    shareHandler.share(shareObject);
                    startExitAnimation(container, rootView);
                } else if (result == 2){
                    showShareDialog(shareObject);
                } else if (result == 3) {
                    BindPhoneActivity.start(NewShareActivity.this, "common_share", false);
                } else {
                    if (EmptyCheckUtil.hasText(errorMsg)) {
                        ToastUtil.showToast(NewShareActivity.this,errorMsg);
                    }
                }
            }
        }.execute(new String[0]);
    }

    /**
     * Reports only for kind "video" and only on results 1 or 2, sending the channel, action 3 and
     * the item id as event 128.
     */
    private void reportShareResult(int result) {
        if( (result==1 || result==2) && "video".equals(shareBody.kind) ){
            JSONObject object = new JSONObject();
            try{
                object.put("channel", shareBody.channel);
                object.put("action", 3);
                object.put("video_id", shareBody.id);
                Analytics.reportStatus(128, object );
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press a button; both buttons close the
     * sheet, and the positive one first jumps to shareObject.route.
     */
    private void showShareDialog(ShareObject shareObject) {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setContentText(shareObject.dialog_title);
        messageDialog.setLeftText(shareObject.dialog_left_text);
        messageDialog.setRightText(shareObject.dialog_right_text);
        messageDialog.setCancelable(false);
        messageDialog.show();
        messageDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                UnifyJumpHandler.INS.jump(NewShareActivity.this,shareObject.route,false);
                startExitAnimation(container, rootView);
            }

            @Override
            public void onNegative() {
                startExitAnimation(container, rootView);
            }
        });
    }

    /**
     * A chained builder: the constructor takes the required context, id and kind, each setter
     * returns this, and share() hands the whole object to startShare.
     */
    public static class ShareParams {

        private Context context;
        private String shareId;
        private String shareKind;

        private String dmTraceId;
        private String dmSceneId;
        private String dmItemId;

        private String sharePicPath;
        private boolean pushFlag;
        private JSONArray channels;

        /**
         * Read only when channels is still null, where 8 adds the second group of four codes and
         * any other value leaves four.
         */
        private int channelCount = 8;

        public ShareParams(Context context, String shareId, String shareKind) {
            this.context = context;
            this.shareId = shareId;
            this.shareKind = shareKind;
        }

        public ShareParams setDmTrace(String traceId, String sceneId, String itemId) {
            this.dmTraceId = traceId;
            this.dmSceneId = sceneId;
            this.dmItemId = itemId;
            return this;
        }

        public ShareParams setSharePicPath(String sharePicPath) {
            this.sharePicPath = sharePicPath;
            return this;
        }

        public ShareParams setPushFlag(boolean pushFlag) {
            this.pushFlag = pushFlag;
            return this;
        }

        public ShareParams setChannels(JSONArray channels) {
            this.channels = channels;
            return this;
        }

        /**
         * Six codes, without 16 and 18. Because channels is then non-null, channelCount no longer
         * has any effect.
         */
        public ShareParams setDefaultChannels() {
            JSONArray channels = new JSONArray();
            channels.put("2");
            channels.put("1");
            channels.put("6");
            channels.put("7");
            channels.put("4");
            channels.put("15");
            this.channels = channels;
            return this;
        }

        public ShareParams setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public void share() {
            NewShareActivity.startShare(this);
        }
    }

    /**
     * Reads shareWays directly, so it relies on initShareWays having run before setAdapter; it
     * also handles the grid's item clicks.
     */
    public class ShareWayAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        public class ViewHolder {
            public ImageView iconView;
            public TextView nameView;
        }


        @Override
        public int getCount() {
            return shareWays.size();
        }

        public TaskInfo getShareWay(int position) {
            return shareWays.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getShareWay(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            TaskInfo shareWay = shareWays.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(NewShareActivity.this).inflate(R.layout.item_share, parent, false);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.share_logo);
                holder.nameView = (TextView) convertView.findViewById(R.id.share_name);

                // The holder is stored under the tag_first key rather than the default tag, and
                // reused views read it back the same way.
                convertView.setTag(R.id.tag_first, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.tag_first);
            }

            holder.iconView.setImageResource(shareWay.size);
            holder.nameView.setText(shareWay.id);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped item's state is the channel code sent to the server.
            shareChannel = shareWays.get(position).state;
            doShare();
        }
    }

    /**
     * Applies only the first non-empty list, checked in the order groups, posts, users; if groups
     * are present, any posts or users in the same event are ignored. Setting a list lets doShare
     * get past its picker check on the re-entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEvent(SelectGroupOrUserPostEvent event) {
        if (EmptyCheckUtil.hasCollectionItems(event.groupIds)) {
            shareBody.group_ids = event.groupIds;
            doShare();
        } else if (EmptyCheckUtil.hasCollectionItems(event.postIds)) {
            shareBody.post_ids = event.postIds;
            doShare();
        } else if (EmptyCheckUtil.hasCollectionItems(event.userIds)) {
            shareBody.user_ids = event.userIds;
            doShare();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
