/*
 * Shows a background-video chooser for a custom scenario held by VideoDetailEditManager. Its
 * single button is bound only when onCreate found a CustomJSONBean. The default option posts a
 * cancel HeaderCropEvent. The network option runs MaterialActivity, turns the first returned item
 * into a HeaderCropEvent on a background thread and posts it. The gallery option opens the video
 * picker. Results leave only as EventBus posts; this fragment does not register with EventBus.
 */
package cn.galvivo.modules.short_film.fragment.video_detail_edit_text_editor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.activity.PhotoSelectorActivity;
import cn.galvivo.modules.short_film.bean.CustomJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.event.HeaderCropEvent;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.manager.VideoDetailEditManager;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.SelfBackground;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.slide.MaterialActivity;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.StatUtils;

import com.blankj.utilcode.util.ToastUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 自定义脚本介绍料
 */

public class EditorPage1CustomFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Only checked for null in initViews, to decide whether the button is bound; none of its
     * fields are read or written here.
     */
    private CustomJSONBean customJson;
    private View chooseBackgroundBtn;

    /**
     * Shared with the network background task, which dismisses it and clears this field once the
     * lookup finishes.
     */
    private LoadingDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScenariosJSONBean scenariosJSONBean = VideoDetailEditManager.INS.getScenario();
        // Only a CustomJSONBean scenario is accepted. Anything else leaves customJson null.
        if (scenariosJSONBean != null && scenariosJSONBean.data instanceof CustomJSONBean) {
            customJson = (CustomJSONBean) scenariosJSONBean.data;
        }
        progressDialog = AppUtil.getProgressDialog(getActivity(), "正在处理背景视频...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editor_page1_custom, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // With no custom scenario the button gets no listener, so the layout shows but does
        // nothing.
        if (customJson == null)
            return;

        chooseBackgroundBtn = view.findViewById(R.id.choose_custom_background_btn);
        chooseBackgroundBtn.setOnClickListener(this);
    }


    private void showChooseBackgroundDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choose_bg, null);
        TextView tv_default = (TextView) view.findViewById(R.id.tv_default);
        TextView tv_network = (TextView) view.findViewById(R.id.tv_network);
        TextView tv_gallery = (TextView) view.findViewById(R.id.tv_gallery);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

        // Each option dismisses the sheet itself and records its own analytics event.
        tv_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeaderCropEvent cropEvent = new HeaderCropEvent("cancel-headerCropEvent");
                EventBus.getDefault().post(cropEvent);
                dialog.dismiss();

                StatUtils.recordEvent(20517);
            }
        });
        tv_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UUID ties the dispatch listener to this launch of MaterialActivity, so its
                // result comes back through onDone.
                final String uuid = AppUtil.getUUID();
                MaterialActivity.start(getActivity(), uuid, 1, false);
                ActivityDispatchManager.INS.setDispatchListener(uuid, new ActivityDispatchManager.DispatchListener() {
                    @Override
                    public void onDone(final BaseActivity activity, final Object result) {
                        new AsyncTask<Void, Void, HeaderCropEvent>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // The material screen is finished before the progress dialog is
                                // shown. The dialog was built with this fragment's activity in
                                // onCreate.
                                activity.finish();
                                AppUtil.safeShow(progressDialog);
                            }

                            @Override
                            protected HeaderCropEvent doInBackground(Void... voids) {
                                return buildEvent(voids);
                            }

                            @Override
                            protected void onPostExecute(HeaderCropEvent event) {
                                deliverEvent(event);
                            }

                            // Only the first Normal of the result is used: AppConfig.rootDir plus
                            // its background video path is matched through ShortFilmJSONManager.
                            // An empty or null list, or a path with no match, yields null and ends
                            // in the toast.
                            protected HeaderCropEvent buildEvent(Void... voids) {
                                HeaderCropEvent event = null;
                                List<Normal> normals = (List<Normal>) result;

                                if (EmptyCheckUtil.hasCollectionItems(normals)) {
                                    SelfBackground bg = new SelfBackground();
                                    bg.setType("video");
                                    Normal normal = normals.get(0);
                                    ResourceFile video = normal.getBack().getVideo();
                                    String url = AppConfig.rootDir + video.getPath();
                                    event = new HeaderCropEvent("headerCropEvent");
                                    event.bgVideo = ShortFilmJSONManager.INS.getOriginBgVideoByPath(url);
                                    if (event.bgVideo == null) {
                                        return null;
                                    }
                                    // Here the scene id is taken from normal.getId(), whereas the
                                    // album and head editors use the material's server id.
                                    event.bgVideo.scene_id = normal.getId();
                                    event.bgVideo.scene_id = normal.getId();

                                    return event;
                                }

                                return event;
                            }

                            // Calls super.onPostExecute directly, because the overridden
                            // onPostExecute forwards here. It then dismisses the progress dialog
                            // before posting the event or showing the toast.
                            protected void deliverEvent(HeaderCropEvent result) {
                                super.onPostExecute(result);
                                AppUtil.safeDismiss(progressDialog);
                                progressDialog = null;

                                if (result != null) {
                                    EventBus.getDefault().post(result);
                                } else {
                                    ToastUtils.showShort("无效的背景视频");
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onBack(BaseActivity activity) {
                        // Backing out only closes the material screen; no HeaderCropEvent is
                        // posted.
                        activity.finish();
                    }
                });
                dialog.dismiss();

                StatUtils.recordEvent(20515);
            }
        });


        tv_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoSelectorActivity.startVideo(getActivity());
                dialog.dismiss();

                StatUtils.recordEvent(20516);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                StatUtils.recordEvent(20518);
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the background button is handled; any other view passed in is ignored.
        if (v == chooseBackgroundBtn) {
            showChooseBackgroundDialog();
            StatUtils.recordEvent(20508);
        }
    }
}
