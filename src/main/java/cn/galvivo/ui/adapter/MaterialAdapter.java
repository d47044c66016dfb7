/*
 * Feeds a RecyclerView with Material rows, each showing a thumbnail, a title and an add or delete
 * button, and opens a single full-screen preview dialog when a thumbnail is tapped. The dialog and
 * its view are inflated once and reused. Each opening builds a fresh PreviewHolder that rebinds
 * the same views, resets the player and asks the listener to start playback. Favouriting in the
 * preview calls the server and flips the local flag only when the server reports success.
 * deleteMode swaps labels, icons and which listener callback the buttons fire, and binding the row
 * twenty from the end asks the listener for another page.
 */
package cn.galvivo.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.eventbus.MaterialFavEvent;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.views.ColorvPlayView;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MaterialAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {
    /**
     * Read only by bindPreview outside delete mode, so a change shows on the next preview opened,
     * not on the list rows.
     */
    public boolean hideAddButton;
    /**
     * When true, row and preview buttons read as delete and call onMaterialDelete, and thumbnail
     * taps open no preview; setDeleteMode rebinds every row to apply a change.
     */
    private boolean deleteMode;

    /**
     * The hosting screen does the actual playing, adding, deleting and paging through these
     * callbacks; every call site checks the listener for null first.
     */
    public interface OnMaterialActionListener {
        void onMaterialPlay(Material material, ColorvPlayView player, int position);

        void onMaterialAdd(Material material);

        void onMaterialDelete(Material material, int position);

        void onPreviewDismiss();

        void onLoadMore();
    }

    /**
     * May be null; getAdapterItemCount reports 0 for a null or empty list, and setMaterials stores
     * the given reference without copying it.
     */
    public List<Material> materials;
    private Activity activity;
    private OnMaterialActionListener actionListener;
    private Drawable addDrawable;
    private Drawable deleteDrawable;

    /**
     * Created lazily by the first showPreview and kept for the adapter's lifetime, so at most one
     * preview dialog exists.
     */
    private Dialog previewDialog;
    private View previewView;
    /**
     * Applied on every preview bind to hide or show the favourite box.
     */
    private boolean hideFavButton;

    /**
     * Positions that already triggered onLoadMore, so rebinding the same row does not request
     * another page. The set is cleared by setMaterials.
     */
    private Set<Integer> loadedPositions = new HashSet<>();

    public MaterialAdapter(Activity activity, OnMaterialActionListener actionListener, boolean hideFavButton, boolean deleteMode) {
        this.activity = activity;
        this.actionListener = actionListener;
        this.hideFavButton = hideFavButton;
        this.deleteMode = deleteMode;

        // setCompoundDrawables draws with each drawable's own bounds, so both icons get explicit
        // 24dp square bounds here; without them the preview button would show no icon.
        addDrawable = activity.getDrawable(R.drawable.add);
        int iconSize = AppUtil.dp2px(24.0f);
        addDrawable.setBounds(0, 0, iconSize, iconSize);

        deleteDrawable = activity.getDrawable(R.drawable.material_delete);
        if(deleteDrawable != null) {
            deleteDrawable.setBounds(0, 0, iconSize, iconSize);
        }
    }

    public void setDeleteMode(boolean delete) {
        this.deleteMode = delete;
        notifyDataSetChanged();
    }

    public void setMaterials(List<Material> materials) {
        this.materials = materials;
        // A new list restarts the paging trigger, so the threshold row of the new data can request
        // a page again.
        loadedPositions.clear();
        notifyDataSetChanged();
    }

    public void removeMaterial(int fragIndex,int adapterIndex) {
        // Nothing happens when the list is null or empty.
        if (CollectionUtil.isNotEmpty(materials)) {
            // The server id is read at adapterIndex and the cancel-favourite request is sent
            // without waiting; both callbacks are empty, so the row is removed whatever the server
            // answers.
            RetrofitManager.getInstance().getApi().cancelFavMaterial(materials.get(adapterIndex).getIdInServer()).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                @Override
                public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {

                }

                @Override
                public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                }
            });
            // The list entry is removed at fragIndex while the removal animation is reported at
            // adapterIndex, so callers must pass indices that name the same row.
            materials.remove(fragIndex);
            notifyItemRemoved(adapterIndex);
        }
    }

    public void appendMaterials(List<Material> materialList) {
        if (materials == null) {
            materials = new ArrayList<>();
        }

        // Inserted rows start at the old size: 40 existing items plus 20 new ones notifies the
        // range 40 to 59 and leaves existing rows untouched.
        int posStart = materials.size();
        materials.addAll(materialList);
        notifyItemRangeInserted(posStart, materialList.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, boolean isEdit) {
        // The cast holds because both creation paths below return a MaterialHolder.
        MaterialHolder holder = (MaterialHolder) viewHolder;
        bindMaterial(holder, position, isEdit);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return createHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isEdit) {
        return createHolder(parent, viewType, isEdit);
    }

    public MaterialHolder createHolder(View view) {
        // Holders built from a ready view get isEdit false; MaterialHolder ignores the flag, so
        // both paths wire the same views and listeners.
        return new MaterialHolder(view, false);
    }

    public MaterialHolder createHolder(ViewGroup parent, int viewType, boolean isEdit) {
        // Inflating against the parent without attaching keeps the XML layout parameters and lets
        // the RecyclerView add the row itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_video_material, parent, false);
        return new MaterialHolder(view, isEdit);
    }

    public void bindMaterial(MaterialHolder holder, final int position, boolean isEdit) {
        final Material material = materials.get(position);
        // The holder keeps the bound Material so its click handler can pass it to the listener
        // without looking the position up again.
        holder.material = material;

        // The logo is loaded only when a URL is present.
        if (CollectionUtil.isNotEmpty(material.logo_url)) {
            ImageLoader.loadImage(activity, material.logo_url, 0, holder.imageView);
        }
        holder.titleText.setText(material.getName());

        if(deleteMode) {
            holder.addText.setText("删除");
        } else {
            holder.addText.setText("添加");
        }

        // 如果快到最后一个item了，就加载更多
        if (position == getAdapterItemCount() - 20 && !loadedPositions.contains(position)) {
            // With 60 items, only binding row 40 calls onLoadMore; after a 20-item append the
            // threshold moves to row 60, and a list of 20 or fewer items gives a negative
            // threshold that never matches.
            loadedPositions.add(position);
            if (actionListener != null) {
                actionListener.onLoadMore();
            }
        }
    }

    private void bindPreview(PreviewHolder holder, final int position) {
        final Material material = materials.get(position);
        holder.material = material;

        // The preview view is reused, so the tag image is hidden explicitly when there is no tag
        // URL rather than keeping the previous material's tag.
        if (CollectionUtil.isNotEmpty(material.tag_url)) {
            holder.tagImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(activity, material.tag_url, 0, holder.tagImage);
        } else {
            holder.tagImage.setVisibility(View.GONE);
        }
        // Both the selected state and the label follow material.faved, the favourite state known
        // locally.
        holder.favText.setSelected(material.faved);
        holder.favText.setText(material.faved ? "已收藏" : "收藏");

        if (hideFavButton) {
            holder.favBox.setVisibility(View.GONE);
        } else {
            holder.favBox.setVisibility(View.VISIBLE);
        }

        // In delete mode the button is always shown, overriding hideAddButton.
        if(deleteMode) {
            holder.addBox.setVisibility(View.VISIBLE);
            holder.addText.setText("删除");
            holder.addText.setCompoundDrawables(deleteDrawable, null, null, null);
        } else {
            holder.addBox.setVisibility(hideAddButton ? View.GONE : View.VISIBLE);
            holder.addText.setText("添加");
            holder.addText.setCompoundDrawables(addDrawable, null, null, null);
        }

        holder.titleText.setText(material.getName());

        // Pausing and stopping the reused player and showing the cover before setMaterial keeps
        // the previous preview's clip from continuing or showing through.
        holder.playView.pausePlayer();
        holder.playView.videoView.stop();
        holder.playView.coverImage.setVisibility(View.VISIBLE);
        holder.playView.setMaterial(material);

        // Playback is requested as soon as the preview opens; with no network only a toast is
        // shown and the cover stays.
        if (NetworkUtils.isNoNetwork()) {
            ToastUtil.showToast(activity,MyApplication.getResString(R.string.no_net));
        }  else if (actionListener != null) {
            actionListener.onMaterialPlay(material, holder.playView, position);
        }
    }

    @Override
    public int getAdapterItemCount() {
        return CollectionUtil.isNotEmpty(materials) ? materials.size() : 0;
    }

    private void showPreview(int position) {
        if (previewDialog == null) {
            initPreviewDialog();
        }

        // A new holder over the same view registers its click listeners again, replacing those of
        // the previous holder, so clicks act on this position and material.
        PreviewHolder holder = new PreviewHolder(previewView, position);
        bindPreview(holder, position);
        previewDialog.show();
    }

    private void initPreviewDialog() {
        previewDialog = new Dialog(activity, R.style.Theme_FullScreenDialog);

        // The content frame only supplies layout parameters during inflation; the view is not
        // attached to it and goes into the dialog instead.
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);

        previewView = LayoutInflater.from(activity).inflate(R.layout.dialog_material_preview, parent, false);
        previewDialog.setContentView(previewView);
    }

    /**
     * Wraps the preview dialog's views for one opening; it is not a RecyclerView holder and is
     * rebuilt on each showPreview.
     */
    public class PreviewHolder implements View.OnClickListener {
        private ImageView tagImage;
        private TextView titleText;
        private ColorvPlayView playView;
        private View favBox;
        private TextView favText;
        private View addBox;
        private TextView addText;
        public Material material;

        /**
         * Adapter position at the time the preview opened, passed back with play and delete
         * callbacks.
         */
        private int position;

        private PreviewHolder(View rootView, int position) {
            this.position = position;

            rootView.findViewById(R.id.content_view).setOnClickListener(this);
            tagImage = (ImageView) rootView.findViewById(R.id.img_tag);
            titleText = (TextView) rootView.findViewById(R.id.item_title);

            playView = (ColorvPlayView) rootView.findViewById(R.id.play_view);
            // The player is sized to the full screen width.
            playView.setWidth(MyApplication.getScreenRect().width());
            playView.findViewById(R.id.play_pause_icon).setOnClickListener(this);

            favBox = rootView.findViewById(R.id.fav_box);
            favBox.setOnClickListener(this);
            favText = (TextView) rootView.findViewById(R.id.fav_text);

            addBox = rootView.findViewById(R.id.add_box);
            addBox.setOnClickListener(this);
            addText = (TextView) rootView.findViewById(R.id.tv_add);
        }
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Tapping the content area pauses playback and, if the dialog is showing,
                // dismisses it and reports onPreviewDismiss.
                case R.id.content_view:
                    if (playView != null) {
                        playView.pausePlayer();
                    }
                    if (previewDialog != null && previewDialog.isShowing()) {
                        previewDialog.dismiss();
                        if (actionListener != null) {
                            actionListener.onPreviewDismiss();
                        }
                    }
                    break;
                case R.id.play_pause_icon:
                    // Works as a toggle: a playing video is paused; otherwise playback is
                    // requested through the listener, or blocked with a toast when offline.
                    if (playView.videoView.isPlaying()) {
                        playView.pausePlayer();
                    } else {
                        if(NetworkUtils.isNoNetwork()) {
                            ToastUtil.showToast(activity,MyApplication.getResString(R.string.no_net));
                        }else{
                            if (actionListener != null) {
                                actionListener.onMaterialPlay(material, playView, position);
                            }
                        }
                    }
                    break;
                case R.id.fav_box:
                    // Logged-out users are sent to the login screen and no request is made.
                    if (!ServerApi.isLoggedIn()) {
                        RegisterAndLoginActivity.start(activity,true,false);
                    } else {
                        // The request follows the current flag: a favourited material is
                        // unfavourited, otherwise it is favourited.
                        Call<BaseResponse<EmptyResponse>> call = material.faved ?
                                RetrofitManager.getInstance().getApi().cancelFavMaterial(material.getIdInServer())
                                : RetrofitManager.getInstance().getApi().favMaterial(material.getIdInServer());
                        call.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                            @Override
                            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                                // A missing response or body leaves the flag and label unchanged.
                                if (response == null || response.body() == null) {
                                    return;
                                }
                                // Only state 200 flips the local flag, updates the label and posts
                                // a MaterialFavEvent on the default EventBus; any other state
                                // leaves the flag as it was.
                                if (response.body().state == 200) {
                                    material.faved = !material.faved;
                                    favText.setSelected(material.faved);
                                    favText.setText(material.faved ? "已收藏" : "收藏");
                                    EventBus.getDefault().post(new MaterialFavEvent(""));
                                }

                                // Any non-empty server message is toasted, whether or not the
                                // state was 200.
                                if (CollectionUtil.isNotEmpty(response.body().msg)) {
                                    ToastUtil.showToast(activity, response.body().msg);
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                                // Network failures are only logged; the flag and label stay
                                // unchanged.
                                t.printStackTrace();
                            }
                        });
                    }
                    break;
                case R.id.add_box:
                    if (actionListener != null) {
                        if(deleteMode) {
                            actionListener.onMaterialDelete(material, position);
                        } else {
                            // ClickDebouncer is applied to the add button before onMaterialAdd;
                            // the delete path does not use it.
                            ClickDebouncer.disableViewBriefly(addBox);
                            actionListener.onMaterialAdd(material);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * List row holder: thumbnail taps open the preview, and button taps go to the listener.
     */
    public class MaterialHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageView;
        private TextView titleText;
        private TextView addText;

        private Material material;

        private MaterialHolder(View rootView, boolean isEdit) {
            super(rootView);

            imageView = (ImageView) rootView.findViewById(R.id.image_view);
            // The title id comes from a different R class than the other lookups in this holder.
            titleText = (TextView) rootView.findViewById(com.moxin.caipai.R.id.title_text);
            addText = (TextView) rootView.findViewById(R.id.add_box);

            addText.setOnClickListener(this);
            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_view:
                    if(deleteMode) {
                        return; // 删除模式下不显示预览
                    }
                    // getAdapterPosition returns NO_POSITION while a row is being removed or the
                    // data is changing, so the preview opens only for a valid position.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        showPreview(adapterPosition);
                    }
                    break;

                case R.id.add_box:
                    if (actionListener != null) {
                        if(deleteMode) {
                            actionListener.onMaterialDelete(material,getAdapterPosition());
                        } else {
                            actionListener.onMaterialAdd(material);
                        }
                    }

                    break;
            }
        }
    }
}
