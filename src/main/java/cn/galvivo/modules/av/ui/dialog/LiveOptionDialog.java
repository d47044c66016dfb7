/*
 * Shows a bottom sheet of host options, four to a row, fetched once from the server and reported
 * to a listener when tapped. show slides the sheet in and calls loadHostOptions, which only sends
 * a request while hostOptions is still null. Later shows therefore reuse the first successful
 * result, while a failed request leaves the field null so the next show retries. The adapter reads
 * hostOptions for its count and rows. Each view holder forwards a tap through HostOptionListener
 * and closes the sheet, except for items whose kind is "place". dismiss plays a slide-out and only
 * then closes the window.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.ImageLoader;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveOptionDialog extends Dialog {

    private Context context;
    private View rootView;
    private RecyclerView optionRecyclerView;

    private HostOptionListener listener;

    public void setListener(HostOptionListener listener) {
        this.listener = listener;
    }

    public interface HostOptionListener {
        void onOptionSelected(HostOptionItem item);
    }

    public LiveOptionDialog(Context context) {
        super(context);
        init(context);
    }

    /**
     * The title feature is requested here, from the constructor, because it has to come before
     * setContentView in onCreate.
     */
    private void init(Context context) {
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private OptionAdapter optionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_option);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = MyApplication.getScreenRect().width();
        // A dim amount of 0 leaves the content behind the sheet undimmed while the sheet spans the
        // full width at the bottom.
        lp.dimAmount = 0.0f;
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setAttributes(lp);

        rootView = findViewById(R.id.root_view);
        optionRecyclerView = (RecyclerView) findViewById(R.id.option_recycler);
        // Four columns per row, so 6 options fill one row of four and a second row of two.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 4);
        optionRecyclerView.setLayoutManager(layoutManager);

        optionAdapter = new OptionAdapter();
        optionRecyclerView.setAdapter(optionAdapter);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    @Override
    public void show() {
        // super.show creates the dialog on the first call, so rootView and optionAdapter exist
        // before the animation and the load use them.
        super.show();
        Animation slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_in);
        rootView.startAnimation(slideUpAnimation);
        loadHostOptions();
    }

    private void loadHostOptions() {
        // A non-null field means options were already loaded, so no request is sent.
        if (hostOptions == null) {
            RetrofitManager.getInstance().getApi().getHostOptions().enqueue(new Callback<BaseResponse<HostOptionBean>>() {
                @Override
                public void onResponse(Call<BaseResponse<HostOptionBean>> call, Response<BaseResponse<HostOptionBean>> response) {
                    // Only a non-null payload is stored, so the item count stays 0 until a request
                    // succeeds.
                    if (response != null && response.body() != null && response.body().data != null) {
                        hostOptions = response.body().data;
                        optionAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<HostOptionBean>> call, Throwable t) {

                }
            });
        }
    }

    @Override
    public void dismiss() {
        Animation slideDownAniamtion = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_out);
        rootView.startAnimation(slideDownAniamtion);
        slideDownAniamtion.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The isShowing check skips the real dismissal when the window has already closed
                // by the time the animation ends.
                if (isShowing()) {
                    // The qualified super call avoids re-entering the animated override.
                    LiveOptionDialog.super.dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Shared by the loader, the adapter and the view holders, and null until the first successful
     * response.
     */
    private HostOptionBean hostOptions;

    public static class HostOptionBean implements BaseBean {
        public List<HostOptionItem> options;
    }

    public static class HostOptionItem implements BaseBean {
        public String title;
        public String kind;
        public String logo_url;
    }

    private class OptionAdapter extends RecyclerView.Adapter<OptionViewHolder> {

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_live_option, parent, false);
            return new OptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {
            // The adapter only binds positions below getItemCount, which is nonzero only when
            // hostOptions and its option list are present.
            HostOptionItem item = hostOptions.options.get(position);
            ImageLoader.loadImage(context, item.logo_url, 0, holder.icon);
            holder.name.setText(item.title);
        }

        @Override
        public int getItemCount() {
            // Null data or an empty option list both give 0 rows; 5 options give 5.
            return hostOptions != null && CollectionUtil.isNotEmpty(hostOptions.options) ? hostOptions.options.size() : 0;
        }
    }

    private class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView icon;
        private TextView name;

        public OptionViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.item_img);
            name = (TextView) itemView.findViewById(R.id.item_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition maps the tapped view to its current index in the option list.
            HostOptionItem item = hostOptions.options.get(getAdapterPosition());
            // Items whose kind is "place" do nothing when tapped: there is no callback and the
            // sheet stays open. A null kind counts as selectable.
            if (!"place".equals(item.kind)) {
                if (listener != null) {
                    listener.onOptionSelected(item);
                }
                dismiss();
            }
        }
    }
}
