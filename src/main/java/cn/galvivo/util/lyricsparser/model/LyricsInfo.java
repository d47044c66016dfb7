package cn.galvivo.util.lyricsparser.model;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A parsed lyrics file: its tags (LyricsTagNames keys, String values) and its lines in order,
 * keyed 0..n-1.
 */
public class LyricsInfo {
    private final Map<String, Object> lyricsTags = new HashMap<>();
    private final TreeMap<Integer, LyricsLineInfo> lyricsLineInfos = new TreeMap<>();

    public Map<String, Object> getLyricsTags() {
        return lyricsTags;
    }

    public TreeMap<Integer, LyricsLineInfo> getLyricsLineInfos() {
        return lyricsLineInfos;
    }

    public void addLine(LyricsLineInfo line) {
        lyricsLineInfos.put(lyricsLineInfos.size(), line);
    }

    public String getTitle() {
        return (String) lyricsTags.get(LyricsTagNames.TITLE);
    }

    public String getArtist() {
        return (String) lyricsTags.get(LyricsTagNames.ARTIST);
    }

    public String getBy() {
        return (String) lyricsTags.get(LyricsTagNames.BY);
    }

    /**
     * The offset tag (ms); 0 when there is none or it is no number.
     */
    public int getOffset() {
        return intTag(LyricsTagNames.OFFSET);
    }

    /**
     * The total tag: the song's length (ms); 0 when there is none or it is no number.
     */
    public int getTotal() {
        return intTag(LyricsTagNames.TOTAL);
    }

    private int intTag(String name) {
        Object value = lyricsTags.get(name);
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
