/*
 * Turns the album cache into an ordered list of SlideItem clips and then sums up their frame
 * counts. buildClips emits an optional head clip first. It then emits one clip per photo, picking
 * the video by orientation from the template's videos, and after every sixth photo it adds a
 * transition clip from the gc list. buildSummary walks that list to total the head, photo and tail
 * frames and to compute the duration at 15 frames per second. It treats a head clip only at
 * position 0.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.stunning.renderer;

import android.graphics.Rect;

import cn.galvivo.bean.Photo;
import cn.galvivo.bean.config.TemplateStunning;
import cn.galvivo.bean.config.VideoConfig;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.modules.studio.util.slide.render.handler.common.SlideItem;
import cn.galvivo.modules.studio.util.slide.render.handler.common.SlideLayout;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

public class SlideBuilder {

    /**
     * Number of photos between inserted transition clips.
     */
    private static int gcInterval = 6;

    public static List<SlideItem> buildClips(SlideAlbumCache info) {
        List<SlideItem> clips = new ArrayList<SlideItem>();
        TemplateStunning template = (TemplateStunning) info.getTemplate();

        List<Photo> photos = info.getPhotos();
        if (photos == null || photos.size() < 0) {
            return clips;
        }

        List<String> postTexts = info.getWords();

        if (template.getHead() != null) {
            SlideItem headClip = new SlideItem();

            VideoConfig headVideoConfig = template.getHead().getVideo();
            headClip.setVideoConfig(headVideoConfig);
            headClip.setIndex(SlideItem.MODE_NONE);
            // The head clip carries the head words as its mask path and has no photo.
            headClip.setMaskPath(info.getHeadWords());
            clips.add(headClip);
        }

        List<VideoConfig> videos = template.getVideos();
        List<VideoConfig> videosH = null;
        List<VideoConfig> videosV = null;
        List<VideoConfig> videosS = null;
        List<VideoConfig> gcMovies = template.getGcVideos();
        {
            // Videos are bucketed by type: 2 into videosS, 0 into videosH and 1 into videosV; any
            // other type is dropped.
            boolean hasVideos = EmptyCheckUtil.hasCollectionItems(videos);
            if (hasVideos) {
                for (VideoConfig m : videos) {
                    if (m.getType() == 2) {
                        if (videosS == null) {
                            videosS = new ArrayList<VideoConfig>();
                        }
                        videosS.add(m);
                    } else if (m.getType() == 0) {
                        if (videosH == null) {
                            videosH = new ArrayList<VideoConfig>();
                        }
                        videosH.add(m);
                    } else if (m.getType() == 1) {
                        if (videosV == null) {
                            videosV = new ArrayList<VideoConfig>();
                        }
                        videosV.add(m);
                    }
                }
            }
        }


        int hIndex = 0;
        int vIndex = 0;
        int sIndex = 0;
        int gcIndex = 0;
        for (int i = 0; i < photos.size(); i++) {
            Photo photo = photos.get(i);
            // Words pair with photos by index; photos beyond the end of the word list get no
            // caption.
            final String postText = i < postTexts.size() ? postTexts.get(i) : null;
            // A photo counts as horizontal when its width is at least its height, or when its
            // original size is unknown.
            boolean isPhotoHorizontal = true;
            Rect origSize = photo.getOrigSize();
            if (origSize != null) {
                isPhotoHorizontal = origSize.width() >= origSize.height();
            }
            VideoConfig video = null;
            // Each bucket has its own round-robin counter, and videosS serves as the fallback for
            // both orientations with one shared counter. With two videosH entries, horizontal
            // photos alternate between them whatever vertical photos come in between.
            if (isPhotoHorizontal) {
                if (videosH != null && videosH.size() > 0) {
                    video = videosH.get(hIndex % videosH.size());
                    hIndex++;
                } else if (videosS != null && videosS.size() > 0) {
                    video = videosS.get(sIndex % videosS.size());
                    sIndex++;
                }
            } else {
                if (videosV != null && videosV.size() > 0) {
                    video = videosV.get(vIndex % videosV.size());
                    vIndex++;
                } else if (videosS != null && videosS.size() > 0) {
                    video = videosS.get(sIndex % videosS.size());
                    sIndex++;
                }
            }
            // A photo with no matching video and no videosS entry produces no clip.
            if (video != null) {
                SlideItem clip = new SlideItem();
                clip.setVideoConfig(video);
                clip.setPhoto(photo);
                clip.setIndex(SlideItem.MODE_FIRST);
                clip.setMaskPath(postText);
                clips.add(clip);
            }

            // 循环放转场动画
            if ((i + 1) % gcInterval == 0 && i + 1 != photos.size() && gcMovies != null && gcMovies.size() > 0) {
                VideoConfig gc = gcMovies.get(gcIndex % gcMovies.size());
                if (gc != null) {
                    SlideItem clip = new SlideItem();
                    clip.setVideoConfig(gc);
                    clip.setIndex(SlideItem.MODE_SECOND);
                    clips.add(clip);
                    gcIndex++;
                }
            }
        }
        return clips;
    }

    public static SlideLayout buildSummary(List<SlideItem> clips) {
        SlideLayout summary = new SlideLayout();
        if (clips == null || clips.size() <= 0) {
            return summary;
        }
        int indexFrames = 0;
        int photoFrames = 0;
        int photoCount = 0;
        int firstIndex = 0;
        {
            // Only a MODE_NONE clip at position 0 that has a VideoConfig counts as the head; its
            // frames go into headFrames and the loop below starts after it.
            if (clips.get(0).getIndex() == SlideItem.MODE_NONE) {
                VideoConfig video = clips.get(0).getVideoConfig();
                if (video != null) {
                    indexFrames = video.getFrameCount();
                    firstIndex = 1;
                }
            }
        }
        for (int index = firstIndex; index < clips.size(); index++) {
            SlideItem clip = clips.get(index);
            VideoConfig video = clip.getVideoConfig();
            if (video != null) {
                // photoFrames and photoCount include every later clip with a VideoConfig,
                // transition clips among them.
                photoFrames += video.getFrameCount();
                photoCount++;
            }
        }
        float tailDuration = 1f;
        float frameRate = 15;
        // One second at 15 fps: (int)(15 + 0.5) gives 15 tail frames.
        int tailFrames = (int) (tailDuration * frameRate + 0.5f);
        int totalFrames = indexFrames + photoFrames + tailFrames;

        summary.setPhotoFrames(photoFrames);
        summary.setPhotoCount(photoCount);
        summary.setHasHeadWords(firstIndex != 0);
        summary.setHeadFrames(indexFrames);
        summary.setTailFrames(tailFrames);
        summary.setTotalFrames(totalFrames);
        // With 30 head frames and 200 photo frames, totalFrames is 245 and the duration is 245 /
        // 15, about 16.3 s.
        summary.setDuration(1f * totalFrames / frameRate);
        return summary;
    }

}
