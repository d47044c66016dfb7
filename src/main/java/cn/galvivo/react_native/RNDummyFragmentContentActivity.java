/*
 * Activity that shows a fragment handed over through the static pendingFragment and registers
 * itself in ActivityRegistry under a category while it lives. launch stores the fragment and
 * starts the activity with the category extra; onCreate adds the registry entry and onDestroy
 * removes it. It implements DefaultHardwareBackBtnHandler, which ReactFragment requires of its
 * host activity.
 */
package cn.galvivo.react_native;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.galvivo.application.DummyFragmentContentActivity;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class RNDummyFragmentContentActivity extends DummyFragmentContentActivity implements DefaultHardwareBackBtnHandler {

    private String category;

    public static void launch(Context from, Fragment to, String category) {
        Intent intent = new Intent(from, RNDummyFragmentContentActivity.class);
        intent.putExtra("category", category);

        // Set before the activity starts, and kept even when from is null and nothing is started.
        RNDummyFragmentContentActivity.pendingFragment = to;
        if (from != null) {
            // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
            // an Activity.
            if (!(from instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            from.startActivity(intent);
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // React Native calls this when JavaScript leaves a back press unhandled; it runs the
        // default back handling.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        category = getIntent().getStringExtra("category");
        ActivityRegistry.INSTANCE.register(category, this);
    }

    public static ReactFragment getReactFragment(){
        // Returns the pending fragment only when it is a ReactFragment, and null when none is
        // pending or it has another type.
        if(pendingFragment == null){
            return null;
        }else if(pendingFragment instanceof ReactFragment){
            return (ReactFragment) pendingFragment;
        }else{
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityRegistry.INSTANCE.unregister(category);
    }
}
