/*
 * Maps numeric invite and follow states to the image and visibility of an action icon and returns
 * whether the icon ended up visible. Both methods hide the icon for a null state, for the current
 * user's own entry and for any state they do not know. Callers can therefore use the return value
 * to tell whether an action is offered. The click listeners in this package call these methods
 * after a successful server change.
 */
package cn.galvivo.ui.activity.follow;

import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.net.ServerApi;

public class StateIconHelper {
    /**
     * Invite states 1, 2, 3 and 101 each pick a different image. For example, 101, which the
     * invite listeners set after success, shows the waiting image.
     */
    public static boolean applyInviteState(Integer inviteState,ImageView actionView, Integer userId){
        if(inviteState == null){
            // INVISIBLE keeps the icon's space in the layout, unlike GONE.
            actionView.setVisibility(View.INVISIBLE);
            return false;
        }
        //如果user是自己，直接隐藏action按钮
        if(ServerApi.getCurrentUserId()!=null && ServerApi.getCurrentUserId().equals(userId)){
            actionView.setVisibility(View.INVISIBLE);
            return false;
        }
        if(1 == inviteState){
            actionView.setVisibility(View.VISIBLE);
            actionView.setImageResource(R.mipmap.invite_normal);
            return true;
        }else if(2== inviteState){
            actionView.setVisibility(View.VISIBLE);
            actionView.setImageResource(R.mipmap.invite_again);
            return true;
        }else if(3 == inviteState){
            actionView.setVisibility(View.VISIBLE);
            actionView.setImageResource(R.mipmap.invite_join);
            return true;
        }else if(101 == inviteState){
            actionView.setVisibility(View.VISIBLE);
            actionView.setImageResource(R.mipmap.invite_waiting);
            return true;
        }
        else{
            actionView.setVisibility(View.INVISIBLE);
            return false;
        }
    }

    /**
     * Follow states 0, 1 and 2 pick the follow, followed and follow_each_other images, and
     * anything else, such as -1, hides the icon. Here userId is an int and is boxed for the equals
     * check.
     */
    public static boolean applyFollowState(Integer followState,ImageView iconView, int userId){
        if(followState == null){
            iconView.setVisibility(View.INVISIBLE);
            return false;
        }
        //如果user是自己，直接隐藏action按钮
        if(ServerApi.getCurrentUserId()!=null && ServerApi.getCurrentUserId().equals(userId)){
            iconView.setVisibility(View.INVISIBLE);
            return false;
        }
        if(followState == 0){
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.drawable.follow);
            return true;
        }else if(1== followState){
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.drawable.followed);
            return true;
        }else if(2 == followState){
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.drawable.follow_each_other);
            return true;
        }
        else{
            iconView.setVisibility(View.INVISIBLE);
            return false;
        }
    }
}
