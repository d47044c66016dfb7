/*
 * Hosts the user detail page in a font-mode activity, giving its base class one fragment for
 * normal font and another for large font.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.galvivo.application.BaseFontModeActivity;
import cn.galvivo.ui.fragment.NewUserDetailBigFragment;
import cn.galvivo.ui.fragment.NewUserDetailNormalFragment;

public class NewUserDetailFontActivity extends BaseFontModeActivity {

    /**
     * Passes the id under the "user_id" extra, the same key NewUserDetailActivity reads.
     */
    public static void start(Context context, int user_id) {
        Intent intent = new Intent(context, NewUserDetailFontActivity.class);
        intent.putExtra("user_id", user_id);
        context.startActivity(intent);
    }


    @Override
    protected Fragment createNormalFontFragment() {
        return new NewUserDetailNormalFragment();
    }

    @Override
    protected Fragment createLargeFontFragment() {
        return new NewUserDetailBigFragment();
    }
}
