/*
 * Shows a screenshot file passed in the "path" extra above a grid of four share targets. On the
 * first resume a background thread retries decoding the file every 300 ms until it gets a bitmap,
 * then sets it on the image view through the main handler. Tapping a target stores its channel
 * code and routes it: not logged in opens login, the "19" item opens the help screen with the
 * image, and the others share the image through ShareHelper, posting a ShareEvent unless the
 * channel is 15, 16 or 18. The last grid item's logo plays a looping zoom animation.
 */
package cn.galvivo.modules.main.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.eventbus.ShareEvent;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.server.bean.TaskInfo;
import cn.galvivo.ui.activity.HelpActivity;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.util.event.Analytics;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ScreenShootActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Written by the decode thread and read by the runnable it posts to the main handler.
     */
    private Bitmap bitmap;
    private String imagePath;
    private TextView titleView;
    private TextView cancelButton;
    private ImageView imageView;

    private GridView gridView;
    private String selectedChannel;
    private List<TaskInfo> shareItems;
    /**
     * Makes onResume start the decode thread only once per activity instance.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_shoot);

        Analytics.reportStatusOnly(201);

        // Must run before the adapter below is created, because getCount reads shareItems.
        initShareItems();
        imagePath = getIntent().getStringExtra("path");
        titleView = (TextView) findViewById(com.moxin.caipai.R.id.title_text);
        imageView = (ImageView) findViewById(R.id.image);

        titleView.getPaint().setFakeBoldText(true);
        gridView = (GridView) findViewById(R.id.item_grid_view);
        ShareAdapter adapter = new ShareAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);
        cancelButton = (TextView) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Later resumes return here, so returning from a share or login screen does not decode
        // again.
        if (firstResume) {
            firstResume = false;
        } else {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sleeps before each attempt, so even the first decode waits 300 ms, and it keeps
                // trying while decodeFile returns null.
                while (true) {
                    if (bitmap == null) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        bitmap = BitmapFactory.decodeFile(imagePath);
                    } else {
                        break;
                    }
                }
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();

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
    }

    /**
     * The path goes in the "path" extra, read in onCreate for display and sharing.
     */
    public static void start(Context context, String path) {
        Intent intent = new Intent(context, ScreenShootActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    /**
     * Each entry holds a display string, a drawable and a channel code; getView reads them back
     * from id and size, and onItemClick reads the code from state. List order is grid order, so
     * the "19" entry is last and gets the animation.
     */
    private void initShareItems() {
        shareItems = new ArrayList<TaskInfo>();
        shareItems.add(new TaskInfo(MyApplication.getAppString(R.string.pyquan), R.drawable.app_share_circle, "1"));
        shareItems.add(new TaskInfo(MyApplication.getAppString(R.string.weixin), R.drawable.app_share_wechat, "2"));
        shareItems.add(new TaskInfo(MyApplication.getAppString(R.string.qq), R.drawable.app_share_qq, "6"));
        shareItems.add(new TaskInfo(MyApplication.getAppString(R.string.fk), R.drawable.app_share_feedback, "19"));
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            finish();
            return;
        }
    }

    /**
     * selectedChannel must be set first, as onItemClick does; the login branch does not resume the
     * share afterwards.
     */
    private void onShareChosen() {
        /**
         * TODO 这里的channel为什么是硬编码 需要描述
         */
        if (!ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start(this, true, false);
        } else if (selectedChannel.equals("19")) {
            Analytics.reportStatusOnly(202);
            HelpActivity.startWithPath(this, imagePath, false);
            finish();
        } else {
            // With the four items built here, this check passes for channels "1", "2" and "6", so
            // each of them is counted and posts a ShareEvent.
            if (!isSpecialChannel(selectedChannel)) {
                StatService.onEvent(this, "share_to_platform", "");
                EventBus.getDefault().post(new ShareEvent("", 3, selectedChannel));
            }
            shareImage();
        }
    }

    private boolean isSpecialChannel(String channel) {
        return channel.equals("15") || channel.equals("16") || channel.equals("18");
    }

    /**
     * The local image path is used both as logo_url and as mini_path, with share_type "image".
     */
    private void shareImage() {
        ShareHelper shareHelper = new ShareHelper(this);
        ShareObject shareObject = new ShareObject();
        shareObject.channel = selectedChannel;
        shareObject.logo_url = imagePath;
        shareObject.mini_path = imagePath;
        shareObject.share_type = "image";
        shareHelper.shareImage(shareObject);
    }

    /**
     * Serves as both the grid's adapter and its item click listener, so positions map directly
     * into shareItems.
     */
    public class ShareAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {


        @Override
        public Object getItem(int position) {
            return getShareItem(position);
        }

        @Override
        public int getCount() {
            return shareItems.size();
        }

        public TaskInfo getShareItem(int index) {
            return shareItems.get(index);
        }

        /**
         * The holder is cached under the R.id.tag_first key so recycled views skip the
         * findViewById calls.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaskInfo item = shareItems.get(position);
            ShareViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ScreenShootActivity.this).inflate(R.layout.item_screen_shoot_share, parent, false);
                holder = new ShareViewHolder();
                holder.logoView = (ImageView) convertView.findViewById(R.id.share_logo);
                holder.nameView = (TextView) convertView.findViewById(R.id.share_name);
                convertView.setTag(R.id.tag_first, holder);
            } else {
                holder = (ShareViewHolder) convertView.getTag(R.id.tag_first);
            }
            holder.logoView.setImageResource(item.size);
            holder.nameView.setText(item.id);

            // Only the last position animates; the repeat count is INFINITE, and the end listener
            // also loads a fresh animation and restarts it on the same logo.
            if (position == getCount() - 1) {
                Animation zoomAnimation = AnimationUtils.loadAnimation(ScreenShootActivity.this, R.anim.zoom_screen_shoot_reflection);
                final ShareViewHolder finalHolder = holder;
                zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Animation anim = AnimationUtils.loadAnimation(ScreenShootActivity.this, R.anim.zoom_screen_shoot_reflection);
                        anim.setAnimationListener(this);
                        finalHolder.logoView.startAnimation(anim);
                    }
                });
                zoomAnimation.setRepeatCount(Animation.INFINITE);
                holder.logoView.startAnimation(zoomAnimation);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Copies the tapped item's channel code before routing, because onShareChosen reads it
            // from the field.
            ScreenShootActivity.this.selectedChannel = shareItems.get(position).state;
            onShareChosen();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ShareViewHolder {
            public ImageView logoView;
            public TextView nameView;
        }
    }
}
