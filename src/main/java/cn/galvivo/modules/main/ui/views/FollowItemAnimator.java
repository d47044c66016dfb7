package cn.galvivo.modules.main.ui.views;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates the followed users' row: a user followed or unfollowed fades in or out where it stands.
 */
public class FollowItemAnimator extends DefaultItemAnimator {
}
