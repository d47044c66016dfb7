package cn.galvivo.modules.main.ui.fragment;

/**
 * The works list of a user's page in the large-font mode: the same list, whose scrolling the page
 * follows to hide its floating buttons while the list moves.
 */
public class NewUserWorkBigFragment extends NewUserWorkNormalFragment {

    public interface ScrollStateListener {
        void onScrollIdle();

        void onScrollDragging();
    }

    public void setScrollListener(final ScrollStateListener listener) {
        setScrollStateListener(listener == null ? null : new NewUserWorkNormalFragment.ScrollStateListener() {
            @Override
            public void onIdle() {
                listener.onScrollIdle();
            }

            @Override
            public void onScrolling() {
                listener.onScrollDragging();
            }
        });
    }
}
