/*
 * Fragment that shows one React Native component inside a native screen. A builder stores the
 * component name and optional launch options in the fragment's arguments; onCreate reads them
 * back, fails when no name was given, and wraps the host's current React context in an
 * RNEventSender. Each onCreateView mounts a fresh ReactRootView on the application's shared
 * ReactInstanceManager. The resume, pause and destroy callbacks pass the host lifecycle on to that
 * manager. The host activity must implement DefaultHardwareBackBtnHandler, and its application
 * must implement ReactApplication.
 */
package cn.galvivo.react_native;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.modules.main.ui.fragment.BaseFragment;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.DoubleTapReloadRecognizer;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactFragment extends BaseFragment {

    /**
     * launchOptions stays null unless setLaunchOptions is called, and build goes through
     * newInstance so both values end up in the arguments bundle.
     */
    public static class ReactFragmentBuilder {

        private Bundle launchOptions;
        private final String componentName;

        public ReactFragmentBuilder(String componentName) {
            this.componentName = componentName;
        }

        public ReactFragmentBuilder setLaunchOptions(Bundle options) {
            this.launchOptions = options;
            return this;
        }

        public ReactFragment build() {
            return ReactFragment.newInstance(componentName, launchOptions);
        }
    }

    private static final String ARG_COMPONENT_NAME = "arg_component_name";
    private static final String ARG_LAUNCH_OPTIONS = "arg_launch_options";

    private String componentName;
    private Bundle launchOptions;

    private ReactRootView rootView;

    // react instance
    private ReactContext reactContext;

    private DoubleTapReloadRecognizer doubleTapRecognizer;
    private RNEventSender eventSender;

    /**
     * Private so every instance carries its settings through setArguments, which Android keeps
     * when it recreates the fragment.
     */
    private static ReactFragment newInstance(String componentName, Bundle launchOptions) {
        ReactFragment reactFragment = new ReactFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COMPONENT_NAME, componentName);
        args.putBundle(ARG_LAUNCH_OPTIONS, launchOptions);
        reactFragment.setArguments(args);
        return reactFragment;
    }

    public RNEventSender getEventSender() {
        return eventSender;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置fragment的componentName和launchOptions
        if (getArguments() != null) {
            componentName = getArguments().getString(ARG_COMPONENT_NAME);
            launchOptions = getArguments().getBundle(ARG_LAUNCH_OPTIONS);
        }
        // A missing component name fails here, before startReactApplication is reached.
        if (componentName == null) {
            throw new IllegalStateException("Cannot loadApp if component name is null");
        }
        doubleTapRecognizer = new DoubleTapReloadRecognizer();
        // 初始化ReactFragment 即 react-native应用的context
        if (reactContext == null) {
            // getCurrentReactContext gives null while the React instance has not been created yet,
            // and the sender is then built with a null context.
            reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        }
        // 获得向react-native发送事件的处理器
        eventSender = new RNEventSender(reactContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unmounts the previous root view first, so this fragment has only one mounted root view
        // at a time.
        if (rootView != null) {
            rootView.unmountReactApplication();
        }
        rootView = new ReactRootView(getContext());
        // The root view is created on every onCreateView and released in the next onCreateView or in onDestroy.
        rootView.startReactApplication(getReactNativeHost().getReactInstanceManager(), componentName, launchOptions);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // hasInstance keeps these lifecycle calls from creating the React instance just to report
        // a state change.
        if (getReactNativeHost().hasInstance()) {
            // The cast throws ClassCastException when the host activity does not implement
            // DefaultHardwareBackBtnHandler; that handler receives the back presses JavaScript
            // leaves unhandled.
            getReactNativeHost().getReactInstanceManager().onHostResume(getActivity(), (DefaultHardwareBackBtnHandler) getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getReactNativeHost().hasInstance()) {
            getReactNativeHost().getReactInstanceManager().onHostPause(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rootView != null) {
            rootView.unmountReactApplication();
            rootView = null;
        }

        if (getReactNativeHost().hasInstance()) {
            ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
            // Tears the host down only when the manager is not RESUMED, so a manager that some
            // host has currently resumed keeps running.
            if (reactInstanceManager.getLifecycleState() != LifecycleState.RESUMED) {
                reactInstanceManager.onHostDestroy(getActivity());
            }
        }
    }

    protected ReactNativeHost getReactNativeHost() {
        // Needs the fragment to be attached, because getActivity is null otherwise, and needs the
        // Application to implement ReactApplication, or the cast throws.
        return ((ReactApplication) getActivity().getApplication()).getReactNativeHost();
    }

}
