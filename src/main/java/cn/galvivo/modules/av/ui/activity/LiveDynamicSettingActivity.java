/*
 * Shows a list of on/off settings loaded from the server and uploads the whole settings object
 * whenever a switch changes. onCreate attaches SettingAdapter and then calls loadSettings, which
 * stores the result in settingsResponse and tells the adapter to redraw. The adapter reads its
 * rows straight from settingsResponse, and each holder's switch listener writes into its bound
 * bean before sending settingsResponse back. Failed requests are ignored.
 */
package cn.galvivo.modules.av.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.CheckBoxView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveDynamicSettingActivity extends BaseActivity {
    private SettingAdapter adapter;
    /**
     * Shared by the adapter for the row count and binding and by the switch listeners as the
     * upload body; it stays null until a load succeeds.
     */
    private LiveDynamicSettingResponse settingsResponse;

    public static void launch(Context context, boolean finish) {
        Intent intent = new Intent(context, LiveDynamicSettingActivity.class);
        PushHelper.startActivity(context, intent, finish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_dynamic_setting);

        RecyclerView recycler = findViewById(R.id.recycler_dynamic_settings);
        recycler.setLayoutManager(new MyLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        adapter = new SettingAdapter();
        recycler.setAdapter(adapter);

        loadSettings();
    }

    private void loadSettings() {
        Call<BaseResponse<LiveDynamicSettingResponse>> call = RetrofitManager.getInstance().getApi()
                .getLiveDynamicSettings();
        call.enqueue(new Callback<BaseResponse<LiveDynamicSettingResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveDynamicSettingResponse>> call,
                    Response<BaseResponse<LiveDynamicSettingResponse>> response) {
                // If anything is missing, settingsResponse keeps its previous value and the list
                // stays as it was.
                if (response != null && response.body() != null && response.body().data != null) {
                    settingsResponse = response.body().data;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveDynamicSettingResponse>> call, Throwable t) {
            }
        });
    };

    private class SettingAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SettingHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public SettingHolder createHolder(ViewGroup parent, int viewType) {
            return new SettingHolder(LayoutInflater.from(activity).inflate(R.layout.item_live_dynamic_setting, parent,
                    false));
        }

        public void bindHolder(SettingHolder holder, int position) {
            // Runs only for positions below getItemCount, so settingsResponse and its settings
            // list are non-null here.
            LiveDynamicSettingBean setting = settingsResponse.settings.get(position);
            holder.setting = setting;
            holder.titleText.setText(setting.text);
            holder.switchView.setChecked(setting.open);
        }

        @Override
        public int getItemCount() {
            // A null response or null list gives 0 rows; a response with 3 settings gives 3 rows.
            return settingsResponse != null && settingsResponse.settings != null ? settingsResponse.settings.size() : 0;
        }
    }

    private class SettingHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private CheckBoxView switchView;
        /**
         * Reassigned on every bind, so the switch listener changes the bean this recycled holder
         * currently shows.
         */
        private LiveDynamicSettingBean setting;

        public SettingHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.item_text);
            switchView = itemView.findViewById(R.id.item_switch);
            switchView.setOnCheckedChangeListener(new CheckBoxView.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CheckBoxView checkBoxView, boolean checked) {
                    // Changes the bean inside settingsResponse.settings, so the uploaded object
                    // carries the new value.
                    setting.open = checked;
                    // Upload the whole settings object after each change
                    Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi()
                            .updateLiveDynamicSettings(settingsResponse);
                    // The result is not checked, so the local value keeps the change even when the
                    // upload fails.
                    call.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                Response<BaseResponse<EmptyResponse>> response) {
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Used both as the load result and as the body sent by the update request.
     */
    public static class LiveDynamicSettingResponse implements BaseBean {
        public List<LiveDynamicSettingBean> settings;
    }

    /**
     * One switch row: text is its label and open its checked state.
     */
    public static class LiveDynamicSettingBean implements BaseBean {
        public String id;
        public boolean open;
        public String text;

    }

}
