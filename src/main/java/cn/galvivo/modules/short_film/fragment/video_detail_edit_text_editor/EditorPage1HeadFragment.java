/*
 * Edits the head scenario held by VideoDetailEditManager. Two text fields write the title and
 * subtitle straight into its HeadJSONBean, a director button opens DirectorEditDialog on the same
 * bean, and a bottom sheet picks a background video. Unlike the album and custom editors, the
 * scenario lookup and the progress dialog are set up in onCreateView, so both are redone each time
 * the view is recreated. On the network path, MaterialActivity is finished only after the
 * HeaderCropEvent has been posted or the failure toast shown.
 */
package cn.galvivo.modules.short_film.fragment.video_detail_edit_text_editor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.text.Editable;
import android.text.InputFilter;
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
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean.HeadJSONBean;
import cn.galvivo.modules.short_film.event.HeaderCropEvent;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.manager.VideoDetailEditManager;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.modules.short_film.view.DirectorEditDialog;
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
 * 片头片尾
 */

public class EditorPage1HeadFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept so onCreateView can test its data type. headJson is that data cast, not a copy.
     */
    private ScenariosJSONBean scenario;
    private HeadJSONBean headJson;

    private View directorBtn;
    private EditText titleEditText;
    private EditText subtitleEditText;

    /**
     * Caps for the LengthFilters in initViews: 12 characters for the title and 15 for the
     * subtitle.
     */
    private int maxTitleLength = 12;
    private int maxSubtitleLength = 15;

    private View chooseBackgroundBtn;

    private LoadingDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editor_page1_head,
                container, false);
        // Read here rather than in onCreate, so each new view binds to whatever scenario the
        // manager holds at that moment.
        scenario = VideoDetailEditManager.INS
                .getScenario();

        if (scenario != null && scenario.data instanceof HeadJSONBean) {
            headJson = (HeadJSONBean) scenario.data;
        }
        initViews(view);
        // Created after initViews on every view creation, and shared with the background task,
        // which dismisses it and then sets the field to null.
        progressDialog = AppUtil.getProgressDialog(getActivity(), "正在处理背景视频...");
        return view;
    }

    private void initViews(View view) {
        // Without a HeadJSONBean no views are bound, so none of the buttons or fields respond.
        if (headJson == null)
            return;
        titleEditText = (EditText) view.findViewById(R.id.title_edit_text);
        subtitleEditText = (EditText) view.findViewById(R.id.subtitle_edit_text);
        chooseBackgroundBtn = view.findViewById(R.id.choose_custom_background_btn);
        chooseBackgroundBtn.setOnClickListener(this);
        directorBtn = view.findViewById(R.id.director_btn);

        // The stored values are set before the watchers are attached, so loading them does not
        // write them back into headJson.
        titleEditText.setText(headJson.title);
        subtitleEditText.setText(headJson.sub_title);

        // The filters are installed after setText, so they limit only later edits. A stored title
        // longer than 12 characters is shown untrimmed.
        titleEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxTitleLength) });
        subtitleEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSubtitleLength) });

        titleEditText.addTextChangedListener(new FieldWatcher(FieldWatcher.INDEX_TITLE));
        subtitleEditText.addTextChangedListener(new FieldWatcher(FieldWatcher.INDEX_SUB_TITLE));
        directorBtn.setOnClickListener(this);
        titleEditText.setOnClickListener(this);
        subtitleEditText.setOnClickListener(this);
    }

    /**
     * One watcher per field, selected by index. INDEX_TITLE (0) writes headJson.title and
     * INDEX_SUB_TITLE (3) writes headJson.sub_title. Any other index changes nothing.
     */
    class FieldWatcher implements TextWatcher {
        public final static int INDEX_TITLE = 0;
        public final static int INDEX_SUB_TITLE = 3;

        private int fieldIndex;

        public FieldWatcher(int fieldIndex) {
            this.fieldIndex = fieldIndex;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (fieldIndex == FieldWatcher.INDEX_TITLE) {
                headJson.title = s.toString();
                return;
            }
            if (fieldIndex == FieldWatcher.INDEX_SUB_TITLE) {
                headJson.sub_title = s.toString();
                return;
            }
        }
    }

    /**
     * Passes the same headJson that the text fields write to. The host activity is set as owner
     * before the dialog is shown through AppUtil.safeShow.
     */
    private void showDirectorDialog() {
        DirectorEditDialog dialog = new DirectorEditDialog(getActivity(),
                headJson);
        dialog.setOwnerActivity(getActivity());
        AppUtil.safeShow(dialog);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id, and each branch records its own analytics event. Taps on the two
        // text fields only record that event.
        switch (v.getId()) {
        case R.id.director_btn:
            showDirectorDialog();
            StatUtils.recordEvent(20609);
            break;
        case R.id.title_edit_text:
            StatUtils.recordEvent(20607);
            break;
        case R.id.subtitle_edit_text:
            StatUtils.recordEvent(20608);
            break;
        case R.id.choose_custom_background_btn:
            showChooseBackgroundDialog();
            StatUtils.recordEvent(20610);
            break;
        default:
            break;
        }
    }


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
                StatUtils.recordEvent(20619);
            }
        });
        tv_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tapped option is handed to ClickDebouncer before anything is launched; the
                // gallery option below does the same.
                ClickDebouncer.disableViewBriefly(v);

                // The UUID ties the dispatch listener to this launch of MaterialActivity, so its
                // result comes back through onDone.
                final String uuid = AppUtil.getUUID();
                MaterialActivity.start(getActivity(), uuid,
                        1, false);
                ActivityDispatchManager.INS.setDispatchListener(uuid, new ActivityDispatchManager.DispatchListener() {
                    @Override
                    public void onDone(final BaseActivity activity, final Object result) {
                        // onPreExecute here only shows the progress dialog, and the material
                        // screen stays open until deliverEvent finishes it.
                        new AsyncTask<Void, Void, HeaderCropEvent>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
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

                            // Uses only the first Normal of the result: AppConfig.rootDir plus its
                            // background video path is matched through ShortFilmJSONManager. An
                            // empty or null list, or a path with no match, returns null and leads
                            // to the toast.
                            protected HeaderCropEvent buildEvent(Void... voids) {
                                HeaderCropEvent event = null;
                                List<Normal> normals = (List<Normal>) result;

                                if (EmptyCheckUtil
                                        .hasCollectionItems(normals)) {
                                    SelfBackground bg = new SelfBackground();
                                    bg.setType("video");
                                    Normal normal = normals.get(0);
                                    ResourceFile video = normal
                                            .getBack().getVideo();
                                    String url = AppConfig.rootDir
                                            + video.getPath();
                                    event = new HeaderCropEvent(
                                            "headerCropEvent");
                                    event.bgVideo = ShortFilmJSONManager.INS
                                            .getOriginBgVideoByPath(url);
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

                            // Calls super.onPostExecute directly, because onPostExecute is
                            // overridden to forward here. The progress dialog is dismissed before
                            // the result is posted.
                            protected void deliverEvent(HeaderCropEvent result) {
                                super.onPostExecute(result);
                                AppUtil.safeDismiss(progressDialog);
                                progressDialog = null;
                                if (result != null) {
                                    EventBus.getDefault().post(result);
                                } else {
                                    ToastUtils.showShort("无效的背景视频");
                                }
                                // Finished last, after the post or the toast, so the material
                                // screen stays up for the whole lookup.
                                activity.finish();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onBack(BaseActivity activity) {
                        // Backing out only closes the material screen; no event is posted.
                        activity.finish();
                    }
                });
                dialog.dismiss();
                StatUtils.recordEvent(20617);
            }
        });


        tv_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClickDebouncer.disableViewBriefly(v);

                PhotoSelectorActivity.startVideo(getActivity());
                dialog.dismiss();
                StatUtils.recordEvent(20618);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only if the sheet is still showing, and the analytics event is
                // recorded either way.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                StatUtils.recordEvent(20620);
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

}
