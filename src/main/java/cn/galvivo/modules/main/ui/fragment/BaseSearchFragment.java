/*
 * Runs searches driven by a keyword. setKeyword searches only when it receives a non-empty keyword
 * that differs from the current one. The first-visible load from BaseFragment searches only if a
 * keyword has already been set.
 */
package cn.galvivo.modules.main.ui.fragment;

import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

public abstract class BaseSearchFragment extends BaseFragment {

    protected String keyword;

    public void setKeyword(String newKeyword) {
        // Empty or null input is ignored and the previous keyword is kept. Setting "cat" twice
        // searches only once.
        if (EmptyCheckUtil.hasText(newKeyword) && !newKeyword.equals(keyword)) {
            keyword = newKeyword;
            search();
        }
    }

    protected abstract void search();

    @Override
    protected void loadData(ResultCallback callback, boolean refresh, boolean silence) {
        if (EmptyCheckUtil.hasText(keyword)) {
            search();
        }
    }
}
