/*
 * Base for layout-driven fragments whose onFirstVisible runs once per created view, as soon as the
 * view exists and the visible hint is true, whichever of the two comes last. onDestroyView clears
 * both the view-created and loaded flags, so a recreated view loads again. Resume and pause report
 * to Analytics and MobclickAgent, and the class name is recorded in the crash report's user data.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.util.event.Analytics;

import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;

import org.json.JSONObject;

public abstract class BaseNewFragment extends Fragment {
    protected Bundle viewBundle;
    protected Context context;

    protected boolean viewCreated;
    protected boolean userVisible;
    protected boolean loaded;
    protected boolean destroyed;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Keeps the saved state so subclasses can read it later, for example in onFirstVisible.
        viewBundle = savedInstanceState;
        context = getContext();
        View v = inflater.inflate(getLayoutId(), container, false);

        initView(v);

        // This flag must be set before lazyLoad, or a fragment that is already visible would not
        // load here.
        viewCreated = true;

        lazyLoad();

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A hint that arrives before the view exists only records the flag; onCreateView then
        // triggers the load. For example, if a ViewPager sends true first and the view is created
        // afterwards, the load fires from onCreateView.
        userVisible = isVisibleToUser;
        lazyLoad();
    }

    private void lazyLoad() {
        if (viewCreated && userVisible
                && !loaded) {
            onFirstVisible();
            // loaded is set only after onFirstVisible returns, so an exception thrown inside it
            // leaves loaded false.
            loaded = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // After this reset, the next onCreateView, with the hint still true, runs onFirstVisible
        // again.
        viewCreated = loaded = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    protected abstract void initView(View v);

    protected abstract int getLayoutId();

    protected abstract void onFirstVisible();

    protected JSONObject getStatInfo() {
        return null;
    }

    protected JSONObject getStatEndInfo() {
        return null;
    }

}
