/*
 * Makes a user's name inside text clickable. The name is drawn without underline in a set color,
 * and a click opens NewUserDetailFontActivity for that user id.
 */
package cn.galvivo.ui.activity.follow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.galvivo.ui.activity.NewUserDetailFontActivity;

public class UserNameSpan extends ClickableSpan {

    /**
     * Public and static, so all spans share it: each click stores the current time in milliseconds
     * for other code to read.
     */
    public  static long lastClickTime;

    private Activity activity;
    private Integer userId;
    /**
     * Default gray. A custom value must be a string that Color.parseColor accepts, such as
     * "#RRGGBB", or drawing throws.
     */
    private String linkColor = "#4c4c4c";

    public UserNameSpan(Activity activity, Integer userId) {
        this.userId = userId;
        this.activity = activity;
    }

    public UserNameSpan(Activity activity, Integer userId, String linkColor) {
        this.userId = userId;
        this.activity = activity;
        this.linkColor = linkColor;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The super call first applies the default link color and underline, and both are then
        // overridden here.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setColor(Color.parseColor(linkColor));
    }

    @Override
    public void onClick(View widget) {
        UserNameSpan.lastClickTime = System.currentTimeMillis();
        Intent intent = new Intent(activity, NewUserDetailFontActivity.class);
        intent.putExtra("user_id", userId);
        activity.startActivity(intent);
    }
}
