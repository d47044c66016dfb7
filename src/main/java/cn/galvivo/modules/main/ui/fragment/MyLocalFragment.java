/*
 * Shows either the user's local works or their saved drafts as a list, with upload state on each
 * row. onCreateView wires the XBaseView to a LocalWorkAdapter, a WorksLoader and the shared upload
 * presenter. loadData or an UpdateEvent calls loadCloudState, which fetches the cloud display flag
 * over Retrofit and then refreshes the adapter through unifyListener; its fetchList reads works
 * from WorksLoader and marks queued ones. Upload callbacks change uploadStatus and progress on the
 * listed objects and post a full redraw, and bindWork reads those fields to choose between the
 * upload icon and the progress text. The is_draft argument, set by newInstance and read in
 * onCreate, decides which loader call, casts and click actions apply.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Works;
import cn.galvivo.bean.eventbus.UpdateEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.main.callback.ActionListener;
import cn.galvivo.modules.main.model.bean.CloudUserDisplayEntity;
import cn.galvivo.modules.main.presenter.LocalAndDraftUploadPresenter;
import cn.galvivo.modules.main.presenter.WorkMenuPresenter;
import cn.galvivo.modules.main.presenter.WorksLoader;
import cn.galvivo.modules.main.ui.activity.LocalSlidePreviewActivity;
import cn.galvivo.net.retrofit.BaseResponseTransformer;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.handler.SerializeConst;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.StatSender;

import com.bumptech.glide.Glide;

import io.reactivex.observers.DisposableObserver;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements WorkActionListener so WorkMenuPresenter can report a changed slide or a newly added
 * work, which the fragment then reflects in the list.
 */
public class MyLocalFragment extends BaseFragment implements WorkMenuPresenter.WorkActionListener {

    /**
     * List view bound by LocalWorkAdapter; its getData() is the live list that the upload
     * callbacks scan and change in place.
     */
    private XBaseView<Works, LocalWorkAdapter.WorkViewHolder> workList;

    /**
     * Visible only while the list holds no items, as decided by updateBlankView.
     */
    private BlankView blankView;

