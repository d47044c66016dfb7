/*
 * Converts audio entries between the draft form (AudioJSONBean) and the network form (MusicBean),
 * producing one object per element in list order. The two directions nearly mirror each other.
 * Duration is divided by 1000 one way and multiplied by 1000 the other, offset is negated both
 * ways, and local maps to type 1 and remote to type 2. Only the path toward AudioJSONBean fills
 * size, id, code, url, a fixed lyrics type and the cached font JSON, so a round trip does not
 * restore every field.
 */
package cn.galvivo.modules.short_film.util;

import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.modules.short_film.bean.AudioJSONBean;
import cn.galvivo.modules.short_film.manager.ShortFilmJsonCache;

import java.util.ArrayList;
import java.util.List;

public class AudioBeanConverter {

    /**
     * Builds a new list, so an empty input gives an empty list; a null input throws in the
     * enhanced for loop.
     */
    public static ArrayList<MusicNetBeanResponse.MusicBean> toMusicBeans(List<AudioJSONBean> audioJSONBeen) {
        ArrayList<MusicNetBeanResponse.MusicBean> musicBeans = new ArrayList<>();
        for (AudioJSONBean audioJSONBean : audioJSONBeen) {
            MusicNetBeanResponse.MusicBean musicBean = new MusicNetBeanResponse.MusicBean();
            // Scales duration down by 1000, e.g. 5000 becomes 5; toAudioBeans multiplies it back.
            musicBean.duration = audioJSONBean.duration / 1000;
            musicBean.start = audioJSONBean.start;
            musicBean.end = audioJSONBean.end;
            if (audioJSONBean.local) {
                musicBean.type = 1;
            } else {
                musicBean.type = 2;
            }
            musicBean.audio_path = audioJSONBean.path;
            musicBean.krc_path = audioJSONBean.lyrics_path;
            musicBean.audio_etag = audioJSONBean.etag;
            musicBean.name = audioJSONBean.name;
            // The two forms store offset with opposite signs: 300 here becomes -300, and
            // toAudioBeans turns it back into 300.
            musicBean.offset = -audioJSONBean.offset;

            musicBeans.add(musicBean);
        }
        return musicBeans;
    }

    public static ArrayList<AudioJSONBean> toAudioBeans(List<MusicNetBeanResponse.MusicBean> musicBeans) {
        ArrayList<AudioJSONBean> audioJSONBeen = new ArrayList<>();
        for (MusicNetBeanResponse.MusicBean musicBean : musicBeans) {
            AudioJSONBean audioJSONBean = new AudioJSONBean();
            // A duration of -1 stays -1 instead of becoming -1000, so the sentinel survives the
            // scaling; any other value is multiplied, e.g. 5 becomes 5000.
            if (musicBean.duration != -1) {
                audioJSONBean.duration = (musicBean.duration * 1000);
            } else {
                audioJSONBean.duration = -1;
            }
            // Both branches give the same value, so start and end, including -1, are copied as
            // they are.
            if (musicBean.start != -1) {
                audioJSONBean.start = musicBean.start;
            } else {
                audioJSONBean.start = -1;
            }
            if (musicBean.end != -1) {
                audioJSONBean.end = musicBean.end;
            } else {
                audioJSONBean.end = -1;
            }
            // A type other than 1 or 2 leaves local unassigned on the new bean.
            if (musicBean.type == 2) {
                audioJSONBean.local = false;
            } else if (musicBean.type == 1) {
                audioJSONBean.local = true;
            }
            audioJSONBean.path = musicBean.audio_path;
            audioJSONBean.lyrics_path = musicBean.krc_path;
            audioJSONBean.lyrics_type = "krc";
            audioJSONBean.etag = musicBean.audio_etag;
            audioJSONBean.name = musicBean.name;
            audioJSONBean.size = musicBean.audio_size;
            audioJSONBean.offset = -musicBean.offset;
            audioJSONBean.fontInfo = musicBean.fontInfo;
            // When fontInfo is present, its config_path with '.gz' removed is made absolute and
            // looked up in the shared ShortFilmJsonCache; config_path must then be non-null.
            if (musicBean.fontInfo != null) {
                audioJSONBean.font = ShortFilmJsonCache.getInstance().getJsonObject(DraftPathUtil.toAbsolutePath(musicBean.fontInfo.config_path.replace(".gz", "")));
            }
            audioJSONBean.id = musicBean.id;
            audioJSONBean.code = musicBean.code;
            audioJSONBean.url = musicBean.audio_url;

            audioJSONBeen.add(audioJSONBean);
        }
        return audioJSONBeen;
    }

}
