/*
 * Contract for the user-profile feature: UserView lists the screen callbacks the presenter drives,
 * such as loading state, results and messages, and UserApi lists the Retrofit calls the presenter
 * sends for admin role, blacklist and profile-visit changes.
 */
package cn.galvivo.contract;

import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.ormlite.model.User;

import retrofit2.Call;

public interface UserContract {
    interface UserView {
        void showLoading();
        void showUser(User u);
        void showFollowState(Integer newState);
        void showMessage(String msg);
        void onBlackListChanged(boolean add);
        void onAdminChanged(int role);
        void showError();
        void hideLoading();
    }

    interface UserApi {
        // 个人信息设置管理员
        Call<BaseResponse<EmptyResponse>> requestAdminChange(int role, String user_id);
        Call<BaseResponse<EmptyResponse>> requestBlackListEdit(Integer blackId, boolean add);
        Call<BaseResponse<EmptyResponse>> recordProfileVisit(String user_id);
    }
}
