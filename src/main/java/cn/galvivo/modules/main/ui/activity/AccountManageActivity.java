/*
 * Shows the accounts listed for this device and lets the user switch to one, add one or delete
 * one. loadAccounts fetches the users on a background thread and appends a blank User that the
 * adapter draws as the add-account row. isBrowseMode decides whether rows switch accounts or offer
 * deletion. Switching logs out locally, tells SocketService and EventBus, then starts the
 * third-party login for the chosen user's platform; the listener callbacks implemented here carry
 * the outcome. A successful login or a finished phone binding ends in finishLogin, which announces
 * the login, sends a login packet to the socket service and closes the screen.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.BindPhoneSuccessEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.callback.ResultListener;
import cn.galvivo.modules.main.callback.VisibilityListener;
import cn.galvivo.modules.main.model.bean.TempCurrentUser;
import cn.galvivo.modules.main.presenter.LoginPresenter;
import cn.galvivo.modules.main.ui.views.NameMedalView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.server.handler.film.QQLogin;
import cn.galvivo.server.handler.film.WeChatLoginHelper;
import cn.galvivo.server.handler.film.WeiboLoginHelper;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.service.socket.MessagePacket;
import cn.galvivo.util.service.socket.SocketService;

import com.tencent.tauth.Tencent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号管理页面
 */
public class AccountManageActivity extends BaseActivity implements VisibilityListener, ResultListener{

	/**
	 * Source tag passed to BindPhoneActivity and compared in bindPhoneEvent, so that only binding
	 * events from this login flow trigger saveTempUser.
	 */
	private static String bindPhoneSource = "login";
	private XBaseView<User, AccountListener.AccountViewHolder> accountListView;
	private TopBar topBar;
	private AccountListener accountListener;
	/**
	 * True means tapping a row switches to that account; false means rows show a delete icon
	 * instead. The top-bar button toggles it.
	 */
	private boolean isBrowseMode = true;
	private Button manageButton;
	/**
	 * Shared by switching and by every login callback; each new dialog replaces the reference, and
	 * all dismissals go through safeDismiss.
	 */
	private Dialog progressDialog;
	private LoginPresenter presenter;

