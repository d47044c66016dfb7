/*
 * Web page for one activity post that can first send the user to record a video, then tells the
 * page's JavaScript when a join or comment has finished. onCreate builds the detail url from the
 * post's server id. When a slideCode extra is present, onCreate also starts LocalVideoActivity for
 * request 1025. OK results for 1025 and 1005 become option messages that openInBrowser sends
 * through the JS bridge.
 */
package cn.galvivo.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutinePostWebActivity extends H5Activity {

    private PostBar postBar;
    private String slideCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The post extra is required; its server id forms the path activities/<id>/activity_detail
        // under ApiConfig.baseUrl.
        postBar = (PostBar) getIntent().getSerializableExtra("post");
        slideCode = getIntent().getStringExtra("slideCode");
        url = ApiConfig.baseUrl + "activities/" + postBar.getIdInServer() + "/activity_detail";
        if (EmptyCheckUtil.hasText(slideCode)) {
            Intent intent = new Intent(this, LocalVideoActivity.class);
            intent.putExtra("postId", postBar.getIdInServer());
            intent.putExtra("slideCode", slideCode);
            startActivityForResult(intent, 1025);
            slideCode = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1025) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitleText(MyApplication.getResString(R.string.tip));
            dialog.setContentText(MyApplication.getResString(R.string.check_routine));
            dialog.setLeftText(MyApplication.getResString(R.string.cancel));
            dialog.setRightText(MyApplication.getResString(R.string.ok));
            // Only the right button is shown, and both callbacks send join_done, so the page gets
            // the same message whichever button is pressed.
            dialog.setShowLeftButton(false);
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    openInBrowser("join_done");
                }

                @Override
                public void onNegative() {
                    openInBrowser("join_done");
                }
            });
            dialog.show();
        } else if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            openInBrowser("comment_done");
        }
    }

    /**
     * Sends {"option": option, "data": {}} to the page's functionInJs handler. The JSON key names
     * are fixed, so the JSONException branch is not expected to run. The reply from JavaScript is
     * ignored.
     */
    public void openInBrowser(String option) {
        JSONObject functionInJs = new JSONObject();
        try {
            functionInJs.put("option", option);
            functionInJs.put("data", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        webView.callHandler("functionInJs", functionInJs.toString(), new CallBackFunction() {
            @Override
            public void onCallBack(String s) {

            }
        });
    }
}
