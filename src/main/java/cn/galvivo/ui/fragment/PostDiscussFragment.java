/*
 * Hosts a group chat for one post bar and can swap it for a blank notice, depending on the group's
 * message-receive option. onCreateView wraps a ChatView in a RelativeLayout and registers a
 * window-wide global-layout listener, which onDestroyView removes. refreshOnOpt records the
 * receive option. onShow reads that option when the chat reports being shown or hidden.
 * onGlobalLayout feeds the keyboard height into the chat input margin.
 */
package cn.galvivo.ui.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.im.ui.views.ChatView;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.util.ToastUtil;

import com.tencent.TIMGroupReceiveMessageOpt;

public class PostDiscussFragment extends BaseFragment implements ViewTreeObserver.OnGlobalLayoutListener, ChatView.ShowListener {

    private PostBar postBar;
    private RelativeLayout container;
    private ChatView discussView;
    /**
     * Starts at -1 so that the first measured height, such as 0, differs from it and is pushed to
     * the chat view.
     */
    private int lastKeyboardHeight = -1;
    /**
     * Stays null until refreshOnOpt runs, so until then onShow takes the branch for groups that
     * receive messages.
     */
    private TIMGroupReceiveMessageOpt receiveOpt;
    /**
     * Set after the first refreshOnOpt call, so later calls reload room info only when isSetOpt is
     * true.
     */
    private boolean hasLoaded;

    public static PostDiscussFragment newInstance(PostBar postBar) {
        PostDiscussFragment fragment = new PostDiscussFragment();
        Bundle args = new Bundle();
        args.putSerializable("post", postBar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postBar = (PostBar) getArguments().getSerializable("post");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = new RelativeLayout(getActivity());
        this.container.removeAllViews();
        discussView = new ChatView(getActivity(), postBar.getIdInServer().toString(), "Group");
        discussView.setShowListener(this);
        this.container.addView(discussView);
        // The listener sits on the whole window's decor view, not this fragment's view, so
        // onDestroyView must remove it.
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        return this.container;
    }

    /**
     * Needs onCreateView to have run, because discussView is created there. For example, a first
     * call with isSetOpt false loads room info, a second call with false only stores opt, and a
     * call with true reloads.
     */
    public void refreshOnOpt(boolean isSetOpt, TIMGroupReceiveMessageOpt opt) {
        this.receiveOpt = opt;
        if (!hasLoaded || isSetOpt) {
            discussView.loadRoomInfo();
        }
        hasLoaded = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (discussView != null) {
            discussView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onShow(boolean show) {
        // With NotReceive, showing the chat replaces it with a centered BlankView holding the
        // closed-messages text, and hiding it restores the chat and toasts that text. Any other
        // option just puts the chat view back.
        if(TIMGroupReceiveMessageOpt.NotReceive.equals(receiveOpt)) {
            if(show) {
                container.removeAllViews();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                BlankView blankView = new BlankView(getActivity());
                blankView.setLayoutParams(params);
                blankView.setInfo(getActivity().getString(R.string.post_message_is_close));
                container.addView(blankView);
            } else {
                if(discussView != null) {
                    container.removeAllViews();
                    container.addView(discussView);
                    ToastUtil.showToast(getActivity(), getActivity().getString(R.string.post_message_is_close));
                }
            }
        } else {
            if(discussView != null) {
                container.removeAllViews();
                container.addView(discussView);
            }
        }
    }

    public void restoreDiscussView() {
        if(discussView != null) {
            container.removeAllViews();
            container.addView(discussView);
        }
    }

    @Override
    public void onDestroyView() {
        if (getActivity() != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onGlobalLayout() {
        // Keyboard tracking runs only while AppConfig.isPreview is true.
        if (!AppConfig.isPreview) {
            return;
        }
        Rect r = new Rect();
        if (getActivity() != null && discussView != null) {
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int screenHeight = MyApplication.getScreenRect().height();
            // The keyboard height is the screen area below the visible frame. For example, a
            // 1920-pixel screen with r.bottom 1200 gives 720.
            int keyboardHeight = screenHeight - (r.bottom);
            // Global layout fires often, so the margin is reset only when the height changes.
            if (lastKeyboardHeight != keyboardHeight) {
                lastKeyboardHeight = keyboardHeight;
                discussView.setInputMargin(keyboardHeight);
            }
        }
    }

}
