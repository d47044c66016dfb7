/*
 * Plain holder of view references for one user row, with no behaviour of its own; its public
 * fields are filled in and read by other code.
 */
package cn.galvivo.ui.activity.follow;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.modules.main.ui.views.NameMedalView;
import cn.galvivo.ui.view.HeadIconView;

public class UserItemHolder {
    public HeadIconView headIcon;
    public TextView nameText;
    public TextView subtitleText;
    public View actionView;
    public ImageView followIcon;
    public ImageView inviteIcon;
    public NameMedalView nameMedal;
}
