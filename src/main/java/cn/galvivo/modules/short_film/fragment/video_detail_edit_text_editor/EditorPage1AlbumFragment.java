/*
 * Edits the photo-album scenario that VideoDetailEditManager currently holds. A text field writes
 * straight into the scenario's PhotoJSONBean, a label shows how many photos it holds, and a bottom
 * sheet picks a background video. onCreate must run before onCreateView, because initViews binds
 * nothing unless onCreate found a PhotoJSONBean. The fragment stays registered on EventBus from
 * onCreate to onDestroy, so a "refresh" StringEvent rereads the photo count. The background
 * choices return nothing to this fragment; their results leave as HeaderCropEvent posts on
 * EventBus.
 */
package cn.galvivo.modules.short_film.fragment.video_detail_edit_text_editor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.activity.PhotoSelectorActivity;
import cn.galvivo.modules.short_film.activity.SecondaryPhotosEditActivity;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.event.HeaderCropEvent;
import cn.galvivo.modules.short_film.event.StringEvent;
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

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 照片设置
 */

public class EditorPage1AlbumFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The same object as the manager's scenario data, cast rather than copied, so ContentWatcher's
     * writes change the scenario itself. It is null when there is no scenario or the scenario
     * holds another type.
     */
    private PhotoJSONBean photoJson;
    private EditText editText;
    private TextView selectedText, rangeText;

    private View chooseBackgroundBtn;

    /**
     * Created in onCreate and shared with the background-video task, whose deliverEvent dismisses
     * it and then sets this field to null.
     */
    private LoadingDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a PhotoJSONBean scenario is accepted. Any other data, or no scenario at all, leaves
        // photoJson null and the view unbound.
        ScenariosJSONBean scenariosJSONBean = VideoDetailEditManager.INS.getScenario();
        if (scenariosJSONBean != null && scenariosJSONBean.data instanceof PhotoJSONBean) {
            photoJson = (PhotoJSONBean) scenariosJSONBean.data;
        }
        progressDialog = AppUtil.getProgressDialog(getActivity(), "正在处理背景视频...");
        // Paired with unregister in onDestroy, so onMessageEvent receives events only between
        // these two callbacks.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editor_page1_text_album, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View view) {
        // Without a photo scenario no views are looked up or given listeners, so taps on the
        // inflated layout do nothing.
        if (photoJson == null)
            return;

        editText = (EditText) view.findViewById(R.id.edit_text);
        editText.addTextChangedListener(new ContentWatcher());
        // Returning false leaves the long press unconsumed, so the EditText's own long-click
        // handling still runs after the keyboard is shown.
        editText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                KeyboardUtils.showSoftInput(editText);
                return false;
            }
        });
        chooseBackgroundBtn = view.findViewById(R.id.choose_custom_background_btn);
        chooseBackgroundBtn.setOnClickListener(this);
        editText.setOnClickListener(this);
        // The Text holder must exist before setText below. That setText already fires
        // ContentWatcher, which writes into photoJson.text.content.
        if (photoJson.text == null) {
            photoJson.text = new PhotoJSONBean.Text();
        }

        if (photoJson.text.content != null) {
            editText.setText(photoJson.text.content);
        }

        rangeText = (TextView) view.findViewById(R.id.num_range_text);
        selectedText = (TextView) view.findViewById(R.id.num_selected_text);
        View selectorView = view.findViewById(R.id.selector_view);
        // Opens the secondary photo editor. This fragment rereads the photo count only in
        // initViews and when a "refresh" StringEvent arrives.
        selectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatUtils.recordEvent(20422);
                SecondaryPhotosEditActivity.LAUNCHER.start(getActivity());
            }
        });
        updateCountText();
    }

    /**
     * Reads the scenario from the manager again instead of using photoJson, so the count reflects
     * whatever scenario the manager holds now. For example, with 3 entries in photos the selected
     * label shows the number 3.
     */
    private void updateCountText() {
        ScenariosJSONBean scenariosJSONBean = VideoDetailEditManager.INS.getScenario();
        Object sceneData = scenariosJSONBean.data;
        if (!(sceneData instanceof PhotoJSONBean)) {
            return;
        }

        PhotoJSONBean photoJSONBean = (PhotoJSONBean) sceneData;
        int select = photoJSONBean.photos.size();
        rangeText.setText("编辑照片");
        selectedText.setText("已选" + select + "张");
    }

    /**
     * Runs on the main thread because it updates TextViews. Any message other than "refresh" is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringEvent event) {
        if (event.getmMessage().equals("refresh")) {
            updateCountText();
        }
    }

    /**
     * Mirrors each edit into photoJson.text.content once the change is applied. The two callbacks
     * before and during the change are left empty.
     */
    private class ContentWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (photoJson != null) {
                photoJson.text.content = s.toString();
            }
        }

    }


    /**
     * Offers four choices, and each one records its own analytics event. Default posts a
     * HeaderCropEvent tagged "cancel-headerCropEvent". Network opens MaterialActivity and waits
     * for its result. Gallery opens the video picker. Cancel only closes the sheet.
     */
    private void showChooseBackgroundDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choose_bg, null);
        TextView tv_default = (TextView) view.findViewById(R.id.tv_default);
        TextView tv_network = (TextView) view.findViewById(R.id.tv_network);
        TextView tv_gallery = (TextView) view.findViewById(R.id.tv_gallery);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

        tv_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeaderCropEvent cropEvent = new HeaderCropEvent("cancel-headerCropEvent");
                EventBus.getDefault().post(cropEvent);
                dialog.dismiss();
                StatUtils.recordEvent(20430);
            }
        });
        tv_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UUID ties the dispatch listener to this one MaterialActivity launch, so that
                // launch's result arrives in onDone below.
                final String uuid = AppUtil.getUUID();
                MaterialActivity.start(getActivity(), uuid, 1, false);
                ActivityDispatchManager.INS.setDispatchListener(uuid, new ActivityDispatchManager.DispatchListener() {
                    @Override
                    public void onDone(final BaseActivity activity, final Object result) {
                        // Runs on THREAD_POOL_EXECUTOR rather than the serial default executor, so
                        // it is not queued behind other AsyncTasks. onPreExecute first finishes
                        // the material screen and shows the progress dialog.
                        new AsyncTask<Void, Void, HeaderCropEvent>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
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

                            // Uses only the first Normal in the result: AppConfig.rootDir plus its
                            // background video path is looked up through ShortFilmJSONManager. An
                            // empty list or a path that matches nothing gives null, and
                            // deliverEvent turns null into a toast.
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
                                    // The scene id is the material's server id converted to a
                                    // String.
                                    event.bgVideo.scene_id = String.valueOf(normal.matrilIdInserver);
                                    return event;
                                }

                                return event;
                            }

                            // Calls super.onPostExecute directly, because onPostExecute itself is
                            // overridden to forward here.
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
                        // Backing out of the material screen only closes it, and no event is
                        // posted.
                        activity.finish();
                    }
                });
                dialog.dismiss();
                StatUtils.recordEvent(20428);
            }
        });


        tv_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoSelectorActivity.startVideo(getActivity());
                dialog.dismiss();
                StatUtils.recordEvent(20429);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                StatUtils.recordEvent(20431);
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Compares against the view references stored in initViews. Any other view passed in
        // records nothing.
        if (v == chooseBackgroundBtn) {
            showChooseBackgroundDialog();

            StatUtils.recordEvent(20414);
        } else if (v == editText) {
            StatUtils.recordEvent(20413);
        }
    }

}
