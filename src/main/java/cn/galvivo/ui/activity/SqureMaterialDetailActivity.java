/*
 * Shows a shared material with its sharer, and lets the user download it or, when allowed, remove
 * it from a post. A download tap checks the network, then post membership, then opens the download
 * screen with request code 1012. A successful result saves the material locally as type 7 and
 * reports it to the server against the post. Removal is offered through a one-item menu; the
 * server call runs in the background and, on success, a DeletePostMaterialEvent is broadcast and
 * the screen closes. The "post" and "can_delete" extras decide both the membership check and the
 * menu; material comes from the parent activity.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.DialogListItem;
import cn.galvivo.bean.eventbus.DeletePostMaterialEvent;
import cn.galvivo.bean.eventbus.JoinPostEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.PostApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.view.ReportVideoDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SqureMaterialDetailActivity extends MaterialDetailActivity {

    private LinearLayout downloadBox;
    private View moreButton;

    /**
     * The post this material belongs to, taken from the "post" extra. When it is null, download
     * skips the membership check and no delete menu is offered.
     */
    private PostBar post;
    private boolean canDelete;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_squre_material_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadBox = (LinearLayout) findViewById(R.id.download_box);
        downloadBox.setOnClickListener(this);

        ImageView logo = (ImageView) this.findViewById(R.id.logo);
        logo.setOnClickListener(this);
        cn.galvivo.util.helper.ImageLoader.loadImage(logo, material.getUserIcon(), null, R.mipmap.mine_unlogin, false);

        TextView nickName = (TextView) findViewById(R.id.nick_name);
        nickName.setText(material.getUserName());

        TextView shareDate = (TextView) findViewById(R.id.share_time);
        shareDate.setText(JsonFieldUtils.getMySringTime(material.getSharedAt()));

        moreButton = findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        moreButton.setOnClickListener(this);

        this.post = (PostBar) getIntent().getSerializableExtra("post");
        this.canDelete = getIntent().getBooleanExtra("can_delete", false);
        // INVISIBLE, unlike GONE, keeps the button's space in the top bar.
        moreButton.setVisibility((this.post != null && this.canDelete) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The parent handles its own views first; this method only adds handling for the more
        // button and the download box.
        super.onClick(v);
        if (v == moreButton) {
            // Rechecks the condition that decided visibility, so the menu opens only for a post
            // the caller allowed deleting.
            if (this.post != null && this.canDelete) {
                List<DialogListItem> items = new ArrayList<>();
                items.add(new DialogListItem("delete", MyApplication.getAppString(R.string.delete)));
                ReportVideoDialog dialog = new ReportVideoDialog(this, items, true);
                dialog.setListener(new ReportVideoDialog.ReportItemListener() {
                    @Override
                    public void onClick(String key, int index) {
                        if (key.equals("delete")) {
                            // Runs the server call off the main thread. A progress dialog is shown
                            // before the call and dismissed after it.
                            new AsyncTask<String, Void, Boolean>() {
                                private Dialog progressDialog;
                                @Override
                                protected void onPreExecute() {
                                    progressDialog = AppUtil.showProgressDialog(SqureMaterialDetailActivity.this, MyApplication.getAppString(R.string.deleteing));
                                }

                                @Override
                                protected Boolean doInBackground(String... strings) {
                                    return deleteInBackground(strings);
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    onDeleteResult(success);
                                }

                                protected Boolean deleteInBackground(String... params) {
                                    // Sends the post id with the material's status id and server
                                    // id. The returned flag decides what happens next.
                                    return ServerApi.updatePostSceneStatus(post.getIdInServer(), material.getStatuseId(), material.getIdInServer());
                                }

                                protected void onDeleteResult(Boolean isSuccess) {
                                    AppUtil.safeDismiss(progressDialog);
                                    // On failure only the progress dialog is dismissed, and the
                                    // screen stays open.
                                    if (isSuccess) {
                                        EventBus.getDefault().post(new DeletePostMaterialEvent("delete"));
                                        SqureMaterialDetailActivity.this.finish();
                                    }
                                }
                            }.execute();
                        }
                    }
                });
                dialog.show();
            }
        } else if (v == downloadBox) {
            boolean isMobile = NetworkUtils.isMobile();
            // When not on mobile data, the download starts unless there is no network at all, in
            // which case a toast is shown.
            if (!isMobile) {
                if (NetworkUtils.isNoNetwork()) {
                    ToastUtil.showToast(this, getString(R.string.no_net));
                } else {
                    startDownload();
                }
            } else {
                // On mobile data the first tap always prompts and clears the enabled flag. Later
                // taps download at once if the stored choice is yes, and prompt again otherwise.
                if (ApplicationCache.Flags.MaterialDownloadFlags.enabled) {
                    ApplicationCache.Flags.MaterialDownloadFlags.enabled = false;
                    showNotWifiDialog();
                } else if (ApplicationCache.Flags.MaterialDownloadFlags.active) {
                    startDownload();
                } else {
                    showNotWifiDialog();
                }
            }
        }
    }

    private void showNotWifiDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(MyApplication.getAppString(R.string.not_wifi));
        dialog.setContentText(MyApplication.getAppString(R.string.not_wifi_download_info));
        dialog.setLeftText(MyApplication.getAppString(R.string.no));
        dialog.setRightText(MyApplication.getAppString(R.string.yes));
        dialog.setCancelable(false);
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // Stores the yes answer in the shared flags, so later taps on mobile data download
                // without asking.
                ApplicationCache.Flags.MaterialDownloadFlags.active = true;
                startDownload();
            }

            @Override
            public void onNegative() {
                // A no answer clears the stored choice, so the next tap on mobile data asks again.
                ApplicationCache.Flags.MaterialDownloadFlags.active = false;
            }
        });
        dialog.show();
    }

    // Users who are not members of the post must log in and join it before downloading
    private void startDownload() {
        // Only a non-null post that the user does not follow needs membership; with no post, the
        // download goes ahead directly.
        if ((this.post != null && !this.post.getFollowed())) {
            if (!ServerApi.isLoggedIn()) {
                // A guest is sent to login, and this branch does not start the download.
                RegisterAndLoginActivity.start(this, true, false);
            } else {
                MessageDialog msgDialog = new MessageDialog(this);
                msgDialog.setTitle(R.string.tip);
                msgDialog.setContentText(getString(R.string.need_post_member_to_download_material));
                msgDialog.setLeftText(getString(R.string.cancel));
                msgDialog.setRightText(getString(R.string.join));
                msgDialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        // Posts that need admin approval open the join request screen instead, and
                        // no download follows from this branch.
                        if (post.getAdminAgree()) {
                            Intent intent = new Intent(SqureMaterialDetailActivity.this, ApplyJoinPostActivity.class);
                            intent.putExtra("postId", post.getIdInServer());
                            SqureMaterialDetailActivity.this.startActivity(intent);
                        } else {
                            // Open posts are joined directly. Once the join succeeds, a
                            // JoinPostEvent is posted and the download screen opens.
                            joinPost(new Callbacks.ResultCallback() {
                                @Override
                                public void onResult(Object... results) {
                                    EventBus.getDefault().post(new JoinPostEvent("join"));
                                    openDownloadActivity();
                                }
                            });
                        }
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                AppUtil.safeShow(msgDialog);
            }
        } else {
            openDownloadActivity();
        }
    }

    private void openDownloadActivity() {
        Intent intent = new Intent(this, MaterialDownloadActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("material", this.material);
        intent.putExtras(bundle);
        // Request code 1012 is matched in onActivityResult to save the downloaded material.
        startActivityForResult(intent, 1012);
    }

    private void joinPost(Callbacks.ResultCallback callback) {
        new AsyncTask<String, Void, Boolean>() {
            private Dialog progressDialog;
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtil.showProgressDialog(SqureMaterialDetailActivity.this, MyApplication.getAppString(R.string.submit));
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                return followInBackground(strings);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onFollowResult(success);
            }

            protected Boolean followInBackground(String... params) {
                return PostApi.followPost(post.getIdInServer());
            }

            protected void onFollowResult(Boolean isSuccess) {
                AppUtil.safeDismiss(progressDialog);
                if (isSuccess) {
                    // Marks the post as followed locally, so the next download tap skips the
                    // membership prompt.
                    post.setFollowed(true);
                    // The callback runs only on success; a failed join just closes the progress
                    // dialog.
                    if (callback != null) {
                        callback.onResult();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request code 1002 is rebroadcast as a LoginEvent.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            EventBus.getDefault().post(new LoginEvent("login"));
        } else if (requestCode == 1012 && resultCode == RESULT_OK) {
            // The type is set before createOrUpdate, so the local record is stored as type 7.
            material.setMaterialType(7);
            MaterialDao.getInstance().createOrUpdate(material);
            ToastUtil.showToast(this, MyApplication.getAppString(R.string.save_material_library));

            if (this.post != null) {
                // Tells the server about the post and material on a plain background thread; the
                // return value is ignored.
                new Thread() {
                    @Override
                    public void run() {
                        ServerApi.updatePostScene(post.getIdInServer(), material.getIdInServer());
                    }
                }.start();
            }
        }
    }
}
