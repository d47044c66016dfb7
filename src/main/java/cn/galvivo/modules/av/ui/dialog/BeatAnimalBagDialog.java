/*
 * Shows the red bag won from beating an animal and moves through an open panel, a result panel and
 * a detail panel inside one dialog. The caller sets the bag and the room id before the open button
 * is tapped, because that tap sends bag.code together with roomId through the Retrofit API. A
 * response that has data is kept in a field and passed to showResult. showResult picks the result
 * panel from the response status and fills the list of lucky users through the inner adapter.
 * showDetail and hideDetail then switch between that panel and the detail panel, and hideDetail
 * reads the stored status to know which panel to bring back.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.av.model.bean.BeatAnimalBag;
import cn.galvivo.modules.av.model.bean.LiveBeatAnimalRequest;
import cn.galvivo.modules.av.model.bean.LiveBeatAnimalResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.ImageLoader;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 显示打神兽后得到的红包
 */
public class BeatAnimalBagDialog extends Dialog {

    /**
     * View fields are grouped by panel: the open panel, the diamond count panel, the get-over
     * panel and the detail panel with its list. All of them are looked up once in initViews, and
     * the panel switches below only change their visibility and content.
     */
    private ImageView bgImage;
    private ImageView closeButton;
    private LinearLayout openLayout;
    private TextView descView;
    private ImageView openBagButton;
    private LinearLayout getCountLayout;
    private TextView titleView;
    private TextView getDescView;
    private TextView diamondCountView;
    private TextView saveTipView;
    private LinearLayout getOverLayout;
    private ImageView luckyImage;
    private TextView overTitleView;
    private TextView overDescView;
    private TextView detailInfoView;
    private ImageView backButton;
    private LinearLayout detailLayout;
    private TextView detailTitleView;
    private TextView detailDescView;
    private RecyclerView recyclerView;

    public BeatAnimalBagDialog(Context context) {
        // A theme id of 0 makes the Dialog fall back to the default dialog theme of the context.
        this(context, 0);
    }

