/*
 * Base for fragments that load lazily: the first time the user-visible hint turns true, loadData
 * is posted 100 ms later, and each later visible hint calls onUserVisible. On resume and pause it
 * reports page start and end to Analytics and MobclickAgent, and it records the fragment's class
 * name in the crash report's user data. It also owns a CompositeDisposable tied to the view and
 * sets a destroyed flag once torn down.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import cn.galvivo.util.Callbacks.ResultCallback;
import cn.galvivo.util.event.Analytics;

import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class BaseFragment extends Fragment {
    /**
     * This becomes false at the first visible hint and is never set back. Lazy loading therefore
     * happens at most once per instance, even across view recreation.
     */
    protected boolean firstVisible = true;
    protected boolean userVisible;
    protected boolean destroyed;
    /**
     * Created in onCreate and disposed in onDestroyView, but not recreated when a new view is
     * built. In RxJava, a disposed CompositeDisposable disposes anything added to it at once.
     */
    protected CompositeDisposable disposables;
    private Handler handler;

    /**
     * The Handler is created lazily with new Handler(), which binds it to the Looper of the first
     * calling thread; here that is the main thread via setUserVisibleHint.
     */
    public Handler getHandler() {
        if (handler == null)
            handler = new Handler();
        return handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposables = new CompositeDisposable();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        userVisible = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
        if (!userVisible) return;
        // parentVisible is captured now, before the 100 ms delay, and passed as loadData's refresh
        // argument. A top-level fragment always passes true; a nested one passes its parent's
        // hint.
        if (firstVisible) {
            firstVisible = false;
            final boolean parentVisible;
            if (getParentFragment() == null)
                parentVisible = true;
            else
                parentVisible = getParentFragment().getUserVisibleHint();
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadData(null, parentVisible, false);
                }
            }, 100L);
        } else {
            onUserVisible();
        }
    }

    protected void onUserVisible() {
    }

    /**
     * This is the default hook and does nothing. Subclasses override it; the first-visible path
     * calls it with a null callback and loadMore set to false.
     */
    protected void loadData(ResultCallback callback, boolean refresh, boolean loadMore) {
    }

    /**
     * These return null by default, and Analytics receives that null unless a subclass supplies
     * data.
     */
    protected JSONObject getStatInfo() {
        return null;
    }

    protected JSONObject getStatEndInfo() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end both use getClass().getName(), so each onPageStart pairs with the
        // matching onPageEnd.
        Analytics.onFragmentStart(this, getStatInfo());
        CrashReport.putUserData(getContext(), "fragment", getClass().getSimpleName());
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onFragmentStop(this, getStatEndInfo());
        MobclickAgent.onPageEnd(getClass().getName());
    }

    /**
     * 通过反射在onDetach()时将mChildFragmentManager置为null
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // This clears the support Fragment's private mChildFragmentManager after detach. If
            // the field is missing or cannot be set, the reflection error is rethrown unchecked
            // and the app crashes.
            Field childFragmentManager =
                    Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.dispose();
    }

    @Override
    public void onDestroy() {
        // Subclasses can check this flag in asynchronous callbacks that arrive after onDestroy.
        destroyed = true;
        super.onDestroy();
    }

}
