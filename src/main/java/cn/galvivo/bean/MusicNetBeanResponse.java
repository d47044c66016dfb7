package cn.galvivo.bean;

import android.os.Parcel;
import android.os.Parcelable;

import cn.galvivo.modules.short_film.bean.TextFontBean;
import cn.galvivo.server.bean.film.ResourceAudio;

import java.util.List;

/**
 * The server's music lists: the music of a category or search, and the categories.
 */
public class MusicNetBeanResponse implements BaseBean {
    public List<MusicBean> music_list;
    public List<MusicCat> cats;

    public static class MusicCat implements BaseBean {
        public String cat_id;
        public String cat_name;
        public String cat_icon_url;
        public boolean is_history;
    }

    /**
     * One piece of music: from the server (urls) or the device (paths), with the part of it that
     * is used (start/end, seconds) and its lyrics.
     */
    public static class MusicBean implements BaseBean, Cloneable, Parcelable {
        public String id;
        public String code;
        public String name;
        public String artist;
        /**
         * 1 = on the device, 2 = from the server.
         */
        public int type;
        public int duration;
        public int start;
        public int end;
        public int offset;
        public String audio_url;
        public String audio_path;
        public String audio_etag;
        public float audio_size;
        public String krc_url;
        public String krc_path;
        public String lrc_url;
        public String lrc_path;
        public String tag_url;
        public String place;
        public TextFontBean.Font fontInfo;

        public String musicPath;
        public String musicSubUrl;
        public String krcPath;
        public float startTime;
        public float endTime;

        public MusicBean() {
        }

        /**
         * The ResourceAudio the film data holds for this music (the inverse of
         * ResourceAudio.resourceAudioTransMusicBean).
         */
        public ResourceAudio musicBeanTransResourceAudio() {
            ResourceAudio audio = new ResourceAudio();
            audio.id = id;
            audio.setName(name);
            audio.setSinger(artist);
            audio.setLength(duration);
            audio.setType(type);
            audio.setStart((float) start);
            audio.setEnd((float) end);
            audio.setPath(audio_path);
            audio.setEtag(audio_etag);
            audio.krcPath = krc_path;
            audio.lrcUrl = lrc_url;
            audio.setLrcPath(lrc_path);
            audio.audio_url = audio_url;
            audio.krc_url = krc_url;
            audio.code = code;
            audio.place = place;
            return audio;
        }

        protected MusicBean(Parcel in) {
            id = in.readString();
            code = in.readString();
            name = in.readString();
            artist = in.readString();
            type = in.readInt();
            duration = in.readInt();
            start = in.readInt();
            end = in.readInt();
            offset = in.readInt();
            audio_url = in.readString();
            audio_path = in.readString();
            audio_etag = in.readString();
            audio_size = in.readFloat();
            krc_url = in.readString();
            krc_path = in.readString();
            lrc_url = in.readString();
            lrc_path = in.readString();
            tag_url = in.readString();
            place = in.readString();
            fontInfo = in.readParcelable(TextFontBean.Font.class.getClassLoader());
            musicPath = in.readString();
            musicSubUrl = in.readString();
            krcPath = in.readString();
            startTime = in.readFloat();
            endTime = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(code);
            dest.writeString(name);
            dest.writeString(artist);
            dest.writeInt(type);
            dest.writeInt(duration);
            dest.writeInt(start);
            dest.writeInt(end);
            dest.writeInt(offset);
            dest.writeString(audio_url);
            dest.writeString(audio_path);
            dest.writeString(audio_etag);
            dest.writeFloat(audio_size);
            dest.writeString(krc_url);
            dest.writeString(krc_path);
            dest.writeString(lrc_url);
            dest.writeString(lrc_path);
            dest.writeString(tag_url);
            dest.writeString(place);
            dest.writeParcelable(fontInfo, flags);
            dest.writeString(musicPath);
            dest.writeString(musicSubUrl);
            dest.writeString(krcPath);
            dest.writeFloat(startTime);
            dest.writeFloat(endTime);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MusicBean> CREATOR = new Creator<MusicBean>() {
            @Override
            public MusicBean createFromParcel(Parcel in) {
                return new MusicBean(in);
            }

            @Override
            public MusicBean[] newArray(int size) {
                return new MusicBean[size];
            }
        };

        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
