/*
 * Describes one selectable media item, which can be a photo, a video or a text entry, together
 * with the user's edits to it. Those edits include crop edges, rotation, clip range, subtitle text
 * and temporary edited files. The constructor stores the source path in imagePath or videoPath
 * according to type, and equals and hashCode identify an item by that path while ignoring letter
 * case. Being Serializable lets it be stored inside DraftBean, though the transient isRunning flag
 * is not written. CloudAskRequest reads the edit fields to build render segments.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.modules.short_film.bean.Rect;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.ui.view.v4.ListItem;
import cn.galvivo.util.SerObjects;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.io.Serializable;
import java.util.Date;

public class MediaInfo implements ListItem, Serializable {
    private static final long serialVersionUID = 1915651470274048475L;
    //相册类型
    public static final String TYPE_PHOTO = "type_photo";
    //视频类型
    public static final String TYPE_VIDEO = "type_video";
    //字幕类型
    public static final String TYPE_TEXT = "type_text";

    /**
     * The crop modes are negative constants, and videoCropMode starts at VIDEO_CROP_ORIGIN.
     */
    public static final int VIDEO_CROP_ORIGIN = -1;//原始大小
    public static final int VIDEO_CROP_RECT = -2;//矩形裁剪
    public static final int VIDEO_CROP_16_9 = -3;//裁剪16 * 9

    //id
    public long id;
    public String md5;
    //图片路径
    public String imagePath;
    public String videoPath;
    //名称
    public String name;
    public String bucket;
    //音量大小
    public float volume = -1;
    //图片或者视频的大小
    public int size;
    //图片left、top、Right、bottom
    public int picLeft;
    public int picTop;
    public int picRight;
    /**
     * When all four edges are 0, no crop rectangle is sent with the photo.
     */
    public int picBottom;
    //视频类型 相册Type_PHOTO   视频Type_VIDEO  文字类型Type_TEXT
    public String type;
    //附带文字
    public String subText;
    //照片宽
    public int width;
    //照片高
    public int height;
    //照片创建时间
    public Date date_modified;
    //日期
    public String dateStr;
    //照片边界
    public VideoJSONBean.Rect rect;
    public Rect imageRect;

    //图片下标
    public int innerPos;
    public int outerPos;

    public int selectNum;

    //从第几个选中图片开始编辑
    public int secondEditPosition;
    //视频是否裁剪
    public boolean videoCrop;
    //视频裁剪大小
    public int videoCropMode = VIDEO_CROP_ORIGIN;
    //图片旋转
    public int picRotateDegree;
    /**
     * CloudAskRequest sends this as the photo's rotate value and does not read picRotateDegree.
     */
    public int picRotateCount;
    //视频旋转
    public int videoDegree;
    //视频裁剪开始时间、结束时间
    public float videoClipStart;
    /**
     * Sent as a video segment's start and end unless videoCrop is set.
     */
    public float videoClipEnd;

    //图片裁剪以后用户在编辑的数据
    public SerObjects.SerMatrix imageCropMatrix;
    //裁剪图片
    public String imageCropPath;

    public int numUID;

    /**
     * 裁剪视频时，视频裁剪的结束时间
     */
    public float cropDuration;
    /**
     * 视频高度百分比
     */
    public int videoTop = -1;//视频距顶部距离
    /**
     * Divided by 90 into quarter turns for the render request.
     */
    public int viewRotateDegree;//测试器中实时角度
    /**
     * When non-empty, this is used instead of videoPath for hashing, sizing and probing.
     * imageTempPath likewise takes priority over imageCropPath.
     */
    public String videoTempPath;
    public String videoTempEtag;
    public String imageTempPath;
    public String imageTempEtag;
    public float duration;
    public String uploadPath;
    /**
     * Being transient, this flag is not serialized and reads back as false.
     */
    public transient boolean isRunning;
    public boolean videoAvaiable = true;

    /**
     * The imagePath argument carries the source path for either kind of media. It lands in
     * imagePath for photos, in videoPath for videos, and in neither field for other types. type
     * must not be null.
     */
    public MediaInfo(long id, String imagePath, String name, String bucket, int size, int width,
                     int height, Date date_modified, String type) {
        this.id = id;
        if (type.equals(TYPE_PHOTO)) {
            this.imagePath = imagePath;
        } else if (type.equals(TYPE_VIDEO)) {
            this.videoPath = imagePath;
        }
        this.name = name;
        this.bucket = bucket;
        this.size = size;
        this.width = width;
        this.height = height;
        this.date_modified = date_modified;
        this.type = type;
    }

    public MediaInfo() {
    }

    /**
     * Hashes the lowercased path so that paths differing only in case hash alike, which matches
     * equalsIgnoreCase in equals. A missing or empty path hashes to 0, and every type other than
     * photo uses videoPath.
     */
    @Override
    public int hashCode() {
        String path;
        if (type.equals(MediaInfo.TYPE_PHOTO)) {
            path = imagePath;
        } else {
            path = videoPath;
        }
        return CollectionUtil.hasText(path) ? path.toLowerCase().hashCode() : 0;
    }

    /**
     * Compares this item's own path with the same kind of path on the other item, ignoring case,
     * so a photo is checked against the other item's imagePath whatever that item's type. Text
     * entries and objects that are not MediaInfo fall through to Object identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MediaInfo) {
            MediaInfo m = (MediaInfo) o;
            String myPath;
            if (type.equals(MediaInfo.TYPE_PHOTO)) {
                myPath = imagePath;
            } else {
                myPath = videoPath;
            }
            if (type.equals(MediaInfo.TYPE_PHOTO)) {
                return myPath.equalsIgnoreCase(m.imagePath);
            } else if (type.equals(MediaInfo.TYPE_VIDEO)) {
                return myPath.equalsIgnoreCase(m.videoPath);
            }
        }
        return super.equals(o);
    }
}
