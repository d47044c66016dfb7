/*
 * Plays queued gift animations as PNG frame sequences in a single ImageView, one at a time.
 * enqueue adds a message and starts playback only when nothing is playing. playNext reads
 * config.json from the gift's downloaded directory, and playAnimation steps through the frames
 * with a ValueAnimator. The animator's end callback hides the view and starts the next message.
 * isPlaying is set in the animator's start callback and cleared on end or cancel.
 */
package cn.galvivo.modules.av.presenter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.base.Base;
import cn.galvivo.modules.av.media.GiftDownloader;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameAnimPresenter extends Base {
    private Queue<IMGiftMsg> msgQueue = new LinkedList<>();
    private ImageView imageView;
    private boolean isPlaying;

    public FrameAnimPresenter(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * If the message that playNext takes has no zip_url, directory or readable config, nothing
     * plays. The rest of the queue then waits for the next enqueue call.
     */
    public void enqueue(IMGiftMsg msg) {
        msgQueue.offer(msg);
        if (!isPlaying) {
            playNext();
        }
    }

    /**
     * Drops waiting messages only; an animation that is already running plays to its end.
     */
    public void clear() {
        if (msgQueue != null) {
            msgQueue.clear();
        }
    }

    private void playNext() {
        IMGiftMsg msg = msgQueue.poll();
        if (msg != null && EmptyCheckUtil.hasText(msg.zip_url)) {
            String baseDir = GiftDownloader.getGiftDirectory(msg.zip_url);
            File file = new File(baseDir);
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File tempFile : files) {
                        // The first file whose path contains config.json, in any letter case, is
                        // used. A blank file stops the search without playing anything.
                        if (tempFile.getPath().toLowerCase().contains("config.json")) {
                            String content = readFile(tempFile);
                            if (EmptyCheckUtil.hasText(content)) {
                                playAnimation(content, baseDir);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Pads the frame number to five digits and adds .png: 7 gives 00007.png and 123 gives
     * 00123.png. A negative number, or 10000 and above, gives null.
     */
    private String frameName(int frame) {
        String name = null;
        if (frame < 10000 && frame >= 1000) {
            name = "0" + frame + ".png";
        } else if (frame >= 100) {
            name = "00" + frame + ".png";
        } else if (frame >= 10) {
            name = "000" + frame + ".png";
        } else if (frame >= 0) {
            name = "0000" + frame + ".png";
        }
        return name;
    }

    /**
     * Lines are joined without separators. An IOException is printed and yields null.
     */
    private String readFile(File file) {
        try {
            StringBuilder result = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String s = null;
            while ((s = br.readLine()) != null) {
                result.append(s);
            }
            return result.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The config supplies duration in seconds, the frame count and the frame file prefix. A
     * missing count reads as 0 and a missing prefix as blank, and either one means nothing plays.
     */
    private void playAnimation(String json, String path) {
        int count = 0;
        String prefix = "";
        Double duration = 0.;
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                duration = jsonObject.optDouble("duration");
                count = jsonObject.optInt("count");
                prefix = jsonObject.optString("prefix");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (duration != 0. && count != 0 && !EmptyCheckUtil.isBlankText(prefix)) {
            // Milliseconds per frame: a duration of 2.0 and a count of 40 give 2000 / 40 = 50. An
            // animated value of 1234 then maps to frame 24 and to the file baseDir + prefix +
            // "_00024.png".
            final int frameMs = (int) (1000 * duration) / count;
            ValueAnimator animator = ValueAnimator.ofInt(0, (int) (duration * 1000));
            final String baseDir = path;
            final String namePrefix = prefix;
            final int totalFrames = count;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // A frame is loaded only when the index moves forward, so several updates within
                // one frame do not reload the bitmap. Indices past the last frame are clamped to
                // count − 1.
                private int lastFrame = -1;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    int frame = value / frameMs;
                    if (frame > lastFrame) {
                        lastFrame = frame;
                        int frameIndex = lastFrame >= totalFrames ? totalFrames - 1 : lastFrame;
                        String fileName = baseDir + namePrefix + "_" + frameName(frameIndex);
                        imageView.setImageDrawable(BitmapDrawable.createFromPath(fileName));
                    }
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    isPlaying = true;
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageDrawable(null);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    isPlaying = false;
                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                        imageView.setImageDrawable(null);
                        playNext();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // Unlike the end callback, a cancel hides the view but does not call playNext;
                    // remaining messages wait for the next enqueue.
                    isPlaying = false;
                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                        imageView.setImageDrawable(null);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.setDuration((int) (duration * 1000));
            animator.start();
        }

    }
}
