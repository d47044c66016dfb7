/*
 * Drives a user profile screen. It loads the profile and toggles the follow state on AsyncTask
 * background threads, and sends visit, admin and blacklist requests as UserApi Retrofit calls,
 * reporting outcomes to the UserView. Each method returns its task or call so the caller can
 * cancel it; recordVisit and loadFollowState return null when nothing is sent. Visits are
 * deduplicated through the shared ApplicationCache.searchHistory.
 */
package cn.galvivo.presenter;

import android.os.AsyncTask;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.contract.UserContract;
import cn.galvivo.user.remote.RemoteUserApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.EmptyCheckUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserPresenter {
    private final UserContract.UserView view;
    private final UserContract.UserApi api = new RemoteUserApi();

    public UserPresenter(UserContract.UserView view) {
        this.view = view;
    }

    /**
     * The execute params are an empty array and are ignored; userId is parsed as an int on the
     * worker thread, so a non-numeric id throws there. A null result shows the failure message and
     * then the error state.
     */
    public AsyncTask loadUser(final String userId) {
        return new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onUserLoaded((User) result);
            }

            protected User loadInBackground(String... params) {
                return ServerApi.fetchUserWithPhotos(Integer.parseInt(userId), null, "summary", true);
            }

            protected void onUserLoaded(User u) {
                if (u != null) {
                    view.showUser(u);
                } else {
                    view.showMessage(MyApplication.getAppString(R.string.user_info_fail));
                    view.showError();
                }
            }
        }.execute(new String[0]);
    }

    public Call<BaseResponse<EmptyResponse>> recordVisit(String userId) {
        // Nothing is sent while logged out or when the id equals the current user's id converted
        // to a string.
        if(!ServerApi.isLoggedIn() || (userId.equals(ServerApi.getCurrentUserId()+""))) {
            return null;
        }

        // Each id is recorded only once while it stays in searchHistory, so later visits to the
        // same profile send nothing.
        if (ApplicationCache.searchHistory.contains(userId)) {
            return null;
        }

        // The id is added before the request goes out, so a failed request is not retried on the
        // next visit.
        ApplicationCache.searchHistory.add(userId);

        Call<BaseResponse<EmptyResponse>> call = api.recordProfileVisit(userId);

        // Enqueuing is what sends the request; its result is ignored either way.
        call.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {

            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

            }
        });

        return call;
    }

    public Call<BaseResponse<EmptyResponse>> changeAdmin(final int role, String user_id) {
        Call<BaseResponse<EmptyResponse>> call = api.requestAdminChange(role, user_id);
        call.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                if (response.body() != null) {
                    BaseResponse<EmptyResponse> data = response.body();
                    // State 200 means success; role 1 picks the set-admin message and any other
                    // role the removal message. Otherwise the server's error_msg is shown only
                    // when it has text, and network failures show nothing.
                    if (data.state == 200) {
                        view.onAdminChanged(role);
                        String message = role == 1 ? "设置管理员成功" : "移除管理员成功";
                        view.showMessage(message);
                    } else if (response.body().data != null) {
                        EmptyResponse d = data.data;
                        if (EmptyCheckUtil.hasText(d.error_msg)) {
                            view.showMessage(d.error_msg);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
            }
        });

        return call;
    }

    public Call<BaseResponse<EmptyResponse>> changeBlackList(Integer id, boolean add) {
        // Loading is shown before enqueuing and hidden on both response and failure; the view
        // hears of the change only on state 200.
        view.showLoading();
        Call<BaseResponse<EmptyResponse>> call = api.requestBlackListEdit(id, add);
        call.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                view.hideLoading();
                if (response != null && response.body() != null && response.body().state == 200) {
                    view.onBlackListChanged(add);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                view.hideLoading();
            }
        });

        return call;
    }

    /**
     * Toggles the follow relation in the background rather than only reading it. State 0 follows,
     * states 1 and 2 unfollow, and any other state sends nothing and passes null to
     * showFollowState. The new state given to the view is whatever ServerApi returns.
     */
    public AsyncTask loadFollowState(final User user) {
        if (user == null) {
            return null;
        }

        return new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return fetchFollowState((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onFollowStateLoaded((Integer) result);
            }

            protected Integer fetchFollowState(final String... params) {
                if(user.getFollowState() == 0) {
                    return ServerApi.followUser(user.getUserId().toString(), "user_detail");
                } else if(1 == user.getFollowState() || 2 == user.getFollowState()) {
                    return ServerApi.unfollowUser(user.getUserId().toString(), "user_detail");
                }
                return null;
            }

            protected void onFollowStateLoaded(final Integer newFollowState) {
                view.showFollowState(newFollowState);
            }
        }.execute(new String[0]);
    }
}