    /**
     * Data source passed to adapter.refreshData: fetchList supplies the rows and setLoadComplete
     * updates the empty view once loading ends.
     */
    BaseListLoader.DataSource unifyListener = new BaseListLoader.EmptyDataSource<Works>() {
        @Override
        public List<Works> fetchList(boolean forRefresh) {
            List<Works> list;
            // items already queued for upload are shown as waiting
            if (isDraft) {
                // In draft mode every element is cast to Draft, so loadCollectedWorks has to yield
                // only Draft objects here or the cast throws ClassCastException.
                list = dataRepository.loadCollectedWorks();
                for (int i = 0; i < list.size(); i++) {
                    Draft draft = (Draft) list.get(i);
                    // Example: if the presenter already queues code X when the list reloads, the
                    // fresh Draft for X gets status 2, and bindWork then shows the waiting text
                    // instead of the upload icon.
                    if (uploadPresenter.isWaiting(draft.getSlideCode())) {
                        draft.uploadStatus = 2;
                    }
                }
            } else {
                // In local mode every element is cast to Slide, so loadLocalWorks has to yield
                // only Slide objects or subclasses.
                list = dataRepository.loadLocalWorks();
                for (int i = 0; i < list.size(); i++) {
                    Slide slide = (Slide) list.get(i);
                    if (uploadPresenter.isWaiting(slide.getSlideCode())) {
                        slide.uploadStatus = 2;
                    }
                }
            }
            return list;
        }

        @Override
        public void setLoadComplete(boolean IsLoadComplete) {
            // Only a finished load updates the empty view; an unfinished one leaves it as it was.
            if (IsLoadComplete) {
                updateBlankView();
            }
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    };
    /**
     * Cloud display flag from the server. It is false until the first successful fetch and keeps
     * its last value when a fetch fails; while false, no row shows the upload icon.
     */
    private boolean cloudDisplay;
    /**
     * Holds only the most recent cloud request, replaced on each loadCloudState call; onDestroy
     * disposes that one.
     */
    private DisposableObserver<CloudUserDisplayEntity> cloudSubscription;

    /**
     * Loader and adapter for item_local rows. As an inner class it reads the fragment's isDraft,
     * cloudDisplay, uploadPresenter and actionPresenter directly.
     */
    public class LocalWorkAdapter extends BaseListLoader<Works, LocalWorkAdapter.WorkViewHolder> {

        @Override
        public int getLayoutId() {
            return R.layout.item_local;
        }

        @Override
        public void bindItem(WorkViewHolder holder, int position, Works item, int itemType) {
            bindWork(holder, position, item, itemType);
        }

        @Override
        public WorkViewHolder createHolder(View convertView, boolean forRecycler) {
            return newViewHolder(convertView, forRecycler);
        }

        /**
         * Holders are recycled, so the length and edit views are reset to GONE first; otherwise a
         * row that showed a duration would keep it when reused for a work that has none. The
         * work's runtime type then picks the Slide branch (with Video and Album checked inside) or
         * the Draft branch.
         */
        public void bindWork(WorkViewHolder holder, int position, Works work, int itemType) {
            // Rebinds the row's shared click listener to the work it now shows, so taps on a
            // recycled row act on the right item.
            holder.clickListener.setWork(work);
            holder.lengthView.setVisibility(View.GONE);
            holder.editView.setVisibility(View.GONE);

            if (work instanceof Slide) {
                holder.tagView.setText("未上传");
                holder.workTabLayout.setVisibility(View.VISIBLE);
                Slide slide = (Slide) work;
                holder.timeView.setText(MyApplication.getResString(R.string.create_time) + "  " + JsonFieldUtils.getMySringTime(slide.getCreatedAt()));
                // The tag appears only on slides not yet uploaded; INVISIBLE rather than GONE
                // keeps its space, so the row layout does not shift.
                if (!slide.getUploaded()) {
                    holder.tagView.setVisibility(View.VISIBLE);
                } else {
                    holder.tagView.setVisibility(View.INVISIBLE);
                }
                // A remote logo URL takes precedence; otherwise the local logo path is loaded
                // relative to AppConfig.rootDir.
                if (EmptyCheckUtil.hasText(slide.getLogoUrl())) {
                    ImageLoader.loadImageDirect(getLoaderContext(), slide.getLogoUrl(),
                            R.drawable.placeholder_100_100, holder.imageView);
                } else {
                    ImageLoader.loadImageWithPrefix(getLoaderContext(), AppConfig.rootDir, slide.getLogoPath(),
                            R.drawable.placeholder_100_100, holder.imageView);
                }
                holder.nameView.setText(EmptyCheckUtil.hasText(slide.getName()) ? slide.getName() : MyApplication.getResString(R.string.no_description));
                if (slide instanceof Video) {
                    Video video = (Video) slide;
                    // A null or zero duration leaves the length view hidden from the reset above;
                    // for example, 0 shows nothing.
                    if (video.getDuration() != null && video.getDuration() != 0) {
                        holder.lengthView.setVisibility(View.VISIBLE);
                        holder.lengthView.setText(MyApplication.getResString(R.string.time_length) + "  " + TextFormatUtil.formatDuration(video.getDuration()));
                    }
                } else if (slide instanceof Album) {
                    Album album = (Album) slide;
                    if (album.duration != null && album.duration != 0) {
                        holder.lengthView.setVisibility(View.VISIBLE);
                        holder.lengthView.setText(MyApplication.getResString(R.string.time_length) + "  " + TextFormatUtil.formatDuration(album.duration));
                    }
                }

                if (slide.getSlideType() != null && (20 == slide.getSlideType() || 21 == slide.getSlideType() || 22 == slide.getSlideType())) {
                    holder.editView.setVisibility(View.GONE);
                }

                // upload status: 0 not uploaded, 1 uploading, 2 waiting
                switch (slide.uploadStatus) {
                    // A status matching none of these cases leaves uploadIcon and progressView as
                    // the reused holder last had them.
                    case 0:
                        holder.uploadIcon.setVisibility(View.VISIBLE);
                        holder.progressView.setVisibility(View.GONE);
                        break;
                    case 1:
                        holder.uploadIcon.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.VISIBLE);
                        // The integer progress is shown with a percent sign, for example 37
                        // becomes "37%".
                        holder.progressView.setText(slide.progress + "%");
                        break;
                    case 2:
                        holder.uploadIcon.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.progressView.setText("等待中");
                        break;
                }
            } else if (work instanceof Draft) {
                // For drafts the tab row with share, edit and upload is hidden. The upload icon
                // starts hidden and is decided again by the status switch below.
                holder.uploadIcon.setVisibility(View.GONE);
                holder.workTabLayout.setVisibility(View.GONE);
                holder.tagView.setText("编辑");
                Draft draft = (Draft) work;
                holder.timeView.setText(getLoaderContext().getString(R.string.save_time) + "  " + JsonFieldUtils.getMySringTime(draft.getSavedAt()));
                // getLogoPath must not be null here, since startsWith is called on it. A path
                // beginning with "http" is loaded straight by Glide; anything else is resolved
                // relative to rootDir.
                if (draft.getLogoPath().startsWith("http")) {
                    Glide.with(getLoaderContext()).load(draft.getLogoPath()).placeholder(R.drawable.placeholder_100_100).into(holder.imageView);
                } else {
                    ImageLoader.loadImageWithPrefix(getLoaderContext(), AppConfig.rootDir, draft.getLogoPath(),
                            R.drawable.placeholder_100_100, holder.imageView);
                }
                holder.nameView.setText(EmptyCheckUtil.hasText(draft.getName()) ? draft.getName() : MyApplication.getResString(R.string.no_description));
                if (draft.duration != null && draft.duration != 0) {
                    holder.lengthView.setVisibility(View.VISIBLE);
                    holder.lengthView.setText(MyApplication.getResString(R.string.time_length) + "  " + TextFormatUtil.formatDuration(draft.duration));
                }

                switch (draft.uploadStatus) {
                    case 0:
                        holder.uploadIcon.setVisibility(View.VISIBLE);
                        holder.progressView.setVisibility(View.GONE);
                        break;
                    case 1:
                        holder.uploadIcon.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.progressView.setText(draft.progress + "%");
                        break;
                    case 2:
                        holder.uploadIcon.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.progressView.setText("等待中");
                        break;
                }
            }
            // Runs after both status switches, so without the cloud flag the upload icon stays
            // hidden even at status 0, while the progress text can still show.
            if (!cloudDisplay) {
                holder.uploadIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Creates the row holder; view lookups and the click listener happen only when forRecycler
         * is true.
         */
        public WorkViewHolder newViewHolder(View convertView, boolean forRecycler) {
            return new WorkViewHolder(convertView, forRecycler);
        }

        /**
         * The loader's reload hook goes through loadCloudState, so every refresh fetches the cloud
         * flag first and the list is filled from that request's observer.
         */
        @Override
        public void notifyLoadingChanged(boolean forRefresh) {
            loadCloudState(forRefresh);
        }

        @Override
        protected Context getLoaderContext() {
            // Returns the fragment's context, which is null when the fragment is not attached; the
            // image loads and activity starts in this adapter use it.
            return MyLocalFragment.this.getContext();
        }

        @Override
        public void onItemClick(View view, Works work) {
        }

        /**
         * One listener per holder, attached to all its clickable views; setWork on every bind
         * points it at the row's current item.
         */
        public class WorkClickListener implements View.OnClickListener {
            private Works work;

            public void setWork(Works work) {
                this.work = work;
            }

            @Override
            public void onClick(View v) {
                // The presenter receives the work before any checks, so the menu, edit and share
                // actions below act on this item.
                actionPresenter.setWork(work);

                // refuse editing and the item menu while the work is being uploaded
                switch (v.getId()) {
                    // An edit tap on an item being uploaded shows a toast and stops; otherwise
                    // break lets it reach the second switch.
                    case R.id.ll_edit:
                        if (isDraft) {
                            Draft draft = (Draft) work;
                            if (uploadPresenter.isUpLoading(draft.getSlideCode())) {
                                ToastUtil.showToast(getActivity(), "正在上传中，请稍后");
                                return;
                            }
                        } else {
                            Slide slide = (Slide) work;
                            if (uploadPresenter.isUpLoading(slide.getSlideCode())) {
                                ToastUtil.showToast(getActivity(), "正在上传中，请稍后");
                                return;
                            }
                        }
                        break;
                    // The settings tap always returns here, either after the toast or after
                    // opening the item menu, so it never reaches the second switch.
                    case R.id.setting:
                        if (isDraft) {
                            Draft draft = (Draft) work;
                            if (uploadPresenter.isUpLoading(draft.getSlideCode())) {
                                ToastUtil.showToast(getActivity(), "正在上传中，请稍后");
                                return;
                            }
                        } else {
                            Slide slide = (Slide) work;
                            if (uploadPresenter.isUpLoading(slide.getSlideCode())) {
                                ToastUtil.showToast(getActivity(), "正在上传中，请稍后");
                                return;
                            }
                        }
                        actionPresenter.showItemMenu();
                        return;
                }
                // Dispatches the actual action; it is reached only when the first switch did not
                // return.
                switch (v.getId()) {
                    case R.id.ll_share:
                        // The share and edit tabs do something only in local mode, because they
                        // are hidden for drafts and ignored here too.
                        if (!isDraft) {
                            actionPresenter.shareWork();
                        }
                        break;
                    case R.id.ll_edit:
                        if (!isDraft) {
                            actionPresenter.editWork();
                            StatUtils.recordEvent(20005);
                            StatSender.reportEventId(10001);
                        }
                        break;
                    // The edit view starts editing in both modes and records the draft or the
                    // slide stat events, depending on isDraft.
                    case R.id.edit:
                        switch (v.getId()) {
                            case R.id.edit:
                                actionPresenter.editWork();
                                if (isDraft) {
                                    StatUtils.recordEvent(20004);
                                    StatSender.reportEventId(10002);
                                } else {
                                    StatUtils.recordEvent(20005);
                                    StatSender.reportEventId(10001);
                                }
                                break;
                        }
                        break;
                    // An upload starts only from status 0, so taps while uploading (1) or waiting
                    // (2) do nothing.
                    case R.id.ll_upload:
                        if (isDraft) {
                            Draft draft = (Draft) work;
                            switch (draft.uploadStatus) {
                                case 0:
                                    uploadPresenter.upLoadLocalDraft(draft);
                                    break;
                            }
                        } else {
                            // Only Video and Album works are checked; any other Slide type starts
                            // no upload.
                            if (work instanceof Video) {
                                switch (((Video) work).uploadStatus) {
                                    case 0:
                                        uploadPresenter.upLoadLocalWork((Video) work);
                                        break;
                                }
                            } else if (work instanceof Album) {
                                switch (((Album) work).uploadStatus) {
                                    case 0:
                                        uploadPresenter.upLoadLocalWork((Video) work);
                                        break;
                                }
                            }
                        }
                        break;
                    // A tap on the image and a tap on the content area behave alike: drafts open
                    // the editor, and slides open LocalSlidePreviewActivity with the slide passed
                    // under SerializeConst.slide.name().
                    case R.id.image:
                        if (isDraft) {
                            actionPresenter.editWork();
                            StatUtils.recordEvent(20004);
                            StatSender.reportEventId(10002);
                        } else {
                            actionPresenter.setWork(work);
                            if (work instanceof Slide) {
                                Intent intent = new Intent(getLoaderContext(), LocalSlidePreviewActivity.class);
                                intent.putExtra(SerializeConst.slide.name(), (Slide) work);
                                getLoaderContext().startActivity(intent);
                            }
                        }
                        break;
                    case R.id.ll_content:
                        if (isDraft) {
                            actionPresenter.editWork();
                            StatUtils.recordEvent(20004);
                            StatSender.reportEventId(10002);
                        } else {
                            actionPresenter.setWork(work);
                            if (work instanceof Slide) {
                                Intent intent = new Intent(getLoaderContext(), LocalSlidePreviewActivity.class);
                                intent.putExtra(SerializeConst.slide.name(), (Slide) work);
                                getLoaderContext().startActivity(intent);
                            }
                        }
                        break;
                }
            }
        }

        /**
         * Row views of item_local, plus the one listener shared by all the clickable ones.
         */
        public class WorkViewHolder extends ItemViewHolder {

            public TextView tagView;
            public ImageView imageView;
            public TextView lengthView;
            public TextView nameView;
            public TextView timeView;
            public TextView editView;
            public ImageView settingView;
            public LinearLayout workTabLayout, editLayout, shareLayout, uploadLayout;
            public LinearLayout contentLayout;
            public ImageView uploadIcon;
            public TextView progressView;

            public WorkClickListener clickListener;

            public WorkViewHolder(View convertView, boolean forRecycler) {
                super(convertView, forRecycler);
                // Views are looked up and the listener is created only for recycler holders; for
                // other holders every field stays null, and bindWork dereferences them.
                if (forRecycler) {
                    tagView = convertView.findViewById(R.id.tag);
                    imageView = convertView.findViewById(R.id.image);
                    lengthView = convertView.findViewById(R.id.length);
                    nameView = convertView.findViewById(R.id.name);
                    timeView = convertView.findViewById(R.id.time);
                    editView = convertView.findViewById(R.id.edit);
                    settingView = convertView.findViewById(R.id.setting);
                    workTabLayout = convertView.findViewById(R.id.ll_work_tab);
                    editLayout = convertView.findViewById(R.id.ll_edit);
                    shareLayout = convertView.findViewById(R.id.ll_share);
                    uploadLayout = convertView.findViewById(R.id.ll_upload);
                    uploadIcon = convertView.findViewById(R.id.iv_upload);
                    progressView = convertView.findViewById(R.id.tv_progress);
                    contentLayout = convertView.findViewById(R.id.ll_content);

                    // All seven clickable views share this listener, and onClick tells them apart
                    // by view id.
                    clickListener = new WorkClickListener();
                    editView.setOnClickListener(clickListener);
                    settingView.setOnClickListener(clickListener);
                    imageView.setOnClickListener(clickListener);
                    editLayout.setOnClickListener(clickListener);
                    shareLayout.setOnClickListener(clickListener);
                    uploadLayout.setOnClickListener(clickListener);
                    contentLayout.setOnClickListener(clickListener);
                }
            }
        }
    }

    /**
     * Stores the mode flag under "is_draft". onCreate reads it back from the arguments, so the
     * fragment should be created through this method.
     */
    public static MyLocalFragment newInstance(boolean isDraft) {
        MyLocalFragment fragment = new MyLocalFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_draft", isDraft);
        fragment.setArguments(bundle);
        return fragment;
    }

    private LocalWorkAdapter adapter;

    /**
     * Created in onCreateView and used by fetchList to load either drafts or local works.
     */
    private WorksLoader dataRepository;
    /**
     * Shared static presenter instance. onCreateView hands it this fragment's listener through
     * setListener.
     */
    private LocalAndDraftUploadPresenter uploadPresenter;
    private boolean isDraft;

    @Override
    public void loadData(Callbacks.ResultCallback callback, boolean forRefresh, boolean fromCache) {
        // Callback and flags are not used; reload ends in notifyLoadingChanged, which fetches the cloud
        // flag before filling the list.
        workList.startRefresh();
    }

    /**
     * Unregisters from EventBus to match the registration in onCreate, detaches the menu
     * presenter, and disposes the latest cloud request so its callbacks cannot refresh a destroyed
     * list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        uploadListener = null;
        actionPresenter.detach();
        if (cloudSubscription != null)
            cloudSubscription.dispose();
    }

    /**
     * onNext and onError both end in the same refreshData call, so forRefresh passes through
     * unchanged whichever way the request ends.
     */
    public void loadCloudState(boolean forRefresh) {
        // the list is loaded whether or not the cloud display flag could be fetched
        cloudSubscription = RetrofitManager.getInstance().getPlainApi().getCloudUserDisplay()
                .compose(new BaseResponseTransformer<CloudUserDisplayEntity>())
                .subscribeWith(new DisposableObserver<CloudUserDisplayEntity>() {
                    @Override
                    public void onNext(CloudUserDisplayEntity value) {
                        handleEntity(value);
                    }

                    public void handleEntity(CloudUserDisplayEntity cloudUserDisplayEntity) {
                        // The flag is stored before the refresh, so the rows bound by that refresh
                        // already see the new value.
                        cloudDisplay = cloudUserDisplayEntity.display;
                        adapter.refreshData(workList, getActivity(), 0, 0, unifyListener, forRefresh);
                    }

                    @Override
                    public void onError(Throwable e) {
                        adapter.refreshData(workList, getActivity(), 0, 0, unifyListener, forRefresh);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * When the list holds no items, the blank view shows the promote text stored under the
     * local_none key; otherwise it is hidden.
     */
    public void updateBlankView() {
        if (EmptyCheckUtil.hasCollectionItems(workList.getData())) {
            blankView.setVisibility(View.GONE);
        } else {
            blankView.setVisibility(View.VISIBLE);
            blankView.updateInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.local_none), true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        actionPresenter.onActivityResult(requestCode, resultCode, data);
    }

    private WorkMenuPresenter actionPresenter;

    /**
     * Registration here is balanced by unregistering in onDestroy. getArguments() must not be
     * null, because the flag is read from it directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        isDraft = getArguments().getBoolean("is_draft");
    }

    /**
     * The order matters: workList and the adapter must exist before the upload listener, which
     * reads workList, is handed to the shared presenter at the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local, container, false);
        workList = view.findViewById(R.id.x_base_view);
        blankView = view.findViewById(R.id.blank_view);
        workList.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getContext(), 1, false));
        adapter = new LocalWorkAdapter();
        workList.setUnifyListener(adapter);
        dataRepository = new WorksLoader();

        actionPresenter = new WorkMenuPresenter(getActivity(), this);
        uploadPresenter = LocalAndDraftUploadPresenter.sInstance;
        // Each callback scans the live list for items whose slide code matches, updates their
        // status and progress in place, then posts notifyDataSetChanged through mainHandler so the
        // redraw runs on that handler's looper.
        uploadListener = new ActionListener() {
            @Override
            public void onWaiting(String code) {
                for (Works work : workList.getData()) {
                    if (work instanceof Slide) {
                        Slide slide = (Slide) work;
                        // equals is called on getSlideCode(), so every listed work needs a
                        // non-null slide code; when several items share a code, all of them are
                        // updated.
                        if (slide.getSlideCode().equals(code)) {
                            // Status 2 means waiting; progress is left as it was.
                            slide.uploadStatus = 2;
                        }
                    } else if (work instanceof Draft) {
                        Draft draft = (Draft) work;
                        if (draft.getSlideCode().equals(code)) {
                            draft.uploadStatus = 2;
                        }
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        workList.getItemAdapter().notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onStarted(String code) {
                for (Works work : workList.getData()) {
                    if (work instanceof Slide) {
                        Slide slide = (Slide) work;
                        if (slide.getSlideCode().equals(code)) {
                            slide.uploadStatus = 1;
                            // Progress is reset to 0 so a percentage left over from an earlier
                            // attempt is not shown.
                            slide.progress = 0;
                        }
                    } else if (work instanceof Draft) {
                        Draft draft = (Draft) work;
                        if (draft.getSlideCode().equals(code)) {
                            draft.uploadStatus = 1;
                            draft.progress = 0;
                        }
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        workList.getItemAdapter().notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onProgress(String code, int progress) {
                for (Works work : workList.getData()) {
                    if (work instanceof Slide) {
                        Slide slide = (Slide) work;
                        if (slide.getSlideCode().equals(code)) {
                            // Sets status 1 again, so a progress event that arrives without a
                            // start event still switches the row to the percentage display.
                            slide.uploadStatus = 1;
                            slide.progress = progress;
                        }
                    } else if (work instanceof Draft) {
                        Draft draft = (Draft) work;
                        if (draft.getSlideCode().equals(code)) {
                            draft.uploadStatus = 1;
                            draft.progress = progress;
                        }
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        workList.getItemAdapter().notifyDataSetChanged();
                    }
                });
            }

            // Completion and failure both return the item to status 0 with progress 0, which shows
            // the upload icon again. Only the toast differs, and the uploaded flag that drives the
            // tag is not changed here.
            @Override
            public void onCompleted(String code) {
                for (Works work : workList.getData()) {
                    if (work instanceof Slide) {
                        Slide slide = (Slide) work;
                        if (slide.getSlideCode().equals(code)) {
                            slide.uploadStatus = 0;
                            slide.progress = 0;
                        }
                    } else if (work instanceof Draft) {
                        Draft draft = (Draft) work;
                        if (draft.getSlideCode().equals(code)) {
                            draft.uploadStatus = 0;
                            draft.progress = 0;
                        }
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(getActivity(), "上传完成");
                        workList.getItemAdapter().notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailed(String code, String content) {
                for (Works work : workList.getData()) {
                    if (work instanceof Slide) {
                        Slide slide = (Slide) work;
                        if (slide.getSlideCode().equals(code)) {
                            slide.uploadStatus = 0;
                            slide.progress = 0;
                        }
                    } else if (work instanceof Draft) {
                        Draft draft = (Draft) work;
                        if (draft.getSlideCode().equals(code)) {
                            draft.uploadStatus = 0;
                            draft.progress = 0;
                        }
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the failure text exactly as the presenter supplied it.
                        ToastUtil.showToast(getActivity(), content);
                        workList.getItemAdapter().notifyDataSetChanged();
                    }
                });
            }
        };
        uploadPresenter.setListener(uploadListener);
        return view;
    }

    /**
     * Finds the row to redraw with indexOf, which relies on equality between Slide objects.
     */
    @Override
    public void onSlideChanged(Slide slide) {
        workList.getItemAdapter().notifyItemChanged(workList.getData().indexOf(slide));
    }

    /**
     * Created when the fragment is constructed, so it posts to the looper of the thread that built
     * the fragment.
     */
    private Handler mainHandler = new Handler();
    /**
     * Listener registered with the shared presenter; onDestroy clears this reference.
     */
    private ActionListener uploadListener;

    /**
     * Adds the new work to the adapter, then rechecks the empty view, since the list may have been
     * empty before.
     */
    @Override
    public void onWorkChanged(Works work) {
        workList.getItemAdapter().addItem(work);
        updateBlankView();
    }

    /**
     * Delivered on the main thread; it reloads through loadCloudState as a non-refresh load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateEvent updateEvent) {
        loadCloudState(false);
    }
}
