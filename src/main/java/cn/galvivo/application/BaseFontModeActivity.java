/*
 * Activity base that fills the fl_root container with one of two subclass-supplied fragments,
 * chosen by the stored font mode: 0 picks the normal fragment, any other value the large one. Both
 * fragments are built in the constructor, before onCreate runs.
 */
package cn.galvivo.application;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import cn.galvivo.R;
import cn.galvivo.util.MyPreference;

/**
 * 根据字体模式展示NormalFragment或者LargeFragment
 */

public abstract class BaseFontModeActivity extends BaseActivity {
    private Fragment normalFontFragment;
    private Fragment largeFontFragment;

    /**
     * The abstract factories run from this constructor, before the subclass's own field
     * initializers, so overrides must not rely on subclass fields.
     */
    public BaseFontModeActivity() {
        normalFontFragment = createNormalFontFragment();
        largeFontFragment = createLargeFontFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_font_mode);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (MyPreference.INSTANCE.getFontMode() == 0){
            transaction.replace(R.id.fl_root,normalFontFragment);
        }else {
            transaction.replace(R.id.fl_root,largeFontFragment);
        }
        transaction.commit();
    }

    protected abstract Fragment createNormalFontFragment();

    protected abstract Fragment createLargeFontFragment();
}
