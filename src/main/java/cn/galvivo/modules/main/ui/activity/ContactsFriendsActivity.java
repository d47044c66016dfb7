/*
 * Matches the phone's contacts against the server and lists them so the user can follow or invite
 * them. start asks for the contacts permission before opening the screen. onCreate then runs one
 * RxJava chain: it reads and uploads contacts on the io scheduler, and on the main thread it
 * toasts errors, builds header and user rows, and appends them to the adapter. Follow toggling
 * runs on an AsyncTask, and invitations open the SMS app with text taken from the same server
 * reply. A single progressDialog field is shared by loading and toggling.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.Contact;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.ContactRequestItem;
import cn.galvivo.modules.main.model.bean.ContactsFriendsItem;
import cn.galvivo.modules.main.model.bean.ContactsFriendsResponse;
import cn.galvivo.modules.main.model.bean.ContactsRequest;
import cn.galvivo.modules.main.ui.adapter.ContactsFriendsAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.AppInfoUtil;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.PermissionDialogUtil;
import cn.galvivo.util.ToastUtil;

import com.blankj.utilcode.util.PermissionUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class ContactsFriendsActivity extends BaseActivity {

    private RecyclerView recyclerView;

    private ContactsFriendsAdapter adapter;
    /**
     * Set while building the rows from the upload reply; it is null until that step has run.
     */
    private String smsContent;
    /**
     * Shared by loadContacts and toggleFollow; each assignment replaces the reference that the
     * dismiss calls use.
     */
    private Dialog progressDialog;

    /**
     * Needs an Activity to request permissions. A non-Activity context falls back to the top
     * activity, and the call gives up if none is available.
     */
    public static void start(Context context) {

        final Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = ActManager.INS.getTopActivity().get();
        }
        if (activity == null) {
            return;
        }
        // Opens the screen only once the contacts permission group is granted; a denial shows a
        // tip asking the user to enable it in settings.
        PermissionUtils.permission(new String[]{"android.permission-group.CONTACTS"})
                .callback(new PermissionUtils.SimpleCallback() {

                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(activity, ContactsFriendsActivity.class);
                        activity.startActivity(intent);
                    }

                    @Override
                    public void onDenied() {
                        PermissionDialogUtil.showPermissionTip(activity, "请在设置中打开通讯录权限");
                    }
                }).request();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_friends);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        initViews();
        loadContacts();
    }

    private void initViews() {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // Starts empty; loadContacts appends rows once the server has answered.
        adapter = new ContactsFriendsAdapter(new ArrayList<ContactsFriendsItem>());
        adapter.bindToRecyclerView(recyclerView);
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Which action runs depends on both the row's view type and which child view was
                // tapped.
                final ContactsFriendsItem item = ContactsFriendsActivity.this.adapter.getItem(position);
                switch (adapter.getItemViewType(position)) {
                    case 2:
                        // In rows of view type 2, only the button with id user_right_btn toggles
                        // following.
                        if (view.getId() == R.id.user_right_btn) {
                            toggleFollow(position);
                        }
                        break;
                    case 3:
                        // In rows of view type 3, only the tv_invite view sends an SMS invite.
                        if (view.getId() == R.id.tv_invite) {
                            inviteBySms(item);
                        }
                        break;
                }
            }
        });
    }

    private void toggleFollow(final int position) {
        // Sends users who are not logged in to the login screen without making a request.
        if (ServerApi.getCurrentUserId() == null || !ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start(activity, false, false);
            return;
        }
        progressDialog = AppUtil.showProgressDialog(activity, MyApplication.getResString(R.string.submit));
        // The row is fetched before the task starts, so the background work acts on the item that
        // was at this position when tapped.
        final ContactsFriendsItem item = (ContactsFriendsItem) adapter.getItem(position);
        new AsyncTask<String, String, Integer>() {

            @Override
            protected Integer doInBackground(String... params) {
                return toggleInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer saved) {
                onToggled(saved);
            }

            protected Integer toggleInBackground(String... params) {
                ContactsFriendsResponse.ContactUser contactUser = item.getContactUser();
                User user = contactUser.getUser();
                int followState = user.getFollowState();
                int userId = user.getId();
                int newFollowState;
                // 0: 未关注; 1、2: 已关注
                if (followState == 0) {
                    newFollowState = ServerApi.followUser("" + userId, null);
                } else if (1 == followState
                        || 2 == followState) {
                    newFollowState = ServerApi.unfollowUser("" + userId, null);
                } else {
                    // Any other follow state returns -1 without a server call.
                    return -1;
                }
                // -1 from either server call marks a failure and leaves the user's state
                // unchanged.
                if (newFollowState == -1) {
                    return -1;
                }
                // The User object held by the row is updated in place, so redrawing that position
                // shows the new state.
                user.setFollowState(newFollowState);
                return 1;
            }

            protected void onToggled(Integer result) {
                // The dialog closes whatever the result; the row is redrawn only when the result
                // is 1.
                AppUtil.safeDismiss(progressDialog);
                if (result == 1) {
                    adapter.notifyItemChanged(position);
                }

            }
        }.execute();
    }

    private void inviteBySms(ContactsFriendsItem item) {
        // Addresses the message to the contact's phone through an smsto URI.
        Uri smsToUri = Uri.parse("smsto:" + item.getContactUser().getContact_phone());
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        // Filled with the server's suggested text, or null if loading has not finished.
        sendIntent.putExtra("sms_body", smsContent);
        startActivity(sendIntent);
    }

    private void loadContacts() {

        // The seed value 0 only starts the chain. Because of subscribeOn, the contact read and the
        // upload run on the io scheduler, and each step after observeOn runs on the main thread.
        Observable
                .just(0)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                // 显示加载
                .doOnSubscribe(new Consumer() {
                    @Override
                    public void accept(Object disposable) throws Exception {
                        showLoading((Disposable) disposable);
                    }

                    public void showLoading(Disposable disposable) throws Exception {
                        // Runs as the chain is subscribed from onCreate, before the contacts are
                        // read.
                        progressDialog = AppUtil.showProgressDialog(activity, MyApplication.getResString(R.string.loading));
                    }
                })
                // readContacts
                .map(new Function() {
                    @Override
                    public Object apply(Object i) throws Exception {
                        // The seed value is ignored; only the phone's contacts are returned.
                        return readContacts((int) i);
                    }

                    public List<ContactRequestItem> readContacts(int i) throws Exception {
                        return readPhoneContacts();
                    }
                })
                // request contacts
                .map(new Function() {
                    @Override
                    public Object apply(Object contactRequestItems) throws Exception {
                        return requestContacts((List<ContactRequestItem>) contactRequestItems);
                    }

                    public BaseResponse<ContactsFriendsResponse> requestContacts(List<ContactRequestItem> contactRequestItems) throws Exception {
                        ContactsRequest request = new ContactsRequest(contactRequestItems);
                        Call<BaseResponse<ContactsFriendsResponse>> call = RetrofitManager.getInstance().getApi().uploadContacts(request);
                        // A blocking call on the io thread. If the body is null, the chain ends in
                        // onError, because RxJava 2 rejects null values.
                        return call.execute().body();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer() {
                    @Override
                    public void accept(Object response) throws Exception {
                        checkResponse((BaseResponse<ContactsFriendsResponse>) response);
                    }

                    public void checkResponse(BaseResponse<ContactsFriendsResponse> response) throws Exception {
                        // 吐司提示
                        if (response.state != 200 && EmptyCheckUtil.hasText(response.msg)) {
                            // Only a non-200 state with a message shows a toast; the rows are
                            // still built afterwards.
                            ToastUtil.showToast(activity, response.msg);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function() {
                    @Override
                    public Object apply(Object response) throws Exception {
                        return buildItems((BaseResponse<ContactsFriendsResponse>) response);
                    }

                    public List<ContactsFriendsItem> buildItems(BaseResponse<ContactsFriendsResponse> response) throws Exception {
                        // A reply without data throws here, which sends the chain to onError and
                        // closes the dialog.
                        ContactsFriendsResponse.ContactsBean data = response.data.getContacts();
                        smsContent = response.data.getSms_content();
                        List<ContactsFriendsItem> items = new ArrayList<>();
                        // 等待添加
                        List<ContactsFriendsResponse.ContactUser> waitingList = data.getUn_follow_contact();
                        if (EmptyCheckUtil.hasCollectionItems(waitingList)) {
                            // Each non-empty group gets a header with its count, for example
                            // "3个待添加好友", followed by one row per user.
                            items.add(new ContactsFriendsItem(waitingList.size() + "个待添加好友"));
                            for (ContactsFriendsResponse.ContactUser item : waitingList) {
                                items.add(new ContactsFriendsItem(item));
                            }
                        }
                        // 等待邀请
                        List<ContactsFriendsResponse.ContactUser> inviteList = data.getUn_register_contact();
                        if (EmptyCheckUtil.hasCollectionItems(inviteList)) {
                            items.add(new ContactsFriendsItem(inviteList.size() + "个可邀请好友"));
                            for (ContactsFriendsResponse.ContactUser item : inviteList) {
                                items.add(new ContactsFriendsItem(item));
                            }
                        }
                        // 空空如状态
                        if (!(EmptyCheckUtil.hasCollectionItems(waitingList)
                                || EmptyCheckUtil.hasCollectionItems(inviteList))) {
                            // Inflated against the list's parent for layout parameters but not
                            // attached; the adapter shows it when it has no rows.
                            View emptyView = LayoutInflater.from(ContactsFriendsActivity.this).inflate(
                                    R.layout.empty_view_contacts,
                                    (ViewGroup) recyclerView.getParent(),
                                    false
                            );
                            adapter.setEmptyView(emptyView);
                        }
                        return items;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer() {
                    @Override
                    public void accept(Object items) throws Exception {
                        addItems((List<ContactsFriendsItem>) items);
                    }

                    public void addItems(List<ContactsFriendsItem> items) throws Exception {
                        // Appends to the rows already in the adapter.
                        adapter.addData(items);
                    }
                })
                // 数据加载
                .subscribe(new Observer<List<ContactsFriendsItem>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<ContactsFriendsItem> items) {
                        // The rows are already in the adapter by this point, so onNext adds
                        // nothing more.
                        onItems(items);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On any failure in the chain the dialog is closed and the stack trace
                        // printed.
                        AppUtil.safeDismiss(progressDialog);
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        AppUtil.safeDismiss(progressDialog);
                    }

                    protected void onItems(List<ContactsFriendsItem> items) {

                    }
                });
    }

    /**
     * Turns each contact into a request row holding its name and phone numbers, in the order they
     * were read.
     */
    private static List<ContactRequestItem> readPhoneContacts() {
        List<Contact> contacts = AppInfoUtil.getContacts();
        List<ContactRequestItem> items = new ArrayList<>();
        for (Contact contact : contacts) {
            ContactRequestItem item = new ContactRequestItem(contact.getName(), contact.getPhones());
            items.add(item);
        }
        return items;
    }
}
