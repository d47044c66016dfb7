/*
 * Base screen for a single material: it shows the material's cover and tags and, on play,
 * downloads it through MaterialDownloadActivity and plays the returned Scenario in a
 * FilmPreviewBoxView. Subclasses supply the layout through getLayoutResId, and that layout must
 * contain the play, first_page, preview_box and tags_box views. The scenario field stays null
 * until a download returns, so the first press downloads and later presses replay directly.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.ui.view.FilmPreviewBoxView;
import cn.galvivo.ui.view.TagsView;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.helper.ImageLoader;

public abstract class MaterialDetailActivity extends BaseActivity implements
        View.OnClickListener, TagsView.OnTagClickListener {

    private ImageView firstPageView;
    private ImageView playButton;
    protected Material material;
    private FilmPreviewBoxView previewBox;
    protected Scenario scenario;

    private TagsView tagsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        SlideCache.INS().reset();
        material = (Material) getIntent().getSerializableExtra("material");
        playButton = (ImageView) findViewById(R.id.play);
        firstPageView = (ImageView) findViewById(R.id.first_page);
        // The cover is loaded without an etag, with a 160x90 placeholder.
        ImageLoader.loadImage(firstPageView, material.getLogoPath(), null, R.drawable.placeholder_160_90, true);
        playButton.setOnClickListener(this);

        previewBox = (FilmPreviewBoxView) findViewById(R.id.preview_box);
        previewBox.stopPreview();
        previewBox.setPlayBtnMode(1);

        tagsView = (TagsView) findViewById(R.id.tags_box);
        tagsView.setOnTagClickListener(this);
        tagsView.setTags(material.getTags());
    }

    protected abstract int getLayoutResId();

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            // On mobile data, an enabled MobilePlay flag is used up once to force the warning;
            // after that the user's last answer (active) decides between downloading and asking
            // again. Without a network only a toast is shown; any other network downloads
            // directly.
            if (scenario == null) {
                if (NetworkUtils.isMobile()) {
                    if (ApplicationCache.Flags.MobilePlay.enabled) {
                        ApplicationCache.Flags.MobilePlay.enabled = false;
                        showNotWifiDialog();
                    } else if (ApplicationCache.Flags.MobilePlay.active) {
                        startDownload();
                    } else {
                        showNotWifiDialog();
                    }
                } else if (NetworkUtils.isNoNetwork()) {
                    ToastUtil.showToast(this, getString(R.string.no_net));
                } else {
                    startDownload();
                }
            } else {
                firstPageView.setVisibility(View.INVISIBLE);
                previewBox.playScenario(scenario);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one button; the answer is stored in
     * MobilePlay.active and decides later presses.
     */
    private void showNotWifiDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(MyApplication.getAppString(R.string.not_wifi));
        dialog.setContentText(MyApplication.getAppString(R.string.not_wifi_play_info));
        dialog.setLeftText(MyApplication.getAppString(R.string.stop_play));
        dialog.setRightText(MyApplication.getAppString(R.string.continue_play));
        dialog.setCancelable(false);
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                ApplicationCache.Flags.MobilePlay.active = true;
                startDownload();
            }

            @Override
            public void onNegative() {
                ApplicationCache.Flags.MobilePlay.active = false;
            }
        });
        dialog.show();
    }

    /**
     * Hides the play button while downloading; request code 1011 ties the returned scenario to
     * onActivityResult.
     */
    private void startDownload() {
        playButton.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(this, MaterialDownloadActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("material", material);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1011);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the Scenario is kept for replays and played at once over the hidden cover;
        // any other result for 1011 shows the play button again so the user can retry.
        if (requestCode == 1011 && resultCode == RESULT_OK) {
            scenario = (Scenario) data.getSerializableExtra("scenario");
            firstPageView.setVisibility(View.INVISIBLE);
            previewBox.playScenario(scenario);
        } else if (requestCode == 1011) {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        previewBox.resetPlayback();
    }

    @Override
    public void onTagClick(View view) {
        // Each tag is a TextView; its text becomes the "tag" extra of the search screen.
        String tag = ((TextView) view).getText().toString();
        Intent i = new Intent(this, SearchMaterialActivity.class);
        i.putExtra("tag", tag);
        startActivity(i);
    }

}
