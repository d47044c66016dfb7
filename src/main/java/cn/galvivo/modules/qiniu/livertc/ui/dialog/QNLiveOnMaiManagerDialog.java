/*
 * A bottom-anchored dialog with two swipeable pages: users who applied to go on mai, and the
 * room's online viewers. One shared UserListAdapter renders both lists, and each row's button
 * comes from the caller-supplied maiStates map. Row clicks send numbered actions through the live
 * activity's chat controller and rewrite that map. Accepting or inviting a user also posts a
 * message delayed by 30 seconds; if the user is still "connecting" when it fires, the state is
 * rolled back and a timeout toast is shown. setMaiStates and setLiveActivity must be called before
 * rows are bound or clicked, because both are dereferenced there without null checks.
 */
package cn.galvivo.modules.qiniu.livertc.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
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
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.modules.qiniu.livertc.ui.activity.QNRTCLiveActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.RoomStats;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QNLiveOnMaiManagerDialog extends Dialog implements ViewPager.OnPageChangeListener {
	private Context context;
	private QNRTCLiveActivity liveActivity;
	private View managerRootView;
	private ViewPager viewPager;
	private XBaseView<User, UserListAdapter.UserViewHolder> applyListView;
	private XBaseView<User, UserListAdapter.UserViewHolder> onlineListView;
	private BlankView applyBlankView;
	private BlankView onlineBlankView;

	// user id -> on-mai state
	private Map<String, String> maiStates;
	/**
	 * Feeds only the online list, 20 users per request; a null RoomStats from the server is passed
	 * back as null.
	 */
	private BaseListLoader.DataSource<User> listCallback = new BaseListLoader.EmptyDataSource<User>() {
		@Override
		public List<User> fetchList(boolean firstPage) {
			// A first page always starts at offset 0, whatever firstPage says.
			RoomStats stats = ServerApi.getRoomData(LiveRoomState.roomId, "list", 0, 20);
			if (stats == null) {
				return null;
			}
			return stats.users;
		}

		@Override
		public List<User> loadPage(int start) {
			// The offset is the number of rows already held by the online list, not the start
			// argument; with 40 rows loaded, the next request asks for users 40 to 59.
			RoomStats stats = ServerApi.getRoomData(
					LiveRoomState.roomId, "list", onlineListView.getData().size(), 20);
			if (stats == null) {
				return null;
			}
			return stats.users;
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public void setLoadComplete(boolean last) {
			// The blank view's refresh spinner stops and the empty hint is rechecked only once the
			// loader reports the last page.
			if (last) {
				onlineBlankView.stopRefresh();
				updateOnlineEmpty();
			}
		}
	};
	/**
	 * Handles the 30-second connection timeouts: what 10 follows an invite sent by this dialog,
	 * and what 11 follows accepting an application. It does nothing if the activity or its chat
	 * controller is gone.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (liveActivity == null || liveActivity.getChatController() == null) {
				return false;
			}
			switch (msg.what) {
				case 10: {
					// 主动邀请
					String userId = (String) msg.obj;
					// If the state is no longer connecting (the user connected or was removed),
					// the timeout is ignored.
					if (maiStates.containsKey(userId)) {
						String maiState = maiStates.get(userId);
						if (maiState.equals("connecting_video")) {
							ToastUtil.showToast(context, "邀请连麦超时，请重试");
							// A timed-out invite sends a cancel action, 12074 for video or 12075
							// for audio. The user is then dropped from the map, so the row shows
							// the invite button again.
							liveActivity.getChatController().sendAction(12074, userId, null);
							maiStates.remove(userId);
							onlineListView.getItemAdapter().notifyDataSetChanged();
						} else if (maiState.equals("connecting_audio")) {
							ToastUtil.showToast(context, "邀请连麦超时，请重试");
							liveActivity.getChatController().sendAction(12075, userId, null);
							maiStates.remove(userId);
							onlineListView.getItemAdapter().notifyDataSetChanged();
						}
					}
					break;
				}
				case 11: {
					// 被动申请
					String userId = (String) msg.obj;
					if (maiStates.containsKey(userId)) {
						String maiState = maiStates.get(userId);
						if (maiState.equals("connecting_video")) {
							ToastUtil.showToast(context, "连麦超时，请重试");
							// A timed-out acceptance puts the user back into the matching apply
							// state, so the row offers the up-mai button again instead of being
							// dropped.
							maiStates.put(userId, "apply_up_video_mai");
							refreshApplyList();
						} else if (maiState.equals("connecting_audio")) {
							ToastUtil.showToast(context, "连麦超时，请重试");
							maiStates.put(userId, "apply_up_audio_mai");
							refreshApplyList();
						}
					}
					break;
				}
				default:
					break;
			}
			return false;
		}
	});

	public QNLiveOnMaiManagerDialog(Context context) {
		super(context);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void setLiveActivity(QNRTCLiveActivity liveActivity) {
		this.liveActivity = liveActivity;
	}

	public void setMaiStates(Map<String, String> maiStates) {
		this.maiStates = maiStates;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_live_onmai_manager);

		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Stretches the dialog to the full screen width and pins it to the bottom edge, where the
		// slide animations run.
		lp.width = MyApplication.getScreenRect().width();
		window.setGravity(Gravity.BOTTOM);
		window.setAttributes(lp);

		managerRootView = findViewById(R.id.live_manager_root_view);

		V4TopPagerView topPagerView = (V4TopPagerView) findViewById(R.id.top_pager_view);
		viewPager = (ViewPager) findViewById(R.id.view_pager);

		List<View> views = new ArrayList<>();

		// Both pages inflate the same layout, so each page's list and blank view are found inside
		// its own inflated view, not through the dialog.
		View applyView = getLayoutInflater().inflate(R.layout.viewpager_recycler_view, null);
		applyListView = (XBaseView) applyView.findViewById(R.id.recycler_view);
		applyBlankView = (BlankView) applyView.findViewById(R.id.blank_view);

		View onlineView = getLayoutInflater().inflate(R.layout.viewpager_recycler_view, null);
		onlineListView = (XBaseView) onlineView.findViewById(R.id.recycler_view);
		onlineBlankView = (BlankView) onlineView.findViewById(R.id.blank_view);

		applyListView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		onlineListView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

		// The apply list has no pull-to-refresh or load-more. Its rows arrive only through
		// appendApplyUsers, while the online list refreshes from the server.
		applyListView.setPullRefreshEnable(false);
		applyListView.setPullLoadEnable(false);
		applyBlankView.setPullRefreshEnable(false);
		applyBlankView.setPullLoadEnable(false);
		onlineBlankView.setPullRefreshEnable(true);
		onlineBlankView.setPullLoadEnable(false);

		applyBlankView.setImageResource(R.drawable.none_small);
		onlineBlankView.setImageResource(R.drawable.none_small);

		// A single adapter instance listens to both lists, so its load callbacks cannot tell which
		// list asked and always load the online list.
		UserListAdapter adapter = new UserListAdapter();
		applyListView.setUnifyListener(adapter);
		onlineListView.setUnifyListener(adapter);

		views.add(applyView);
		views.add(onlineView);

		PagerAdapter pagerAdapter = new LiveOnMaiManagerViewPagerAdapter(views);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);

		List<String> topTitles = new ArrayList<>();
		topTitles.add(MyApplication.getResString(R.string.apply_up_mai));
		topTitles.add(MyApplication.getResString(R.string.users_online));

		topPagerView.adjustNavigator();
		topPagerView.setViewPager(viewPager);
		topPagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
			@Override
			public String getTitle(String title) {
				return title;
			}
		});
		topPagerView.setObjectList(topTitles);

		getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
	}

	/**
	 * Checks the list's own data, not maiStates, to choose between the rows and the "no
	 * applicants" hint.
	 */
	public void updateApplyEmpty() {
		if (applyListView.getData().size() > 0) {
			applyBlankView.setVisibility(View.GONE);
		} else {
			applyBlankView.setVisibility(View.VISIBLE);
			applyBlankView.updateInfo("当前没有人申请连麦~", true);
		}
	}

	public void updateOnlineEmpty() {
		if (EmptyCheckUtil.hasCollectionItems(onlineListView.getData())) {
			onlineBlankView.setVisibility(View.GONE);
		} else {
			onlineBlankView.setVisibility(View.VISIBLE);
			onlineBlankView.updateInfo("当前直播间没有观众，快去分享给好友吧~", true);
		}
	}

	public XBaseView<User, UserListAdapter.UserViewHolder> getApplyListView() {
		return applyListView;
	}

	/**
	 * Appends without de-duplicating, so a caller adding the same user twice gets two rows.
	 */
	public void appendApplyUsers(List<User> users) {
		applyListView.getItemAdapter().appendItems(users);
		updateApplyEmpty();
	}

	/**
	 * Re-renders the existing apply rows so buttons follow changed maiStates; nothing is fetched.
	 */
	public void refreshApplyList() {
		applyListView.getItemAdapter().notifyDataSetChanged();
		updateApplyEmpty();
	}

	public void refreshOnlineList() {
		this.onlineListView.getItemAdapter().notifyDataSetChanged();
		updateOnlineEmpty();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int page) {
		// Returning to the apply page only redraws local data, while selecting the online page
		// triggers a fresh server load.
		if (page == 0) {
			refreshApplyList();
		} else if (page == 1) {
			this.onlineListView.startRefresh();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Holds the two prebuilt page views and attaches or detaches the same View objects, which is
	 * why isViewFromObject can compare by identity.
	 */
	public class LiveOnMaiManagerViewPagerAdapter extends PagerAdapter {
		private List<View> pageViews;

		public LiveOnMaiManagerViewPagerAdapter(List<View> pageViews) {
			this.pageViews = pageViews;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public int getCurrentPage() {
		return viewPager.getCurrentItem();
	}

	@Override
	public void show() {
		// super.show() comes first because a Dialog runs onCreate on its first show. viewPager and
		// managerRootView are null until then.
		super.show();
		// 确保显示申请页
		viewPager.setCurrentItem(0);

		Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_in);
		managerRootView.startAnimation(animation);
	}

	@Override
	public void dismiss() {
		// Plays the slide-out animation first, then performs the real dismiss 300 ms later on the
		// main thread so the animation stays visible.
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_out);
		managerRootView.startAnimation(animation);
		MyApplication.getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				QNLiveOnMaiManagerDialog.super.dismiss();
			}
		}, 300);
	}

	public class UserListAdapter extends BaseListLoader<User, UserListAdapter.UserViewHolder> {

		@Override
		protected Context getLoaderContext() {
			return context;
		}

		@Override
		public int getLayoutId() {
			return R.layout.item_live_user_manager;
		}

		@Override
		public UserViewHolder createHolder(View itemView, boolean toBind) {
			return new UserViewHolder(itemView, toBind);
		}

		/**
		 * When toBind is false no child views are looked up and every field stays null, so such a
		 * holder must not reach bindItem.
		 */
		public class UserViewHolder extends ItemViewHolder {
			private HeadIconView iconView;
			private TextView nameText;
			private ImageView genderIcon;
			private ImageView ageIcon;
			private ImageView upMaiButton;
			private ImageView downMaiButton;
			private ImageView upMaiingIcon;
			private ImageView inviteUpMaiButton;
			private UserActionListener clickListener;

			public UserViewHolder(View itemView, boolean toBind) {
				super(itemView, toBind);
				if (toBind) {
					ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
					layoutParams.width = MyApplication.getScreenRect().width();
					itemView.setLayoutParams(layoutParams);

					iconView = (HeadIconView) itemView.findViewById(R.id.item_user_icon);
					nameText = (TextView) itemView.findViewById(R.id.item_user_name);
					genderIcon = (ImageView) itemView.findViewById(R.id.item_user_gender);
					ageIcon = (ImageView) itemView.findViewById(R.id.item_user_age);
					upMaiButton = (ImageView) itemView.findViewById(R.id.up_mai);
					downMaiButton = (ImageView) itemView.findViewById(R.id.down_mai);
					upMaiingIcon = (ImageView) itemView.findViewById(R.id.up_maiing);
					inviteUpMaiButton = (ImageView) itemView.findViewById(R.id.invite_up_mai);

					// One listener per holder is shared by the icon and all three buttons. onClick
					// tells them apart by view id, and bindItem swaps in the current row's user.
					clickListener = new UserActionListener();
					iconView.setOnClickListener(clickListener);
					upMaiButton.setOnClickListener(clickListener);
					downMaiButton.setOnClickListener(clickListener);
					inviteUpMaiButton.setOnClickListener(clickListener);
				}
			}
		}

		@Override
		public void bindItem(UserViewHolder holder, int position, final User item, int viewType) {
			holder.iconView.setHeadIcon(null, item.getIcon(), item.getVip());
			holder.nameText.setText(item.getName());
			String gender = item.getGender();
			holder.genderIcon.setVisibility(EmptyCheckUtil.hasText(gender)? View.VISIBLE: View.GONE);
			if (EmptyCheckUtil.hasText(gender)) {
				holder.genderIcon.setImageResource(gender.equals("male")?
						R.drawable.man: R.drawable.woman);
			}
			// Every optional widget is hidden first because holders are recycled. Without this, a
			// button shown for a previous user would remain visible.
			holder.ageIcon.setVisibility(View.GONE);
			holder.inviteUpMaiButton.setVisibility(View.GONE);
			holder.upMaiButton.setVisibility(View.GONE);
			holder.downMaiButton.setVisibility(View.GONE);
			holder.upMaiingIcon.setVisibility(View.GONE);
			// Keys are server ids turned into strings with ChatOpener.integerToString. Applying
			// maps to up-mai, on mai maps to down-mai, and connecting maps to the in-progress
			// icon. A user absent from the map gets the invite button. A user present with any
			// other state gets no button.
			if (maiStates.containsKey(ChatOpener.integerToString(item.getIdInServer()))) {
				String maiState = maiStates.get(ChatOpener.integerToString(item.getIdInServer()));
				if (maiState.equals("apply_up_audio_mai") || maiState.equals("apply_up_video_mai")) {
					holder.upMaiButton.setVisibility(View.VISIBLE);
				} else if (maiState.equals("on_audio_maiing") || maiState.equals("on_video_maiing")) {
					holder.downMaiButton.setVisibility(View.VISIBLE);
				} else if (maiState.equals("connecting_audio") || maiState.equals("connecting_video")) {
					holder.upMaiingIcon.setVisibility(View.VISIBLE);
				}
			} else {
				holder.inviteUpMaiButton.setVisibility(View.VISIBLE);
			}

			holder.clickListener.setUser(item);
		}

		@Override
		public void onRefresh(boolean firstPage) {
			// Both load paths target onlineListView, even when the request came from the apply
			// list.
			refreshData(onlineListView, (Activity) context, 0, 0, listCallback, firstPage);
		}

		@Override
		public void onLoadMore(boolean firstPage) {
			loadMore(onlineListView, listCallback);
		}

		@Override
		public void onItemClick(View itemView, User user) {}
	}

	public class UserActionListener implements View.OnClickListener {
		private User user;

		public void setUser(User user) {
			this.user = user;
		}

		/**
		 * Set only when the invite dialog's left or right button is pressed, and cleared on
		 * dismiss. Closing the dialog without choosing schedules no timeout and leaves the row
		 * unchanged.
		 */
		private boolean inviteConfirmed;

		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
				// The follow callback reacts only to the host's id. It updates the viewer's own
				// follow state and refreshes the activity's follow display.
				case R.id.item_user_icon: {
					LiveUserInfoDialog userInfoDialog = new LiveUserInfoDialog(context);
					userInfoDialog.setUserId(ChatOpener.integerToString(user.getIdInServer()));
					userInfoDialog.show();
					userInfoDialog.setListener(new LiveUserInfoDialog.UserActionListener() {
						@Override
						public void onFollowChanged(String userId, int to) {
							// only can follow host
							if (LiveRoomState.hostId.equals(userId)) {
								MySelfInfo.getInstance().setFollowState(to);
								if (to != 0) {
									liveActivity.getChatController();
								}
								liveActivity.refreshFollowState();
							}
						}

						@Override
						public void onEnterHomepage(String userId) {
						}
					});
					break;
				}
				case R.id.up_mai: {
					// 上麦对方
					if (countActiveMai() >= 3) {
						ToastUtil.showToast(context, MyApplication.getResString(R.string.upper_limit));
						break;
					}
					// A video application is accepted with 12070 and then becomes
					// connecting_video. Any other state, including an audio application, is
					// accepted with 12072 and becomes connecting_audio.
					if ("apply_up_video_mai".equals(maiStates.get(ChatOpener.integerToString(user.getIdInServer())))) {
						liveActivity.getChatController().sendAction(12070, user.getIdInServer() + "", null);
						maiStates.put(ChatOpener.integerToString(user.getIdInServer()), "connecting_video");
					} else {
						liveActivity.getChatController().sendAction(12072, user.getIdInServer() + "", null);
						maiStates.put(ChatOpener.integerToString(user.getIdInServer()), "connecting_audio");
					}
					// Only the visible page is redrawn; the other page rebinds the next time it is
					// selected.
					if (viewPager.getCurrentItem() == 0) {
						refreshApplyList();
					} else {
						onlineListView.getItemAdapter().notifyDataSetChanged();
					}
					Message message = Message.obtain();
					message.what = 11;
					message.obj = ChatOpener.integerToString(user.getIdInServer());
					// Schedules the acceptance timeout handled as what 11 in messageHandler. The
					// removeMessages(10) call then clears every pending invite timeout, for all
					// users, not only this one.
					messageHandler.sendMessageDelayed(message, 30 * 1000);
					messageHandler.removeMessages(10);
					break;
				}
				case R.id.down_mai: {
					// 下麦对方
					if ("on_video_maiing".equals(maiStates.get(ChatOpener.integerToString(user.getIdInServer())))) {
						liveActivity.getChatController().sendAction(12076, user.getIdInServer() + "", null);
					} else {
						liveActivity.getChatController().sendAction(12077, user.getIdInServer() + "", null);
					}
					maiStates.remove(ChatOpener.integerToString(user.getIdInServer()));
					// remove in apply list
					if (viewPager.getCurrentItem() != 0) {
						// On the online page the user may also sit in the apply list, so the first
						// row with the same server id is removed and the apply page redrawn. The
						// loop stops after that single match.
						for (int i = 0; i < applyListView.getData().size(); i++) {
							User u = applyListView.getData().get(i);
							if (user.getIdInServer().equals(u.getIdInServer())) {
								applyListView.getData().remove(u);
								refreshApplyList();
								break;
							}
						}
						// refresh online list
						onlineListView.getItemAdapter().notifyDataSetChanged();
					} else {
						// On the apply page the adapter removes the row itself.
						applyListView.getItemAdapter().removeItem(user);
					}
					break;
				}
				case R.id.invite_up_mai: {
					// 邀请上麦
					if (countActiveMai() >= 3) {
						ToastUtil.showToast(context, MyApplication.getResString(R.string.upper_limit));
						break;
					}
					// The left button means audio and the right means video. The choice is applied
					// inside the button callbacks, and the timeout is scheduled only when the
					// dialog is dismissed.
					final MessageDialog dialog = new MessageDialog(context);
					dialog.setContentText(MyApplication.getResString(R.string.select_request_invite_onmai_style));
					dialog.setLeftText(MyApplication.getResString(R.string.audio_on_mai));
					dialog.setRightText(MyApplication.getResString(R.string.video_on_mai));
					dialog.show();
					dialog.setListener(new MessageDialog.ButtonCallback() {
						@Override
						public void onPositive() {
							inviteConfirmed = true;
							// invite video on-mai
							liveActivity.getChatController().sendAction(12068, user.getIdInServer() + "", null);
							maiStates.put(ChatOpener.integerToString(user.getIdInServer()), "connecting_video");
						}

						@Override
						public void onNegative() {
							inviteConfirmed = true;
							// invite audio on-mai
							liveActivity.getChatController().sendAction(12069, user.getIdInServer() + "", null);
							maiStates.put(ChatOpener.integerToString(user.getIdInServer()), "connecting_audio");
						}
					});
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							// Redraws the online list so the row shows the in-progress icon. It
							// then starts the 30-second invite timeout (what 10) and clears all
							// pending acceptance timeouts (what 11).
							if (inviteConfirmed) {
								inviteConfirmed = false;
								onlineListView.getItemAdapter().notifyDataSetChanged();
								Message message = Message.obtain();
								message.what = 10;
								message.obj = ChatOpener.integerToString(user.getIdInServer());
								messageHandler.sendMessageDelayed(message, 30 * 1000);
								messageHandler.removeMessages(11);
							}
						}
					});
					break;
				}
			}
		}

		// number of users other than the host that are connecting or on mai
		private int countActiveMai() {
			// For example, {host: on_video_maiing, a: connecting_audio, b: on_audio_maiing, c:
			// apply_up_video_mai} counts 2: the host is skipped and an application is not counted.
			// One more invite would reach 3 and block the next attempt.
			int ret = 0;
			for (Map.Entry<String, String> entry: maiStates.entrySet()) {
				if (entry.getKey().equals(LiveRoomState.hostId)) {
					continue;
				}
				String value = entry.getValue();
				if (value.equals("connecting_audio") || value.equals("connecting_video")
						|| value.equals("on_video_maiing") || value.equals("on_audio_maiing")) {
					ret++;
				}
			}
			return ret;
		}
	}
}
