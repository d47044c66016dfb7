/*
 * Handles a tap on a red-bag chat message by asking the server to open the bag and then routing
 * the user by the returned status. The constructor captures the conversation peer and the activity
 * on top at that moment; onClick shows a progress dialog, trims the peer to a group id, and posts
 * the bag code through the Retrofit API. The async callback dismisses the dialog and passes the
 * body to handleResponse, which may set the message's custom int, post a RefreshRedBagEvent, and
 * open a web page or the detail screen.
 */
package cn.galvivo.modules.im.model.bean;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.galvivo.application.ActManager;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.im.ui.activity.RedBagDetailActivity;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;

import com.tencent.TIMMessage;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RedBagTouchListener implements View.OnClickListener {
	public TIMMessage timMessage;
	/**
	 * Static, so it is shared by every listener; it holds the message most recently sent on to the
	 * detail screen.
	 */
	public static TIMMessage selectMessage;
	private CustomMessage.RedBag redBag;
	private Dialog pd;
	private String groupId;
	private Activity activity;

	public RedBagTouchListener(CustomMessage.RedBag redBag,TIMMessage timMessage){
		this.redBag = redBag;
		this.timMessage = timMessage;
		groupId = timMessage.getConversation().getPeer();
		if( ActManager.INS.getTopActivity() != null && ActManager.INS.getTopActivity().get() != null) {
			// If no top activity exists when the listener is built, activity stays null and every
			// click does nothing.
			activity = ActManager.INS.getTopActivity().get();
		}
	}
	@Override
	public void onClick(View v) {
		if(activity != null) {
			pd = AppUtil.showProgressDialog(activity, "正在打开...");
			RedBagRequest redBagRequest = new RedBagRequest();

			redBagRequest.code = redBag.code;
			// Keeps only the text after the last underscore: "abc_123" gives index 4, which is
			// below length 7, so groupId becomes "123". With no underscore the index is 0 and the
			// id is unchanged, so repeat clicks on the already trimmed field do not change it
			// again.
			int groupIndex = groupId.lastIndexOf("_") + 1;
			if (groupIndex < groupId.length()) {
				groupId = groupId.substring(groupIndex);
			}
			RetrofitManager.getInstance()
					.getApi()
					.openRedBag(groupId, redBagRequest).enqueue(new Callback<BaseResponse<RedBagResponse>>() {
				@Override
				public void onResponse(Call<BaseResponse<RedBagResponse>> call, Response<BaseResponse<RedBagResponse>> response) {
					AppUtil.safeDismiss(pd);
					handleResponse(response.body());
				}

				@Override
				public void onFailure(Call<BaseResponse<RedBagResponse>> call, Throwable t) {
					// On network failure the dialog is closed and nothing is shown to the user.
					call.cancel();
					AppUtil.safeDismiss(pd);
				}
			});
		}
	}
	/**
	 * A null body, a 200 state with null data, or an unlisted state ends with no action; statuses
	 * 409000, 409001 and 409003 have empty branches.
	 */
	private void handleResponse(BaseResponse<RedBagResponse> body) {
		if(body != null){
			if(body.state == 200){
				if(body.data == null){
					return;
				}
				int errcode = body.data.red_status;
				if(errcode == 409000){
				}else if(errcode == 409001){
				}else if(errcode == 409002){
					// Statuses 409002 and 409006 both set the custom int to 1, refresh listeners,
					// and open the web page only when a gain URL is present.
					timMessage.setCustomInt(1);
					EventBus.getDefault().post(new RefreshRedBagEvent(""));
					if(body.data.red_gain_url != null) {
						H5Activity.start(activity, body.data.red_gain_url, false);
					}
				}else if(errcode == 409003){
				}else if(errcode == 409004){
					timMessage.setCustomInt(2);
					EventBus.getDefault().post(new RefreshRedBagEvent(""));
					selectMessage = timMessage;
					RedBagDetailActivity.startRedBagDetail(activity,body.data,groupId,false);
				}else if(errcode == 409005){
					selectMessage = timMessage;
					RedBagDetailActivity.startRedBagDetail(activity,body.data,groupId,false);
				}else if(errcode == 409006){
					timMessage.setCustomInt(1);
					EventBus.getDefault().post(new RefreshRedBagEvent(""));
					if(body.data.red_gain_url != null) {
						H5Activity.start(activity, body.data.red_gain_url, false);
					}
				}else if(errcode == 409007){
					selectMessage = timMessage;
					timMessage.setCustomInt(3);
					EventBus.getDefault().post(new RefreshRedBagEvent(""));
					RedBagDetailActivity.startRedBagDetail(activity,body.data,groupId,false);
				}
			}else if(body.state == 401){
				ToastUtil.showToast(activity,"你还未未登陆");
			}else if(body.state == 400){
				ToastUtil.showToast(activity,body.msg);
			}
		}
	}
}
