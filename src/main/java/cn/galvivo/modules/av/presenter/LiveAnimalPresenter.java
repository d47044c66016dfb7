/*
 * Shows one icon and one progress bar for a Live.LiveAnimal entry. Both stay hidden (GONE, taking
 * no space) from construction until bind gets a non-null item. The icon image and the progress
 * come from that item, and tapping the icon opens its h5_url page.
 */
package cn.galvivo.modules.av.presenter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.galvivo.R;
import cn.galvivo.base.Base;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.main.ui.activity.LiveH5Activity;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.util.ImageLoader;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

public class LiveAnimalPresenter extends Base {

    private ImageView icon;
    private ProgressBar progressBar;

    public LiveAnimalPresenter(ImageView icon, ProgressBar progressBar) {
        this.icon = icon;
        this.progressBar = progressBar;

        setViewsVisible(false);
    }

    private void setViewsVisible(boolean visible) {
        if (visible) {
            icon.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Each call replaces the icon's click listener, so a tap always uses the item from the latest
     * bind; a null item returns before anything is shown.
     */
    public void bind(final Live.LiveAnimal animal) {
        if (null == animal) {
            return;
        }

        setViewsVisible(true);

        if (CollectionUtil.hasText(animal.icon_url) && icon != null) {
            ImageLoader.loadImageDirect(icon.getContext(), animal.icon_url, R.drawable.placeholder_100_100, icon);
        }
        if (progressBar != null) {
            progressBar.setProgress(animal.progress);
        }

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CollectionUtil.hasText(animal.h5_url)) {
                    // stopCount is set to 1 just before the page opens, and only when h5_url has
                    // text; with an empty link the tap does nothing.
                    LiveNewActivity.stopCount = 1;
                    LiveH5Activity.start(icon.getContext(), animal.h5_url, false,true,false);
                }
            }
        });
    }

    public void release() {

    }
}
