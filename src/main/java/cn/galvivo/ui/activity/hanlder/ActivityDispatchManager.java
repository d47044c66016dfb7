/*
 * Singleton with two jobs: it routes an activity's finish or back event to a listener registered
 * under the key that activity reports, and it opens a post's screen. A listener must be registered
 * with setDispatchListener before the activity calls done or back, and the map keeps it until
 * removeDispatchListener. A public or followed post opens directly by kind; any other post is
 * first fetched from the server on a background task behind a progress dialog, then opened in the
 * card screen.
 */
package cn.galvivo.ui.activity.hanlder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.ServerResponse;
import cn.galvivo.net.PostApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.activity.PostActivity;
import cn.galvivo.ui.activity.PostCardActivity;
import cn.galvivo.ui.activity.RoutinePostWebActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import java.util.HashMap;
import java.util.Map;

public enum ActivityDispatchManager{

    INS;

    public interface DispatchListener{
        void onDone(BaseActivity activity, Object result);
        void onBack(BaseActivity activity);
    }

    /**
     * Keyed by the string each activity returns from getDispatchListenerKey; registering twice
     * under one key replaces the earlier listener.
     */
    private Map<String, DispatchListener> listeners = new HashMap<>();

    /**
     * Returns true only when a listener is registered for the activity's key and has been sent
     * onBack; false tells the caller nobody handled it, and a null key skips the lookup.
     */
    public boolean back(BaseActivity baseActivity) {
        DispatchListener listener = null;
        if (baseActivity.getDispatchListenerKey() != null) listener = listeners.get(baseActivity.getDispatchListenerKey());
        if (listener != null) {
            listener.onBack(baseActivity);
            return true;
        }
        return false;
    }

    /**
     * Same lookup as back, but passes result to onDone; returns false when the key is null or
     * unregistered.
     */
    public boolean done(BaseActivity baseActivity, Object result) {
        DispatchListener listener = null;
        if (baseActivity.getDispatchListenerKey() != null) listener = listeners.get(baseActivity.getDispatchListenerKey());
        if (listener != null) {
            listener.onDone(baseActivity, result);
            return true;
        }
        return false;
    }

    public DispatchListener getDispatchListener(String key) {
        return listeners.get(key);
    }

    public void setDispatchListener(String key, DispatchListener dispatchListener) {
        listeners.put(key, dispatchListener);
    }

    public void removeDispatchListener(String key) {
        listeners.remove(key);
    }

    public void startPostActivity(Context context, PostBar post, int requestCode) {
        startPostActivity(context,post,requestCode,false);
    }

    /**
     * With openInNewTask the intent goes through PushHelper; otherwise a nonzero requestCode
     * starts it for a result, which needs context to be an Activity, and zero starts it plainly.
     */
    public void startPostActivity(Context context, PostBar post, int requestCode,boolean openInNewTask) {
        if(post.getEveryoneScan() || post.getFollowed()) {
            Intent intent;
            // Only video_upload, video_subject and activities kinds have a direct screen; a
            // visible post of any other kind returns without opening anything.
            if (post.getKind().equals("video_upload") || post.getKind().equals("video_subject")) {
                intent = new Intent(context, PostActivity.class);
            } else if(post.getKind().equals("activities")) {
                intent = new Intent(context, RoutinePostWebActivity.class);
            } else {
                return ;
            }
            intent.putExtra("post", post);
            if(openInNewTask) {
                PushHelper.openInNewTask(context,intent);
                return;
            }else{
                if(requestCode != 0) {
                    ((Activity)context).startActivityForResult(intent, requestCode);
                } else {
                    context.startActivity(intent);
                }
                return;
            }
        }
        // Post is neither public nor followed: fetch it first; the dialog is dismissed in onResult
        // whether or not the fetch succeeded.
        final Dialog pd = AppUtil.showProgressDialog(context,MyApplication.getResString(R.string.get_p_i));
        new AsyncTask<Integer, Void, Boolean>() {
            private ServerResponse response;
            long startTime;

            @Override
            protected void onPreExecute() {
                startTime = System.currentTimeMillis();
            }

            @Override
            protected Boolean doInBackground(Integer... params) {
                // Runs off the main thread; the response is kept in a field so onResult can read
                // the fetched object.
                response = PostApi.getPostInfo(post.getIdInServer(),false);
                return response.getSuccess();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onResult(success);
            }

            protected void onResult(Boolean success) {
                AppUtil.safeDismiss(pd);
                // Elapsed milliseconds from onPreExecute to the result, logged for timing.
                long delta = System.currentTimeMillis() - startTime;
                LogController.logInfo(LogModule.MAIN, "进剧组消耗时间 = " + delta);

                if (success) {
                    // Nothing opens when the call fails or the payload is not a PostBar; the user
                    // only sees the dialog close.
                    if(response.getObject() != null
                            && response.getObject() instanceof PostBar) {
                        Intent intent = new Intent(context, PostCardActivity.class);
                        intent.putExtra("isPost",false);
                        intent.putExtra("post",(PostBar)response.getObject());
                        if(openInNewTask){
                            PushHelper.openInNewTask(context,intent);
                        }else{
                            if (requestCode != 0) {
                                ((Activity) context).startActivityForResult(intent, requestCode);
                            } else {
                                context.startActivity(intent);
                            }
                        }
                    }
                }
            }
        }.execute();
    }

}
