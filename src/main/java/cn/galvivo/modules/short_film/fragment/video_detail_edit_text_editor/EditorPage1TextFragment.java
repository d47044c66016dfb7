/*
 * Edits the text of the current text-type scenario held by VideoDetailEditManager and lets the
 * user replace that scenario's background. onCreate caches the scenario's TextJSONBean and a
 * progress dialog, and initViews wires the EditText so that every change is written straight back
 * into that bean by TextChangeWatcher. The background button opens a bottom sheet with four
 * choices. Default posts a cancel HeaderCropEvent at once. Network starts MaterialActivity and
 * waits for its result through ActivityDispatchManager, keyed by a fresh UUID. Gallery starts
 * PhotoSelectorActivity. In the network branch the picked video is resolved on a worker thread,
 * and the result is either posted on the main thread or replaced by a toast.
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
import cn.galvivo.modules.short_film.activity.VideoDetailEditActivity;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.TextJSONBean;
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

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EditorPage1TextFragment extends BaseFragment implements View.OnClickListener {

    private View chooseBackgroundButton;
    private EditText editText;
    /**
     * This is the scenario's own data object, so edits change the shared scenario directly. It
     * stays null when there is no scenario or its data is not text, and initViews then skips all
     * setup.
     */
    private TextJSONBean textData;
    /**
     * Created once in onCreate; onPostExecute sets it to null after the first network-video pick
     * finishes.
     */
    private LoadingDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScenariosJSONBean scenario = VideoDetailEditManager.INS.getScenario();
        if (scenario != null && scenario.data instanceof TextJSONBean) {
            textData = (TextJSONBean) scenario.data;
        }
        progressDialog = AppUtil.getProgressDialog(getActivity(), "正在处理背景视频...");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_editor_page1_text, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        // With no text data no views are looked up or wired, so editText stays null and getText
        // returns null.
        if (textData == null) return;

        editText = (EditText) rootView.findViewById(R.id.edit_text);
        editText.setOnClickListener(this);
        editText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                KeyboardUtils.showSoftInput(editText);
                // Returning false leaves the long press unconsumed, so the EditText's own
                // long-click handling still runs after the keyboard is shown.
                return false;
            }
        });
        editText.addTextChangedListener(new TextChangeWatcher());

        chooseBackgroundButton = rootView.findViewById(R.id.choose_custom_background_btn);
        chooseBackgroundButton.setOnClickListener(this);

        // The watcher is already attached, so this setText also fires afterTextChanged and writes
        // the same string back into scenario_text. In add mode the stored text is not shown at
        // all.
        if (textData != null && textData.scenario_text != null && !VideoDetailEditActivity.addMode) {
            editText.setText(textData.scenario_text);
        }
    }

    /**
     * Returns null when the view was never built, either because onCreateView has not run or
     * because there was no text data.
     */
    public String getText() {
        return editText != null ? editText.getText().toString() : null;
    }

    @Override
    public void onClick(View v) {
        // Compares view identity against the cached fields rather than ids.
        if (v == chooseBackgroundButton) {
            showBackgroundDialog();

            StatUtils.recordEvent(20508);

        } else if (v == editText) {

            StatUtils.recordEvent(20507);
        }
    }

    //显示背景编辑框
    private void showBackgroundDialog() {
        // A new sheet is built on every click, and each option's listener closes over this
        // instance so it can dismiss it.
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialog);
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choose_bg, null);
        TextView tv_default = (TextView) dialogView.findViewById(R.id.tv_default);
        TextView tv_network = (TextView) dialogView.findViewById(R.id.tv_network);
        TextView tv_gallery = (TextView) dialogView.findViewById(R.id.tv_gallery);
        TextView tv_cancel = (TextView) dialogView.findViewById(R.id.tv_cancel);
        //默认
        tv_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the tag string separates this cancel event from the "headerCropEvent"
                // posted for a chosen network video.
                HeaderCropEvent event = new HeaderCropEvent("cancel-headerCropEvent");
                EventBus.getDefault().post(event);
                dialog.dismiss();

                StatUtils.recordEvent(20517);
            }
        });
        //网络视频
        tv_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The UUID ties this MaterialActivity launch to the listener registered below, so
                // the picker's result reaches this fragment's callbacks.
                final String flowId = AppUtil.getUUID();
                MaterialActivity.start(getActivity(), flowId, 1, false);

                ActivityDispatchManager.INS.setDispatchListener(flowId, new ActivityDispatchManager.DispatchListener() {

                    @Override
                    public void onDone(final BaseActivity activity, final Object data) {
                        new AsyncTask<Void, Void, HeaderCropEvent>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // Runs on the main thread before the background work. It closes
                                // the picker and covers the lookup with the progress dialog.
                                activity.finish();
                                AppUtil.safeShow(progressDialog);
                            }

                            @Override
                            protected HeaderCropEvent doInBackground(Void... voids) {
                                // The result is treated as a List whose first element is a Normal,
                                // and only that element is used. A null or empty list returns
                                // null, which leads to the toast.
                                List list = (List) data;
                                if (EmptyCheckUtil.hasCollectionItems(list)) {

                                    SelfBackground self = new SelfBackground();
                                    self.setType("video");

                                    Normal normal = (Normal) list.get(0);
                                    ResourceFile file = normal.getBack().getVideo();

                                    // The stored path is relative to AppConfig.rootDir, so it is
                                    // prefixed to form the full video path.
                                    String videoPath = AppConfig.rootDir + file.getPath();

                                    HeaderCropEvent event = new HeaderCropEvent("headerCropEvent");

                                    // If the manager cannot resolve a background video for this
                                    // path, null is returned, which the UI reports as an invalid
                                    // background.
                                    event.bgVideo = ShortFilmJSONManager.INS.getOriginBgVideoByPath(videoPath);
                                    if (event.bgVideo != null) {
                                        // The server-side material id is stored as a string scene
                                        // id on the resolved background.
                                        event.bgVideo.scene_id = String.valueOf(normal.matrilIdInserver);
                                    } else {
                                        return null;
                                    }
                                    return event;
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(HeaderCropEvent event) {
                                super.onPostExecute(event);
                                // The progress dialog is dismissed on the main thread before
                                // either outcome is reported.
                                AppUtil.safeDismiss(progressDialog);
                                progressDialog = null;
                                if (event != null) {
                                    EventBus.getDefault().post(event);
                                } else {
                                    ToastUtils.showShort("无效的背景视频");
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onBack(BaseActivity activity) {
                        // Backing out only closes the picker; no event is posted, and the bottom
                        // sheet was already dismissed.
                        activity.finish();
                    }
                });

                // The sheet closes right after the picker is launched, without waiting for its
                // result.
                dialog.dismiss();

                StatUtils.recordEvent(20515);
            }
        });
        //本地图库
        tv_gallery.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The gallery result is not handled in this fragment; the sheet simply closes.
                PhotoSelectorActivity.startVideo(getActivity());
                dialog.dismiss();

                StatUtils.recordEvent(20516);
            }
        });
        //取消
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses only when the sheet is still visible.
                if (dialog.isShowing()){
                    dialog.dismiss();
                }

                StatUtils.recordEvent(20518);
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }


    /**
     * Keeps textData.scenario_text equal to the EditText's content after every change, including
     * changes made by setText.
     */
    private class TextChangeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            if (textData != null)
                textData.scenario_text = s.toString();
        }
    }
}
