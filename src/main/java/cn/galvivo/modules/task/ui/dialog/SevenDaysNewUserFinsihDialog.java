/*
 * Shows a seven-day summary card for a new user: avatar, name, video and fan counts with their
 * captions, and a share button whose image is loaded from a URL. All content comes from the info
 * object passed to the constructor and is read in onCreate, so that object must be non-null when
 * the dialog is shown. Close dismisses through AppUtil.safeDismiss; share follows the share route
 * and keeps the dialog open.
 */
package cn.galvivo.modules.task.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;

import java.util.Map;

public class SevenDaysNewUserFinsihDialog extends Dialog implements View.OnClickListener {
    private LinearLayout contentLayout;
    /**
     * The context is kept because image loading and the route jump both need the context the
     * dialog was built with.
     */
    private Context context;
    private Button closeButton;
    private SevenDaysNewUserFinsihDialogInfo info;
    private ImageView iconImage;
    private TextView nameView;
    private TextView videosCountView;
    private TextView videosDescView;
    private TextView fansCountView;
    private TextView fansDescView;
    private ImageView shareButton;

    public SevenDaysNewUserFinsihDialog(Context context, SevenDaysNewUserFinsihDialogInfo info) {
        super(context);
        this.context = context;
        this.info = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_seven_days_new_user_finsih);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
        }

        contentLayout = (LinearLayout) findViewById(R.id.content);
        // The content container gets a placeholder background from the image loader before any
        // data is bound.
        ImageLoader.loadPlaceholderBackground(context, contentLayout);

        closeButton = ((Button) findViewById(R.id.close_button));
        closeButton.setOnClickListener(this);

        iconImage = ((ImageView) findViewById(R.id.icon_image));
        ImageLoader.loadImageDirect(context, info.icon_url, 0, iconImage);

        nameView = ((TextView) findViewById(R.id.name));
        nameView.setText(info.user_name);

        videosCountView = ((TextView) findViewById(R.id.videos_count));
        // Counts are strings in the info, so they are shown exactly as given, with no number
        // formatting.
        videosCountView.setText(info.videos_count);

        videosDescView = ((TextView) findViewById(R.id.videos_desc));
        videosDescView.setText(info.videos_desc);

        fansCountView = ((TextView) findViewById(R.id.fans_count));
        fansCountView.setText(info.fans_count);

        fansDescView = ((TextView) findViewById(R.id.fans_desc));
        fansDescView.setText(info.fans_desc);

        shareButton = ((ImageView) findViewById(R.id.share_button));
        shareButton.setOnClickListener(this);

        // The share button is an ImageView, so its entire look is the loaded share icon, with no
        // text label.
        ImageLoader.loadImageDirect(context, info.share_icon_url, 0, shareButton);
    }

    @Override
    public void onClick(View v) {
        if (v ==  closeButton) {
            AppUtil.safeDismiss(this);
        } else if (v == shareButton){
            // The dialog stays open after the jump, so the user can return to it and still close
            // it.
            UnifyJumpHandler.INS.jump(context, info.share_route, false);
        }
    }

    public static class SevenDaysNewUserFinsihDialogInfo implements BaseBean {
        public String image_url;
        public String icon_url;
        public String user_name;
        public String videos_count;
        public String videos_desc;
        public String fans_count;
        public String fans_desc;
        public String share_icon_url;
        public Map<?, ?> share_route;
    }
}
