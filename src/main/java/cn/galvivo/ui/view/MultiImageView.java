/*
 * Cycles through a list of photos in one ImageView. setPhotos stores the list, clears the image to
 * transparent and starts a Timer once; later calls only replace the list the running task reads.
 * Every 3 seconds after a 1 second delay, the task takes the next photo by index, wrapping to the
 * start, and hands its logo path and etag to the image loader. Detaching from the window cancels
 * the timer so it no longer fires.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 轮流显示多张图
 */
public class MultiImageView extends ImageView {

    private int index = 0;
    private List<Photo> photos;
    private Timer timer;

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public List<Photo> getPhotos() {
        return photos;
    }


    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
        setImageResource(R.color.transparent);
        // Only the first call creates a timer; later calls keep the existing schedule and index.
        startTimer();
    }

    private void startTimer() {
        if(timer == null) {
            timer = new Timer();
            ShowPhotoTask task = new ShowPhotoTask();
            timer.schedule(task, 1000, 3000);
        }
    }

    /**
     * Wraps a single photo in a new list, so the task shows that same photo on every tick.
     */
    public void setPhoto(Photo photo) {
        List<Photo> photos = new ArrayList<>();
        photos.add(photo);
        setPhotos(photos);
    }

    private Photo getPhotoToShow() {
        synchronized (photos){
            Photo photo = null;
            if(EmptyCheckUtil.isNotEmpty(photos)) {
                // The index is not reset when the list changes, so a shorter new list restarts
                // from its first photo here; for example index 5 with 3 photos shows photo 0.
                if(index >= photos.size()){
                    index = 0;
                }
                photo = photos.get(index);
                index++;
            }
            return photo;
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(timer != null) {
            // Cleared to null so a later setPhotos can start a new timer.
            timer.cancel();
            timer = null;
        }
    }

    class ShowPhotoTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's background thread; a null or empty list yields null and nothing
            // is loaded.
            Photo photo = getPhotoToShow();
            if(photo != null){
                cn.galvivo.util.helper.ImageLoader.loadImage(MultiImageView.this, photo.getLogoPath(),
                        photo.getLogoEtag(), null, false);
            }
        }
    }
}
