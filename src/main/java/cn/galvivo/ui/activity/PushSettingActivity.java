/*
 * Shows the push options as group headers each followed by that group's toggles, plus the system
 * notification state. Settings come from the server when a network is available and are cached as
 * JSON in preferences; a failed request or no network falls back to that cache. Toggling an item
 * sends a one-item update to the server and stores the new value on the item. The status row opens
 * the system notification settings for this app, and onResume re-reads the system state every
 * time.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.main.model.bean.PushMessage;
import cn.galvivo.modules.main.model.bean.PushSet;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.CheckBoxView;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.event.StatSender;

import com.blankj.utilcode.util.ToastUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushSettingActivity extends BaseActivity {

	@BindView(R.id.rl_change_msg_setting)
	RelativeLayout changeSettingRl;

	@BindView(R.id.rcv_msg)
	RecyclerView pushRecyclerView;
	/**
	 * Built in onCreate before loadSettings, so it exists when any result arrives.
	 */
	private PushListAdapter adapter;
	@BindView(R.id.tv_notification_status)
	TextView mStatusTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_push_setting);
		// Fills the @BindView fields and the click handler; they are null before this call.
		ButterKnife.bind(this);

		adapter = new PushListAdapter();

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		pushRecyclerView.setLayoutManager(layoutManager);
		pushRecyclerView.setAdapter(adapter);

		loadSettings();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume so the text is current after coming back from the system
		// settings.
		if (isNotificationEnabled()) {
			mStatusTv.setText("已开启");
		} else {
			mStatusTv.setText("已关闭");
		}

	}

	private void loadSettings() {
		if (NetworkUtils.isNetworkAvailable()) {
			RetrofitManager.getInstance().getApi().getPushSettings().enqueue(new Callback<BaseResponse<PushMessage>>() {
				@Override
				public void onResponse(Call<BaseResponse<PushMessage>> call, Response<BaseResponse<PushMessage>> response) {
					// The cache is written only after a response with data; a response without a
					// body or data leaves both the list and the cache unchanged.
					if (response.body() != null && response.body().data != null) {
						PushMessage data = response.body().data;
						adapter.setNewData(buildItems(data));
						saveSettings(data);
					}
				}

				@Override
				public void onFailure(Call<BaseResponse<PushMessage>> call, Throwable t) {
					// On request failure shows the cached copy, or builds from null when nothing
					// is cached.
					adapter.setNewData(buildItems(loadCachedSettings()));
				}
			});
		} else {
			adapter.setNewData(buildItems(loadCachedSettings()));
		}
	}

	/**
	 * Flattens groups and messages into rows: type 1 for a group header, type 2 for a message.
	 * Example: groups [A, B] and messages [m1 in B, m2 in A, m3 in C] give [A, m2, B, m1]; m3
	 * matches no group and is left out. Null input returns null.
	 */
	private List<PushItem> buildItems(PushMessage data) {
		if (data == null)
			return null;
		List<PushItem> list = new ArrayList<>();
		for (int i = 0; i < data.group.size(); i++) {
			PushMessage.GroupItem group = data.group.get(i);
			list.add(new PushItem(1, group));
			// Every message is scanned for each group, so within a group messages keep their
			// server order.
			for (int j = 0; j < data.message.size(); j++) {
				PushMessage.MessageItem item = data.message.get(j);
				if (item.group.equals(group.key)) {
					list.add(new PushItem(2, item));
				}
			}
		}
		return list;
	}

	public static void start(Context context, boolean startByPush) {
		Intent intent = new Intent(context, PushSettingActivity.class);
		if (startByPush) {
			// When opened from a push, PushHelper starts it in a new task; otherwise the caller's
			// context starts it.
			PushHelper.openInNewTask(context, intent);
		} else {
			context.startActivity(intent);
		}
	}

	private void saveSettings(PushMessage data) {
		// Same key that loadCachedSettings reads.
		MyPreference.INSTANCE.setAttributeString("push_setting_v2", new Gson().toJson(data));
	}

	private PushMessage loadCachedSettings() {
		String json = MyPreference.INSTANCE.getAttributeString("push_setting_v2", null);
		// An absent or empty string means nothing has been cached.
		if (CollectionUtil.isNotEmpty(json)) {
			return new Gson().fromJson(json, PushMessage.class);
		}
		return null;
	}

	private boolean isNotificationEnabled() {
		return NotificationManagerCompat.from(this).areNotificationsEnabled();
	}


	@OnClick(R.id.rl_change_msg_setting)
	public void onViewClicked(View view) {
		StatSender.reportEventId(10053);
		// Briefly disables the row so a quick second tap does not open the settings twice.
		ClickDebouncer.disableViewBriefly(view);
		openNotificationSettings();
	}

	private void openNotificationSettings() {
		// From Android O the app's own notification settings page is opened; earlier versions open
		// the app details page instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
			startActivity(intent);
		} else {
			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		}
	}

	/**
	 * Two row layouts keyed by PushItem.type: 1 for group titles, 2 for message toggles.
	 */
	public class PushListAdapter extends BaseQuickAdapter<PushItem, BaseViewHolder> {


		PushListAdapter() {
			// Starts with no data; loadSettings supplies the rows.
			super(null);

			setMultiTypeDelegate(new MultiTypeDelegate<PushItem>() {
				@Override
				protected int getItemType(PushItem pushItem) {
					return pushItem.type;
				}
			});
			getMultiTypeDelegate().registerItemType(1, R.layout.recyclerview_push_group_item)
					.registerItemType(2, R.layout.recyclerview_push_message_item);
		}


		@Override
		protected void convert(BaseViewHolder helper, final PushItem item) {
			bindItem(helper, item);
		}


		protected void bindItem(BaseViewHolder holder, PushItem item) {
			switch (item.type) {
				case 1:
					holder.setText(R.id.tv_group_item, item.groupItem.title);
					break;
				case 2:
					final PushMessage.MessageItem messageItem = item.messageItem;
					holder.setText(R.id.tv_message_item, messageItem.title);
					final CheckBoxView cb = (CheckBoxView) holder.getView(R.id.cbv_push);
					// push == 1 shows on; any other value shows off.
					cb.setChecked(messageItem.push == 1);
					cb.setOnCheckedChangeListener(new CheckBoxView.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CheckBoxView cbv, boolean isChecked) {
							StatSender.reportEventId(10054);
							if (NetworkUtils.isNetworkAvailable()) {
								PushSet set = new PushSet();
								PushSet.PushMessage m = new PushSet.PushMessage(messageItem.key, isChecked ? "1" : "0");
								// Stored on the item before the request so a later rebind shows
								// the new state; the request's response and failure are not acted
								// on.
								messageItem.push = isChecked ? 1 : 0;
								set.message.add(m);
								RetrofitManager.getInstance().getApi().updatePushSettings(set).enqueue(new Callback<BaseResponse<String>>() {
									@Override
									public void onResponse(Call<BaseResponse<String>> call, Response<BaseResponse<String>> response) {

									}

									@Override
									public void onFailure(Call<BaseResponse<String>> call, Throwable t) {

									}
								});
							} else {
								// Offline, nothing is sent and messageItem.push keeps its old
								// value.
								ToastUtils.showShort("无可用网络连接");
								// Revert the toggle when offline
								cb.setChecked(!isChecked);

							}

						}
					});
					break;
			}
		}
	}

	/**
	 * One list row: groupItem is set for type 1 and messageItem for type 2, and the other stays
	 * null.
	 */
	public class PushItem {
		public int type;
		public PushMessage.GroupItem groupItem;
		public PushMessage.MessageItem messageItem;

		public PushItem(int type, PushMessage.GroupItem item) {
			this.type = type;
			this.groupItem = item;
		}

		public PushItem(int type, PushMessage.MessageItem item) {
			this.type = type;
			this.messageItem = item;
		}
	}
}
