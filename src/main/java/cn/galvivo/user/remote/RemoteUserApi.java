/*
 * Implements UserApi by building Retrofit calls from RetrofitManager's shared API object; each
 * call is returned unsent, leaving enqueue or execute to the caller.
 */
package cn.galvivo.user.remote;

import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.contract.UserContract;
import cn.galvivo.modules.main.model.bean.BlackListEdit;
import cn.galvivo.net.retrofit.RetrofitManager;

import java.util.ArrayList;

import retrofit2.Call;

public class RemoteUserApi implements UserContract.UserApi {
    @Override
    public Call<BaseResponse<EmptyResponse>> recordProfileVisit(String user_id) {
        return RetrofitManager.getInstance().getApi().visitUser(user_id);
    }

    @Override
    public Call<BaseResponse<EmptyResponse>> requestAdminChange(int role, String user_id) {
        // The third argument is always sent as null.
        return RetrofitManager.getInstance().getApi().setLiveManager(user_id, role, null);
    }

    @Override
    public Call<BaseResponse<EmptyResponse>> requestBlackListEdit(Integer id, boolean add) {
        // The request body carries a list with the one id as a string, or an empty list when id is
        // null, and a kind of "add" or "delete".
        BlackListEdit blackListEdit = new BlackListEdit();
        blackListEdit.user_ids = new ArrayList<>();
        if (id != null) {
            blackListEdit.user_ids.add(id.toString());
        }

        if (add) {
            blackListEdit.kind = "add";
        } else {
            blackListEdit.kind = "delete";
        }
        return RetrofitManager.getInstance().getApi().editBlackList(blackListEdit);
    }
}