    public BeatAnimalBagDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_beat_animal_bag);

        // initViews has to run after setContentView, because each findViewById in it searches the
        // layout that was just inflated.
        initViews();

    }

    private void initViews() {
        // The attributes are read and written back with only the gravity changed, so the dialog
        // sits in the middle of the screen.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);

        bgImage = (ImageView) findViewById(R.id.iv_bg);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        openLayout = (LinearLayout) findViewById(R.id.ll_open);
        descView = (TextView) findViewById(R.id.tv_desc);
        openBagButton = (ImageView) findViewById(R.id.iv_open_bag);
        getCountLayout = (LinearLayout) findViewById(R.id.ll_get_count);
        titleView = (TextView) findViewById(R.id.tv_title);
        getDescView = (TextView) findViewById(R.id.tv_get_desc);
        diamondCountView = (TextView) findViewById(R.id.tv_diamond_count);
        saveTipView = (TextView) findViewById(R.id.tv_save_tip);
        getOverLayout = (LinearLayout) findViewById(R.id.ll_get_over);
        luckyImage = (ImageView) findViewById(R.id.iv_lucky);
        overTitleView = (TextView) findViewById(R.id.tv_over_title);
        overDescView = (TextView) findViewById(R.id.tv_over_desc);
        detailInfoView = (TextView) findViewById(R.id.tv_detail_info);
        backButton = (ImageView) findViewById(R.id.iv_back);
        detailLayout = (LinearLayout) findViewById(R.id.ll_detail);
        detailTitleView = (TextView) findViewById(R.id.tv_detail_title);
        detailDescView = (TextView) findViewById(R.id.tv_detail_desc);
        recyclerView = (RecyclerView) findViewById(R.id.rcv_get_count);

        // Rows of lucky users are stacked vertically, and the list only gets an adapter once a
        // result arrives.
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The tap reads bag.code, so setBag must have been called with a non-null bag before the
        // user can open it.
        openBagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOpenBag(bag.code);
            }
        });

        // With a transparent window background, only the drawables of the layout show around the
        // bag.
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    // 红包信息
    private BeatAnimalBag bag;

    public void setBag(BeatAnimalBag bag) {
        this.bag = bag;
    }

    /**
     * Passed as the first argument of openBeatAnimalBag. It stays null unless setRoomId is called
     * before the bag is opened.
     */
    private String roomId;

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    // 打开红包
    public void requestOpenBag(String id) {

        // The request body carries only the bag id, and the room id travels as a separate argument
        // of the API call.
        LiveBeatAnimalRequest request = new LiveBeatAnimalRequest();
        request.id = id;

        // enqueue runs the call off the main thread, and on Android Retrofit delivers the
        // callbacks on the main thread, so showResult can change views directly.
        RetrofitManager.getInstance().getApi().openBeatAnimalBag(roomId, request).enqueue(new Callback<BaseResponse<LiveBeatAnimalResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveBeatAnimalResponse>> call, Response<BaseResponse<LiveBeatAnimalResponse>> response) {
                // A missing body or missing data leaves the current panel as it is. onFailure
                // below does nothing either, so a failed call also leaves the open panel showing.
                if(response.body() != null && response.body().data != null ) {

                    showResult(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveBeatAnimalResponse>> call, Throwable t) {
            }
        });
    }

    // 提供展示中奖信息或中奖背景信息
    private LiveBeatAnimalResponse response;
    /**
     * Status 0 switches to the get-over panel and status 1 switches to the diamond count panel.
     * Both hide the open panel, show the detail link, set the detail text and fill the lucky list.
     * Any other status only stores the response and leaves the views unchanged.
     */
    private void showResult(final LiveBeatAnimalResponse liveResponse) {

        // Stored so that hideDetail can restore the matching panel after the detail view closes.
        response = liveResponse;
        if(liveResponse.status == 0) {
            bgImage.setBackgroundResource(R.drawable.red_bag_3);
            openLayout.setVisibility(View.GONE);
            getCountLayout.setVisibility(View.GONE);
            getOverLayout.setVisibility(View.VISIBLE);
            detailInfoView.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            detailLayout.setVisibility(View.GONE);

            detailDescView.setText(liveResponse.gain_desc_live);
            // A new adapter is built for each result. Its getItemCount asks the collection helper
            // first, so the list shows no rows when the helper reports no items.
            AnimalItemAdapter itemAdapter = new AnimalItemAdapter(liveResponse.lucky_list);
            recyclerView.setAdapter(itemAdapter);

            detailInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showDetail();
                }
            });
        } else if(liveResponse.status == 1) {

            bgImage.setBackgroundResource(R.drawable.red_bag_3);
            openLayout.setVisibility(View.GONE);
            getCountLayout.setVisibility(View.VISIBLE);
            getOverLayout.setVisibility(View.GONE);
            detailInfoView.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            detailLayout.setVisibility(View.GONE);

            diamondCountView.setText(liveResponse.gain_diamond);
            detailDescView.setText(liveResponse.gain_desc_live);

            // Counting from 0 (已0 存1 入2 我3 的4 钱5 包6), the range from 3 to the exclusive end 7
            // covers 我的钱包. Those four characters get the color and the underline and act as the
            // visible link text.
            SpannableString ss = new SpannableString("已存入我的钱包，可用于赠送礼物");
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FFEF65")), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new UnderlineSpan(), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            saveTipView.setText(ss);

            AnimalItemAdapter itemAdapter = new AnimalItemAdapter(liveResponse.lucky_list);
            recyclerView.setAdapter(itemAdapter);

            // Tapping the tip opens liveResponse.route through the app's jump handler.
            // liveResponse is final so that this listener can capture it.
            saveTipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UnifyJumpHandler.INS.jump(getContext(), liveResponse.route, false);
                }
            });

            detailInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showDetail();
                }
            });
        }
    }


    /**
     * Leaves only the detail panel and the back button visible. setImageResource(0) clears the
     * image content of bgImage, while the background set in showResult stays in place.
     */
    private void showDetail() {
        bgImage.setImageResource(0);
        openLayout.setVisibility(View.GONE);
        getCountLayout.setVisibility(View.GONE);
        getOverLayout.setVisibility(View.GONE);
        detailInfoView.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        detailLayout.setVisibility(View.VISIBLE);

        // The back listener is set again on each call and replaces the one set before.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDetail();
            }
        });
    }

    /**
     * Hides every panel, brings back the detail link, and then shows exactly one result panel
     * chosen from the stored status. For example, status 0 gives the get-over panel, and 1 or any
     * other value gives the diamond count panel. response is always set here, because the detail
     * link that leads to this point only gets a listener inside showResult.
     */
    private void hideDetail() {
        bgImage.setImageResource(R.drawable.red_bag_2);
        openLayout.setVisibility(View.GONE);
        getCountLayout.setVisibility(View.GONE);
        getOverLayout.setVisibility(View.GONE);
        detailInfoView.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        detailLayout.setVisibility(View.GONE);

        if(response.status == 0) {
            getOverLayout.setVisibility(View.VISIBLE);
        } else {
            getCountLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adapter over the lucky users of one result. There is a single row layout, so viewType is
     * passed along but never used to choose between layouts.
     */
    public class AnimalItemAdapter extends RecyclerView.Adapter {
        private List<LiveBeatAnimalResponse.AnimalItem> items;

        public AnimalItemAdapter(List<LiveBeatAnimalResponse.AnimalItem> itemList) {
            items = itemList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((AnimalItemHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // Returns the list size only when the helper reports items. Otherwise it returns 0, so
            // a null or empty lucky_list just gives an empty list.
            if (CollectionUtil.hasCollectionItems(items)) return items.size();
            else return 0;
        }

        public AnimalItemHolder createItemHolder(ViewGroup parent, int viewType) {
            // Inflating with attachToRoot false lets the RecyclerView attach the row itself while
            // the row still uses the layout params of the parent.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_animal_bag, parent, false);
            return new AnimalItemHolder(view);
        }

        public void bindItem(AnimalItemHolder itemHolder, int position) {
            LiveBeatAnimalResponse.AnimalItem item = items.get(position);
            // When a row has no user, a fixed image source is loaded with the same placeholder and
            // the name is cleared, so a recycled row does not keep the icon or name of the
            // previous user.
            if(item.user != null) {
                ImageLoader.loadImageTransformed(getContext(),item.user.icon , R.mipmap.mine_unlogin, itemHolder.iconView);
                itemHolder.nameView.setText(item.user.name);
            } else {
                ImageLoader.loadImageTransformed(getContext(), "fjskk", R.mipmap.mine_unlogin, itemHolder.iconView);
                itemHolder.nameView.setText("");
            }
            itemHolder.timeView.setText(item.timestamp);
            // The badge is set in both directions because holders are reused. Only luckMan equal
            // to 1 shows it.
            if(item.luckMan == 1) {
                itemHolder.goodLuckView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.goodLuckView.setVisibility(View.GONE);
            }
            itemHolder.diamondView.setText(item.diamodsCout);
        }
    }

    /**
     * Caches the views of one row so that bindItem does not search the row again on each bind.
     */
    public class AnimalItemHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView timeView;
        public TextView goodLuckView;
        public TextView diamondView;
        public ImageView picView;

        public AnimalItemHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_user_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_user_name);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            goodLuckView = (TextView) itemView.findViewById(R.id.tv_good_lucky);
            diamondView = (TextView) itemView.findViewById(R.id.tv_diamond_count);
            picView = (ImageView) itemView.findViewById(R.id.iv_pic);
        }
    }
}
