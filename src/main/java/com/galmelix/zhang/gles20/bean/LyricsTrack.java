package com.galmelix.zhang.gles20.bean;

import cn.galvivo.util.lyricsparser.model.LyricsLineInfo;

import java.util.TreeMap;

public class LyricsTrack {
    public String title;
    public String album;
    public String artist;
    public String by;

    public long startTime;
    public long endTime;
    /**
     * The lyrics' own offset and length in ms, as the lyrics file gives them.
     */
    public int offset;
    public int total;
    public int lineCount;

    public int currentLine;

    /**
     * Kept sorted by key, so iterating lines always runs in ascending key order.
     */
    public TreeMap<Integer, LyricsLineInfo> lyricsLineInfos;
    public TextStyle2 textStyle;
}
