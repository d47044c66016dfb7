/*
 * Opens NewUserDetailFontActivity for a user on click, passing the user's server id under the
 * "user_id" extra. The id is read from the user at click time, not at construction.
 */
package cn.galvivo.ui.activity.follow;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;

public class UserDetailClickListener implements View.OnClickListener{
    private Context context;
    private User user;

    public UserDetailClickListener( Context context,User user){
        this.user = user;
        this.context = context;
    }
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(context, NewUserDetailFontActivity.class);
        intent.putExtra("user_id", user.getIdInServer());
        context.startActivity(intent);
    }
}
