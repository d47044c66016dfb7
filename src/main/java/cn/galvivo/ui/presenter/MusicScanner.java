/*
 * Builds a list of local music tracks as MusicBean items from two sources: the MediaStore audio
 * table and a walk of the SD card. queryMediaStoreMusic keeps rows whose file exists, whose
 * duration passes the minDuration check and whose path ends in a known audio extension.
 * scanSdCardMusic takes that list, adds mp3 files found on disk, reads their metadata with
 * MediaMetadataRetriever and merges everything through a HashSet. Both sources fill blank titles
 * and artists the same way and set type 1 and audio_path.
 */
package cn.galvivo.ui.presenter;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import cn.galvivo.base.Base;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.util.SDCardUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MusicScanner extends Base {

    private Context context;
    /**
     * Duration floor in seconds; the two sources compare against it slightly differently, as
     * traced at each check.
     */
    private int minDuration = 3; // seconds

    public interface ScanListener {
        public void onFileScanned(String filePath);
    }

    public MusicScanner(Context context) {
        this.context = context;
    }

    public List<MusicNetBeanResponse.MusicBean> queryMediaStoreMusic() {
        List<MusicNetBeanResponse.MusicBean> musicBeans = new ArrayList<MusicNetBeanResponse.MusicBean>();
        if (null != context) {
            String[] columns = {
                    MediaStore.Audio.AudioColumns._ID,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.ALBUM,
            };
            // Only rows the provider marks as music. No selection arguments and no sort order are
            // given, so rows arrive in provider order.
            String where = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 ";

            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where,
                    null, null);
            if (cursor != null) {
                // Checking moveToFirst lets an empty cursor skip the loop; the cursor is closed in
                // both cases.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {

                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));

                        // Rows whose path is blank or whose file no longer exists on disk are
                        // skipped before anything is read from them.
                        if (!EmptyCheckUtil.isBlankText(path) && new File(path).exists()) {
                            int time = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                            // DURATION is in milliseconds and integer division truncates, so 2999
                            // becomes 2 and 3000 becomes 3.
                            time = time / 1000;
                            // Drops tracks from 0 up to minDuration minus one seconds. With
                            // minDuration 3, a 2 s track is dropped and a 3 s track is kept; a
                            // negative value passes.
                            if (!(time >= 0 && time < minDuration)) {

                                MusicNetBeanResponse.MusicBean bean = new MusicNetBeanResponse.MusicBean();
                                bean.duration = time;
                                bean.name = cursor.getString(cursor
                                        .getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                                if (isAudioFile(path)) {
                                    bean.artist = cursor.getString(cursor
                                            .getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                                    // A title of "<unknown>" is replaced by the last path segment,
                                    // so "/sdcard/Music/a.mp3" gives "a.mp3".
                                    if (EmptyCheckUtil.hasText(bean.name) && bean.name.equals("<unknown>")) {
                                        String[] segments = path.split("/");
                                        if (segments != null && segments.length > 0) {
                                            bean.name = segments[segments.length - 1];
                                        }
                                    }
                                    if (EmptyCheckUtil.isBlankText(bean.name)) {
                                        bean.name = "<未知>";
                                    }
                                    if (EmptyCheckUtil.isBlankText(bean.artist)) {
                                        bean.artist = "<未知>";
                                    }
                                    bean.type = 1;
                                    bean.audio_path = path;
                                    musicBeans.add(bean);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return musicBeans;
    }

    /**
     * Case-insensitive suffix test against .mp3, .flac and .m4a; a blank path counts as not audio.
     */
    private boolean isAudioFile(String path) {
        if (EmptyCheckUtil.isBlankText(path)) {
            return false;
        }
        path = path.toLowerCase();
        return path.endsWith(".mp3")
                || path.endsWith(".flac")
                || path.endsWith(".m4a");
    }

    /**
     * The disk walk accepts only mp3, a narrower set than isAudioFile uses for MediaStore rows.
     */
    private final String[] audioExtensions = {"mp3"};

    /**
     * Beans from mediaBeans and from the scan go into one set. Duplicates are dropped only as far
     * as MusicBean's equals and hashCode treat them as equal, and the returned order follows the
     * HashSet, not the input. A blank SD card path skips the scan and returns just the input
     * items.
     */
    public List<MusicNetBeanResponse.MusicBean> scanSdCardMusic(List<MusicNetBeanResponse.MusicBean> mediaBeans,
                                                                ScanListener listener) {
        List<MusicNetBeanResponse.MusicBean> musicBeans = new ArrayList<MusicNetBeanResponse.MusicBean>();
        Set<MusicNetBeanResponse.MusicBean> musicSet = new HashSet<MusicNetBeanResponse.MusicBean>();
        musicSet.addAll(mediaBeans);

        String sdCardPath = SDCardUtil.INS.getSDPath();
        if (EmptyCheckUtil.hasText(sdCardPath)) {
            File sdCard = new File(sdCardPath);
            scanDirectory(musicSet, sdCard, listener);
        }
        musicBeans.addAll(musicSet);

        return musicBeans;
    }

    /**
     * Recursive depth-first walk. The listener hears every entry, directories included, before it
     * is examined. A non-directory, or one whose listFiles returns null, ends that branch.
     */
    private void scanDirectory(Set<MusicNetBeanResponse.MusicBean> musicSet, File dir, ScanListener scanListener) {
        if (null == dir || !dir.isDirectory()) return;

        File[] files = dir.listFiles();
        if (null == files) return;
        
        for (File f : files) {
            if (null != scanListener) {
                scanListener.onFileScanned(f.getPath());
            }
            if (f.isDirectory()) {
                scanDirectory(musicSet, f, scanListener);
            } else if (hasAudioExtension(f.getAbsolutePath())) {
                // Empty files are skipped without opening a retriever.
                if (f.length() > 0) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(f.getAbsolutePath());
                        // Integer.valueOf throws on a missing duration; the catch below logs that
                        // and skips the file.
                        int time = Integer.valueOf(mmr
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                        // Here the bound is inclusive: with minDuration 3, a 3 s file is dropped,
                        // while the MediaStore path keeps a 3 s track.
                        if (!(time >= 0 && time <= minDuration)) {
                            MusicNetBeanResponse.MusicBean bean = new MusicNetBeanResponse.MusicBean();
                            bean.duration = time;
                            bean.name = mmr
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            if (EmptyCheckUtil.hasText(bean.name) && bean.name.equals("<unknown>")) {
                                String[] segments = f.getPath().split("/");
                                if (segments != null && segments.length > 0) {
                                    bean.name = segments[segments.length - 1];
                                }
                            }
                            if (EmptyCheckUtil.isBlankText(bean.name)) {
                                bean.name = "<未知>";
                            }
                            bean.artist = mmr
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            if (EmptyCheckUtil.isBlankText(bean.artist)) {
                                bean.artist = "<未知>";
                            }
                            bean.type = 1;
                            bean.audio_path = f.getAbsolutePath();
                            musicSet.add(bean);
                        }
                    } catch (Exception e) {
                        // A failure reading one file is only logged, and the walk continues with
                        // the next entry.
                        DebugLog.debugTagged("scanAudioFile", e.getMessage());
                    } finally {
                        try {
                            // Runs in finally for every retriever created, and a failure here is
                            // also only logged.
                            mmr.release();
                        } catch (Exception e) {
                            DebugLog.debugTagged("scanAudioFile", e.getMessage());
                        }
                    }
                }
            }
        }
    }

    private boolean hasAudioExtension(String name) {
        if (null == name) return false;
        // Takes the text after the last dot and lowercases it. A name with no dot yields the whole
        // name. Example: "song.MP3" gives "mp3", which matches.
        String extension = name.substring(name.lastIndexOf(".") + 1,
                name.length()).toLowerCase(Locale.CHINA);
        for (String ext : audioExtensions) {
            if (ext.equals(extension)) return true;
        }
        return false;
    }

}
