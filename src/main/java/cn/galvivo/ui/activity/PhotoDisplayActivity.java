/*
 * Shows a full-screen viewer for the list of Photo objects passed in "photos", opened at the
 * "position" extra, with an optional delete action. An empty list or a position at or past the end
 * closes the screen before any view is set up. A display-change callback from the view also closes
 * it. Deleting removes the photo currently shown and returns the shortened list with RESULT_OK.
 */
package cn.galvivo.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ui.view.StudioPhotoDisplayView;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;

public class PhotoDisplayActivity extends BaseActivity implements View.OnClickListener {

    private ArrayList<Photo> photos;
    private int photoPosition;
    private StudioPhotoDisplayView photoDisplayView;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_display);

        photos = (ArrayList<Photo>) getIntent().getSerializableExtra("photos");
        photoPosition = getIntent().getIntExtra("position", 0);

        if (EmptyCheckUtil.isEmptyCollection(photos) || photoPosition >= photos.size()) {
            finish();
            return;
        }

        photoDisplayView = (StudioPhotoDisplayView) findViewById(R.id.photo_display);

        photoDisplayView.setDisplayListener(new StudioPhotoDisplayView.DisplayListener() {
            @Override
            public void onDisplayChanged() {
                finish();
            }
        });
        handler = new Handler();
        // The images are set and shown 500 ms after onCreate, posted to a Handler on the main
        // thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                photoDisplayView.setImages(photos);
                photoDisplayView.setPosition(photoPosition);
                photoDisplayView.show();
            }
        }, 500);

        boolean showDel = getIntent().getBooleanExtra("showDelete", false);
        // The delete action is wired up only when the caller passes showDelete as true; onClick
        // then handles taps on R.id.delete.
        if (showDel) {
            photoDisplayView.setDeleteListener(this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        photoDisplayView.initFocusable();

    }

    @Override
    public void onStop() {
        super.onStop();
        photoDisplayView.onVisibilityShown();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.delete) {
            Intent i = new Intent();
            // Removes the photo at the view's current position, not the starting one, so swiping
            // before deleting removes the photo that is on screen. The list goes back under the
            // same "photos" key it arrived with.
            photos.remove(photoDisplayView.getPosition());
            i.putExtra("photos", photos);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

}
