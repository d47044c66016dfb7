/*
 * Stand-in for React Native (com.facebook.react): the view a component renders into. With no JS
 * bundle nothing renders, so it shows the component's place: its name, centred.
 */
package com.facebook.react;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager instanceManager;
    private String moduleName;

    public ReactRootView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }

    public void startReactApplication(ReactInstanceManager instanceManager, String moduleName, Bundle initialProperties) {
        this.instanceManager = instanceManager;
        this.moduleName = moduleName;
        removeAllViews();
        TextView place = new TextView(getContext());
        place.setText(moduleName);
        place.setTextColor(Color.DKGRAY);
        place.setGravity(Gravity.CENTER);
        addView(place, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void unmountReactApplication() {
        removeAllViews();
        instanceManager = null;
    }
}
