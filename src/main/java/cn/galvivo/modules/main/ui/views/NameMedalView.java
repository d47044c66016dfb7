/*
 * Shows a user's name, a gender icon, a one-line info text and an intimacy value, filling them
 * either from a User or from plain strings. Both bindUser overloads and bindText pass their values
 * on to bindDetails, which sets each child's text and visibility. The only state kept across calls
 * is maxEms: once setNameMaxEms runs, whether called by the owner or by bindDetails when an
 * intimacy value first appears, the name stays single-line and ellipsized, and no later bind in
 * this class undoes that.
 */
package cn.galvivo.modules.main.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.EmptyCheckUtil;

public class NameMedalView extends LinearLayout {

    private TextView nameView;
    private ImageView genderImage;
    private TextView infoView;
    private View intimacyBox;
    private TextView intimacyView;
    /**
     * Zero means no width cap has been set yet; bindDetails checks this so its default cap never
     * replaces one the caller chose.
     */
    private int maxEms;

    public NameMedalView(Context context) {
        super(context);
        initView(context);
    }

    public NameMedalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NameMedalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_name_medal, this, true);
        nameView = (TextView) view.findViewById(R.id.user_name);
        // Equivalent to the lookups on view: inflate with attachToRoot true returns this view
        // itself, so both searches start from the same root.
        genderImage = (ImageView) findViewById(R.id.gender_image);
        infoView = (TextView) view.findViewById(R.id.info);
        intimacyBox = view.findViewById(R.id.intimacy_box);
        intimacyView = (TextView) view.findViewById(R.id.intimacy);
    }

    /**
     * Limits the name to maxEms ems on a single line and cuts overflow with a trailing ellipsis.
     */
    public void setNameMaxEms(int maxEms){
        this.maxEms = maxEms;
        if (nameView!=null){
            nameView.setMaxEms(maxEms);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * Measures with UNSPECIFIED specs on both axes, so the result is the width the current text
     * asks for rather than the width it was given in the last layout pass.
     */
    public int getNameWidth(){
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        nameView.measure(w,h);
        return nameView.getMeasuredWidth();
    }

    public void bindUser(User user) {
        bindUser(user, null);
    }

    /**
     * A null user is ignored and the view keeps whatever it showed before; a non-null sign is
     * shown in place of the user's summary.
     */
    public void bindUser(User user, String sign) {
        if (user != null) {
            bindDetails(user.getName(), user.getGender(), sign, user.summary, user.getIntimacy());
        }
    }

    /**
     * Passes no sign and no intimacy, so the info line falls back to summary and the intimacy box
     * is hidden.
     */
    public void bindText(String name, String gender, String summary) {
        bindDetails(name, gender, null, summary, null);
    }

    public void bindDetails(String name, String gender, String sign, String summary, String intimacy) {
        nameView.setText(name);
        // Only "male" and "female" get an icon; any other value, and a null one, hides the icon.
        if (EmptyCheckUtil.hasText(gender)) {
            genderImage.setVisibility(View.VISIBLE);
            if (gender.equals("male")) {
                genderImage.setImageResource(R.drawable.man);
            } else if (gender.equals("female")) {
                genderImage.setImageResource(R.drawable.woman);
            } else
                genderImage.setVisibility(View.GONE);
        } else {
            genderImage.setVisibility(View.GONE);
        }
        // Priority is sign, then summary, then hide; for example, a null sign with summary "hi"
        // shows "hi".
        infoView.setVisibility(View.VISIBLE);
        if (EmptyCheckUtil.hasText(sign)) {
            infoView.setText(sign);
        } else if (EmptyCheckUtil.hasText(summary)) {
            infoView.setText(summary);
        } else {
            infoView.setVisibility(View.GONE);
        }

        if (EmptyCheckUtil.hasText(intimacy)) {
            intimacyBox.setVisibility(View.VISIBLE);
            intimacyView.setText(intimacy);
            // The first time an intimacy value arrives with no cap set, the name gets a default
            // cap of 6 ems; a cap set earlier by the caller is left as it is.
            if (maxEms == 0) {
                setNameMaxEms(6);
            }
        } else {
            intimacyBox.setVisibility(View.GONE);
        }
    }
}
