package com.galmelix.zhang.gles20.bean;

import cn.galvivo.util.lyricsparser.model.LyricsLineInfo;

import java.util.TreeMap;

public class LyricsTrack {
    public String title;
    public String album;
    public String artist;

    public long startTime;
    public long endTime;

    public int currentLine;

    /**
     * Kept sorted by key, so iterating lines always runs in ascending key order.
     */
    public TreeMap<Integer, LyricsLineInfo> lines;
    public TextStyle2 style;
}