	/**
	 * Set when the add-account row is tapped, so that onResume reloads the list on return;
	 * loadAccounts clears it once results arrive.
	 */
	private boolean needRefresh = false;
	/**
	 * True only while BindPhoneActivity is open for an unregistered user; until the matching
	 * BindPhoneSuccessEvent arrives, saveTempUser is held back.
	 */
	private boolean waitBindPhone = false;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account_manage);
		// The activity is passed twice, once for each listener role the presenter needs.
		presenter = new LoginPresenter(this, this);

		initViews();

		// Must follow initViews, because onPostExecute writes into accountListView's adapter.
		loadAccounts();
	}

	private void initViews() {
		accountListView = (XBaseView<User, AccountListener.AccountViewHolder>)findViewById(R.id.x_base_view_account);
		// orientation 1 = vertical
		accountListView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, 1, false));
		topBar = (TopBar)findViewById(com.moxin.caipai.R.id.top_bar);

		manageButton = ((Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn));
		manageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode only changes how rows are bound, so every row is rebound to swap the
				// check mark for the delete icon and back.
				isBrowseMode = !isBrowseMode;
				if(isBrowseMode){
					manageButton.setText(MyApplication.getResString(R.string.manage));
				}else{
					manageButton.setText(MyApplication.getResString(R.string.done));
				}
				accountListView.getItemAdapter().notifyDataSetChanged();

			}
		});

		accountListener = new AccountListener();
		accountListView.setUnifyListener(accountListener);
		// Pull-to-refresh is off, so the list changes only through loadAccounts.
		accountListView.setPullRefreshEnable(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs on first display, but needRefresh starts false, so the load in
		// onCreate is not repeated.
		if (needRefresh){
			loadAccounts();
		}
	}

	/**
	 * With introduceOriginStack true, the intent is handed to PushHelper.openInNewTask instead of
	 * being started directly.
	 */
	public static void start(Context context,boolean introduceOriginStack){
		Intent intent=new Intent(context,AccountManageActivity.class);
		if (introduceOriginStack){
			PushHelper.openInNewTask(context,intent);
		}else {
			context.startActivity(intent);
		}
	}
	/**
	 * The caller sees RESULT_OK after switchAccount, or after a delete that succeeds.
	 */
	public static void startForResult(Activity context,int requestCode){
		Intent intent=new Intent(context,AccountManageActivity.class);
		context.startActivityForResult(intent, requestCode);
	}

	private void loadAccounts() {

		AsyncTask<Void, Void, List<User>> task = new AsyncTask<Void, Void, List<User>>() {
			@Override
			protected List<User> doInBackground(Void... params) {
				return ServerApi.getAccountUsers(null, null);
			}

			@Override
			protected void onPostExecute(List<User> users) {
				super.onPostExecute(users);
				needRefresh = false;
				// A null result leaves the list untouched, with no add row appended, but
				// needRefresh is still cleared.
				if(users != null){
					// a blank user is shown as the "add account" entry
					users.add(new User());
					accountListView.getItemAdapter().setItems(users);
				}
			}
		};

		task.execute();
	}

	/**
	 * Returns early for null or for the account already in use, so tapping the checked row does
	 * nothing.
	 */
	private void switchAccount(final User user) {

		if (user == null){
			return;
		}

		if (user.getIdInServer().equals(ServerApi.getCurrentUserId())){
			return;
		}

		progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.check_account));

		// Order matters: the old session is dropped locally, then on the socket, then announced,
		// all before the new login starts. If the new login fails, the app stays logged out.
		ServerApi.logout();

		Intent serviceIntent = new Intent(this, SocketService.class);
		String request = MessagePacket.buildRequest("logout", null);
		serviceIntent.putExtra("msg", request);
		this.startService(serviceIntent);

		EventBus.getDefault().post(new LoginEvent("logout"));

		// Set before the login finishes, so a caller using startForResult learns that the account
		// changed even if the new login fails.
		setResult(RESULT_OK);

		loginWithPlatform(user);

	}


	/**
	 * The platform stored on the User picks the login helper. An empty or unlisted platform
	 * returns without starting any login.
	 */
	private void loginWithPlatform(final User user) {
		if (user == null) return;
		if(TextUtils.isEmpty(user.getPlatform())){
			return;
		}
		String platform = user.getPlatform();
		switch (platform) {
			case "qq":
				QQLogin.getInstance().login(AccountManageActivity.this, this);
				break;
			case "weixin":
				WeChatLoginHelper.getInstance().login(AccountManageActivity.this,this);
				// For WeChat and Weibo, the progress dialog is dismissed after 5000 ms whether or
				// not the login has answered; the QQ branch has no such timer.
				MyApplication.getMainHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						AppUtil.safeDismiss(progressDialog);
					}
				},5000);
				break;
			case "weibo":
				WeiboLoginHelper.getInstance().login(AccountManageActivity.this, this);
				MyApplication.getMainHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						AppUtil.safeDismiss(progressDialog);
					}
				},5000);
				break;
			// Phone accounts are not logged in here: the register-and-login screen opens and this
			// one closes.
			case "phone":
				AppUtil.safeDismiss(progressDialog);
				RegisterAndLoginActivity.start(this, true, false);
				finish();
				break;
		}
	}

	/**
	 * The two-argument result (openId and token) is treated as a QQ login and handed to the
	 * presenter.
	 */
	@Override
	public void onResult(String openId, String atk) {
		if (presenter != null){
			presenter.loginWithQQ(openId, atk);
		}
	}

	/**
	 * If the client-info JSON fails to parse, jObj stays null and the login packet is still built
	 * and sent with it.
	 */
	private void finishLogin(){
		EventBus.getDefault().post(new LoginEvent("login"));

		Intent serviceIntent = new Intent(AccountManageActivity.this, SocketService.class);
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(ServerApi.getClientInfoJson());
		} catch (JSONException e) {
			AppUtil.safeDismiss(progressDialog);
			e.printStackTrace();
		}
		String request = MessagePacket.buildRequest("login", jObj);
		serviceIntent.putExtra("msg", request);
		AccountManageActivity.this.startService(serviceIntent);
		AppUtil.safeDismiss(progressDialog);
		finish();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
		/**
		 * 微博登录
		 */
		WeiboLoginHelper.getInstance().onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed to both the Weibo helper and the QQ SDK, without
		// checking the request code here.
		Tencent.onActivityResultData(requestCode, resultCode, data, QQLogin.getInstance().getListener());
	}


	/**
	 * Adapter logic for the account list. bindItem picks a row's look from isBrowseMode and from
	 * whether the item has a server id.
	 */
	public class AccountListener extends BaseListLoader<User, AccountListener.AccountViewHolder>{

		@Override
		public int getLayoutId() {
			return R.layout.item_user_account;
		}

		@Override
		protected Context getLoaderContext() {
			return AccountManageActivity.this;
		}

		@Override
		public void bindItem(AccountViewHolder viewHolder, final int position, final User item, final int type) {
			// Holders are recycled, so all click listeners are cleared first. For example, a row
			// that showed a delete icon in edit mode keeps no delete listener when it is rebound
			// in browse mode.
			if (item == null || viewHolder == null) {
				return;
			}
			viewHolder.headIcon.setHeadIcon(null, item.getIcon(), item.getVip());
			viewHolder.nameMedal.setNameMaxEms(8);
			viewHolder.nameMedal.bindUser(item, "ID " + item.getIdInServer());
			viewHolder.headIcon.setOnClickListener(null);
			viewHolder.nameMedal.setOnClickListener(null);
			viewHolder.actionIcon.setOnClickListener(null);

			// Four cases: browse with a real user shows the row, with a check mark only on the
			// current account; browse with the blank user shows just the add icon; edit with a
			// real user shows the delete icon; edit with the blank user hides everything.
			if (isBrowseMode) {
				// A null server id marks the blank placeholder appended in loadAccounts.
				if(item.getIdInServer() != null){
					viewHolder.itemLayout.setVisibility(View.VISIBLE);
					viewHolder.headIcon.setVisibility(View.VISIBLE);
					viewHolder.nameMedal.setVisibility(View.VISIBLE);
					viewHolder.actionIcon.setVisibility(View.VISIBLE);
					viewHolder.addIcon.setVisibility(View.GONE);
					if(item.getIdInServer().equals(ServerApi.getCurrentUserId())){
						viewHolder.actionIcon.setVisibility(View.VISIBLE);
						viewHolder.actionIcon.setImageResource(R.drawable.check_mark);
					}else{
						viewHolder.actionIcon.setVisibility(View.GONE);
					}
					viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switchAccount(item);
						}
					});
				}else{
					viewHolder.itemLayout.setVisibility(View.GONE);
					viewHolder.headIcon.setVisibility(View.GONE);
					viewHolder.nameMedal.setVisibility(View.GONE);
					viewHolder.actionIcon.setVisibility(View.GONE);
					viewHolder.addIcon.setVisibility(View.VISIBLE);
					viewHolder.addIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Flags a reload so that an account added on the login screen appears
							// when onResume runs.
							needRefresh = true;

							RegisterAndLoginActivity.start(AccountManageActivity.this, true, false);

						}
					});
				}

			}else{
				if(item.getIdInServer() != null){
					viewHolder.itemLayout.setVisibility(View.VISIBLE);
					viewHolder.headIcon.setVisibility(View.VISIBLE);
					viewHolder.nameMedal.setVisibility(View.VISIBLE);
					viewHolder.actionIcon.setVisibility(View.VISIBLE);
					viewHolder.addIcon.setVisibility(View.GONE);
					viewHolder.actionIcon.setImageResource(R.drawable.account_delete);
					viewHolder.actionIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDeleteDialog(item);
						}
					});
				}else{
					viewHolder.itemLayout.setVisibility(View.GONE);
					viewHolder.addIcon.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Left empty because each row's clicks are wired in bindItem.
		 */
		@Override
		public void onItemClick(View v, User item) {
		}

		@Override
		public AccountViewHolder createHolder(View itemView, boolean create) {
			return new AccountViewHolder(itemView, create);
		}

		public class AccountViewHolder extends ItemViewHolder{
			public HeadIconView headIcon;
			public NameMedalView nameMedal;
			public ImageView actionIcon;
			public ImageView addIcon;
			public RelativeLayout itemLayout;

			public AccountViewHolder(View itemView, boolean isItemView) {
				super(itemView, isItemView);
				// Views are looked up only for item holders; for others, these fields stay null.
				if (isItemView){
					headIcon=(HeadIconView)itemView.findViewById(R.id.hiv_user_photo);
					nameMedal=(NameMedalView)itemView.findViewById(R.id.nmv_user_name);
					actionIcon=(ImageView)itemView.findViewById(R.id.iv_action);
					addIcon=(ImageView)itemView.findViewById(R.id.iv_add_account);
					itemLayout=(RelativeLayout)itemView.findViewById(R.id.rl_item_account);
				}
			}
		}
	}

	/**
	 * Only the positive button deletes; cancelling just closes the dialog.
	 */
	private void showDeleteDialog(final User user) {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setLeftText(getString(R.string.cancel));
		dialog.setRightText(getString(R.string.confirm));
		dialog.setContentText(getString(R.string.delete_account_content));
		dialog.setTitleText(getString(R.string.delete_account));
		dialog.setListener(new MessageDialog.ButtonCallback() {
			@Override
			public void onPositive() {
				deleteAccount(user);
			}

			@Override
			public void onNegative() {

			}
		});
		dialog.show();
	}

	private void deleteAccount(final User user) {
		// The server call runs off the main thread. A null or false result does nothing and shows
		// no message.
		AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return ServerApi.deleteAccount(String.valueOf(user.getIdInServer()));
			}

			@Override
			protected void onPostExecute(Boolean deleted) {
				super.onPostExecute(deleted);
				if(deleted != null && deleted.booleanValue()){
					// Deleting the account in use repeats switchAccount's logout steps, sets
					// RESULT_OK and closes the screen; otherwise the list is just reloaded.
					if(user.getIdInServer().equals(ServerApi.getCurrentUserId())){
						ServerApi.logout();

						Intent serviceIntent = new Intent(AccountManageActivity.this, SocketService.class);
						String request = MessagePacket.buildRequest("logout", null);
						serviceIntent.putExtra("msg", request);
						AccountManageActivity.this.startService(serviceIntent);

						EventBus.getDefault().post(new LoginEvent("logout"));
						setResult(RESULT_OK);
						AccountManageActivity.this.finish();
					}
					loadAccounts();
				}

			}
		};

		deleteTask.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops the static QQLogin instance, which was given this activity in login, and releases
		// the presenter.
		QQLogin.instance = null;
		if (presenter != null){
			presenter.release();
		}
	}

	/**
	 * The three-argument result carries a unionid and goes to the WeChat login, with its own
	 * "logging in" dialog.
	 */
	@Override
	public void onResultDetail(String openId, String atk, String unionid) {
		// 登录
		if (presenter != null){
			progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.is_login));
			presenter.loginWithWeixin(openId, atk, unionid);
		}
	}

	/**
	 * The four-argument result, which adds a location, goes to the Weibo login.
	 */
	@Override
	public void onResultFull(String openId, String atk, String unionid, String location) {
		/**微博登录*/
		if (presenter != null){
			presenter.loginWithWeibo(openId, atk, unionid, location);
			progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.is_login));
		}
	}


	/**
	 * Delivered on the main thread; it acts only when the event's message equals bindPhoneSource
	 * and setEnabled(false) has set waitBindPhone.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void bindPhoneEvent(BindPhoneSuccessEvent event){
		if (bindPhoneSource.equals(event.getMsg()) && waitBindPhone){
			saveTempUser();
		}
	}

	/**
	 * show() calls this with an empty string, so both report the same login failure toast.
	 */
	@Override
	public void onError(String error) {
		// 登录失败
		ToastUtil.showToast(this, MyApplication.getResString(R.string.login_fail_));
		AppUtil.safeDismiss(progressDialog);

	}

	@Override
	public void onFinish(String msg) {
		AppUtil.safeDismiss(progressDialog);
	}

	@Override
	public void hide() {
		// 登录成功
		finishLogin();
	}

	@Override
	public void show() {
		onError("");
	}

	/**
	 * For a registered user, the temp user is saved and the login finished at once while
	 * BindPhoneActivity opens. Otherwise the save waits for bindPhoneEvent. The flag passed to
	 * BindPhoneActivity differs between the two cases.
	 */
	@Override
	public void setEnabled(boolean isRegistered) {
		AppUtil.safeDismiss(progressDialog);
		if (isRegistered){
			waitBindPhone = false;
			BindPhoneActivity.start(this, bindPhoneSource, false);
			saveTempUser();
		}else{
			waitBindPhone = true;
			BindPhoneActivity.start(this, bindPhoneSource, true);
		}
	}

	/**
	 * Nothing happens when TempCurrentUser holds no user; in that case finishLogin is never
	 * reached.
	 */
	private void saveTempUser() {

		final User tempUser = TempCurrentUser.INS.getTempUser();

		if (tempUser != null){

			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// A blank name is filled from the nickname and icon kept in TempCurrentUser
					// and pushed to the server before saving locally.
					if (EmptyCheckUtil.isBlankText(tempUser.getName())){
						tempUser.setIcon(TempCurrentUser.INS.getIconUrl());
						tempUser.setName(TempCurrentUser.INS.getNickName());
						ServerApi.updateUserInfo(tempUser);
					}
					tempUser.setOpenId(TempCurrentUser.INS.getOpenId());
					// The platform saved on the local user is what loginWithPlatform later
					// switches on when this account is chosen.
					tempUser.setPlatform(TempCurrentUser.INS.getPlatForm());
					ServerApi.syncToken(tempUser.getAtk());

					UserDao.getInstance().createOrUpdate(tempUser);
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					// onPostExecute runs on the main thread, so finishLogin can post events, start
					// the service and finish the activity from here.
					finishLogin();
				}
			};

			task.execute();

		}
	}

}
