/*
 * Screen for finding friends: it hosts an InterestingUserFragment in its container and opens
 * AddFriendsSearchActivity when the search box is tapped.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.ui.fragment.InterestingUserFragment;

public class AddFriendsActivity extends BaseActivity {

    /**
     * Convenience launcher; the caller only needs a Context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AddFriendsActivity.class);
        context.startActivity(intent);
    }

    private InterestingUserFragment interestingUserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends);
        findViewById(R.id.search_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFriendsSearchActivity.start(activity);
            }
        });

        // The fragment is created and added in each onCreate, and the field keeps it so onStart
        // can reach it.
        interestingUserFragment = new InterestingUserFragment();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(R.id.container, interestingUserFragment);
        trans.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the fragment as visible to the user each time the activity starts, including when
        // it is shown again after being covered.
        interestingUserFragment.setUserVisibleHint(true);
    }

}
