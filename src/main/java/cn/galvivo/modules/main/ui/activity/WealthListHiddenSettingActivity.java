/*
 * Lists server-provided push and visibility switches and posts the whole set back whenever one
 * switch changes. initViews attaches PushSettingAdapter to the list and fetches items with
 * getPushList; a non-empty reply replaces pushItems and refreshes the adapter. Each row's
 * CheckBoxView shows whether the item's push string equals "1". Toggling builds a
 * WealthListHiddenPushSet with one entry per item, overrides the toggled position, updates the
 * local item and calls submitPushSet. A 401 state unchecks a selected switch and shows the server
 * msg in a toast.
 */
package cn.galvivo.modules.main.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.modules.main.model.bean.PushList;
import cn.galvivo.modules.main.model.bean.WealthListHiddenPushSet;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.CheckBoxView;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WealthListHiddenSettingActivity extends BaseActivity {
    /**
     * getView matches titles against this string with equals, so the comparison is exact and
     * case-sensitive.
     */
    public static String liveRoomHiddenTitle = "直播间隐身";   // 直播间隐身对应的title和服务端返回的数据title必须一致
    /**
     * Starts empty so getCount is 0 until the reply; loadPushList replaces the whole list rather
     * than merging, and the checked listener edits items in place.
     */
    private List<PushList.PushItem> pushItems = new ArrayList<>();
    private ListView listView;
    private PushSettingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wealth_list_hidden_setting);
        initViews();
    }

    private void initViews() {
        listView = (ListView) findViewById(com.moxin.caipai.R.id.list_view);
        adapter = new PushSettingAdapter();
        listView.setAdapter(adapter);
        loadPushList();
    }

    private void loadPushList() {
        RetrofitManager.getInstance().getApi().getPushList().enqueue(new Callback<BaseResponse<PushList>>() {

            @Override
            public void onResponse(Call<BaseResponse<PushList>> call, Response<BaseResponse<PushList>> response) {
                // A missing response or body leaves the list as it was.
                if (response == null || response.body() == null) {
                    return;
                }
                PushList list = response.body().data;
                // A null or empty message list is ignored, so the rows shown before, none on first
                // load, stay in place.
                if (list != null && EmptyCheckUtil.hasCollectionItems(list.message)) {
                    WealthListHiddenSettingActivity.this.pushItems = list.message;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<PushList>> call, Throwable t) {
                call.cancel();
            }
        });
    }

    /**
     * The checkbox is passed along so a refused change can be unchecked again from the callback.
     */
    private void submitPushSet(WealthListHiddenPushSet pushSet, final CheckBoxView checkBox) {
        if (pushSet == null) return;
        Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi().postPushSet(pushSet);
        call.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                // State 200 only logs; states other than 200 and 401 are dropped with no feedback.
                if (response.body() != null) {
                    if (response.body().state == 200) {
                        Log.d("dWealthLHSActivity", "push success");
                    } else if (response.body().state == 401) {
                        Log.d("dWealthLHSActivity", "under wealth level.11");
                        // Only a switch whose isSelected() is true is unchecked and re-laid out;
                        // the server msg toast shows in both cases.
                        if (checkBox.isSelected()) {
                            checkBox.setChecked(false);
                            checkBox.updateLayout();
                        }
                        Toast.makeText(WealthListHiddenSettingActivity.this, response.body().msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                call.cancel();
                Log.d("dWealthLHSActivity", "submit response fail");
            }
        });
    }

    public class PushSettingAdapter extends BaseAdapter {
        @Override
        public Object getItem(int i) {
            return getPushItem(i);
        }

        @Override
        public int getCount() {
            return pushItems.size();
        }

        public PushList.PushItem getPushItem(int position) {
            return pushItems.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PushList.PushItem item = getPushItem(position);
            ViewHolder holder;
            // A recycled row keeps its ViewHolder under the R.id.tag_first tag, so inflation and
            // lookups happen only for new rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.push_item, parent, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.switchView = (CheckBoxView) convertView.findViewById(R.id.aswitch);
                convertView.setTag(R.id.tag_first, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.tag_first);
            }

            holder.nameText.setText(item.title);
            holder.nameText.setTypeface(MyApplication.sDefaultTypeface);

            // Only the exact string "1" checks the switch; "0", any other value or null leaves it
            // unchecked, and calling equals on the literal avoids a null dereference.
            holder.switchView.setChecked("1".equals(item.push));

            if (liveRoomHiddenTitle.equals(item.title)) {
                // Each time the live-room row is bound, its switch state is copied into
                // MyPreference.
                MyPreference.INSTANCE.setLiveIMHidden(holder.switchView.isSelected());
            }

            // A fresh listener per bind carries the position the row shows now, so a recycled row
            // reports its current item.
            holder.switchView.setOnCheckedChangeListener(new PushCheckedChangeListener(position));
            return convertView;
        }

        /**
         * Sends a full snapshot rather than a delta: every item's key and push value, with the
         * toggled one replaced.
         */
        public class PushCheckedChangeListener implements CheckBoxView.OnCheckedChangeListener {
            private int position;

            public PushCheckedChangeListener(int position) {
                this.position = position;
            }

            @Override
            public void onCheckedChanged(CheckBoxView checkBox, boolean isChecked) {
                WealthListHiddenPushSet pushSet = new WealthListHiddenPushSet();

                // A push value that is null or not a whole number makes parseInt throw
                // NumberFormatException here.
                for (int i = 0; i < pushItems.size(); i++) {
                    WealthListHiddenPushSet.PushMessage message = new WealthListHiddenPushSet.PushMessage();
                    message.key = pushItems.get(i).key;
                    message.push = Integer.parseInt(pushItems.get(i).push);
                    pushSet.message.add(message);
                }
                // With items "1", "0", "1" and position 1 switched on, the submitted values are 1,
                // 1, 1, and item 1 locally becomes "1".
                pushSet.message.get(position).push = isChecked ? 1 : 0;
                pushItems.get(position).push = isChecked ? "1" : "0";
                submitPushSet(pushSet, checkBox);
            }
        }

        public class ViewHolder {
            public TextView nameText;
            public CheckBoxView switchView;
        }
    }
}
